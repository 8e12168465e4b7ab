/*
 * Maps protobuf wire numbers to ProtoEnum7 constants by passing each lookup to
 * ProtoEnum7.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum7Map implements Internal.EnumLiteMap {
    ProtoEnum7Map() {
    }

    public Protos.ProtoEnum7 findValueByNumber(int number) {
        return Protos.ProtoEnum7.forNumber(number);
    }
}
