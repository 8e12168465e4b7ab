/*
 * Maps protobuf wire numbers to ProtoEnum10 constants by passing each lookup to
 * ProtoEnum10.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum10Map implements Internal.EnumLiteMap {
    ProtoEnum10Map() {
    }

    public Protos.ProtoEnum10 findValueByNumber(int number) {
        return Protos.ProtoEnum10.forNumber(number);
    }
}
