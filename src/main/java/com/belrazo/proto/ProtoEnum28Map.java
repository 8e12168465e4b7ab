/*
 * Maps protobuf wire numbers to ProtoEnum28 constants by passing each lookup to
 * ProtoEnum28.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum28Map implements Internal.EnumLiteMap {
    ProtoEnum28Map() {
    }

    public Protos.ProtoEnum28 findValueByNumber(int number) {
        return Protos.ProtoEnum28.forNumber(number);
    }
}
