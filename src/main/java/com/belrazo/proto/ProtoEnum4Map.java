/*
 * Maps protobuf wire numbers to ProtoEnum4 constants by passing each lookup to
 * ProtoEnum4.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum4Map implements Internal.EnumLiteMap {
    ProtoEnum4Map() {
    }

    public Protos.ProtoEnum4 findValueByNumber(int number) {
        return Protos.ProtoEnum4.forNumber(number);
    }
}
