/*
 * Maps protobuf wire numbers to ProtoEnum8 constants by passing each lookup to
 * ProtoEnum8.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum8Map implements Internal.EnumLiteMap {
    ProtoEnum8Map() {
    }

    public Protos.ProtoEnum8 findValueByNumber(int number) {
        return Protos.ProtoEnum8.forNumber(number);
    }
}
