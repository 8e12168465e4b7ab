/*
 * Maps protobuf wire numbers to ProtoEnum20 constants by passing each lookup to
 * ProtoEnum20.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum20Map implements Internal.EnumLiteMap {
    ProtoEnum20Map() {
    }

    public Protos.ProtoEnum20 findValueByNumber(int number) {
        return Protos.ProtoEnum20.forNumber(number);
    }
}
