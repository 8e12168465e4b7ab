/*
 * Maps protobuf wire numbers to ProtoEnum24 constants by passing each lookup to
 * ProtoEnum24.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum24Map implements Internal.EnumLiteMap {
    ProtoEnum24Map() {
    }

    public Protos.ProtoEnum24 findValueByNumber(int number) {
        return Protos.ProtoEnum24.forNumber(number);
    }
}
