/*
 * Maps protobuf wire numbers to ProtoEnum1 constants by passing each lookup to
 * ProtoEnum1.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum1Map implements Internal.EnumLiteMap {
    ProtoEnum1Map() {
    }

    public Protos.ProtoEnum1 findValueByNumber(int number) {
        return Protos.ProtoEnum1.forNumber(number);
    }
}
