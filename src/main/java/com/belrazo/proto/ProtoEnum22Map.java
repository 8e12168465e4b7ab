/*
 * Maps protobuf wire numbers to ProtoEnum22 constants by passing each lookup to
 * ProtoEnum22.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum22Map implements Internal.EnumLiteMap {
    ProtoEnum22Map() {
    }

    public Protos.ProtoEnum22 findValueByNumber(int number) {
        return Protos.ProtoEnum22.forNumber(number);
    }
}
