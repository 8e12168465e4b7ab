/*
 * Maps protobuf wire numbers to ProtoEnum9 constants by passing each lookup to
 * ProtoEnum9.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum9Map implements Internal.EnumLiteMap {
    ProtoEnum9Map() {
    }

    public Protos.ProtoEnum9 findValueByNumber(int number) {
        return Protos.ProtoEnum9.forNumber(number);
    }
}
