/*
 * Maps protobuf wire numbers to ProtoEnum19 constants by passing each lookup to
 * ProtoEnum19.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum19Map implements Internal.EnumLiteMap {
    ProtoEnum19Map() {
    }

    public Protos.ProtoEnum19 findValueByNumber(int number) {
        return Protos.ProtoEnum19.forNumber(number);
    }
}
