/*
 * Maps protobuf wire numbers to ProtoEnum15 constants by passing each lookup to
 * ProtoEnum15.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum15Map implements Internal.EnumLiteMap {
    ProtoEnum15Map() {
    }

    public Protos.ProtoEnum15 findValueByNumber(int number) {
        return Protos.ProtoEnum15.forNumber(number);
    }
}
