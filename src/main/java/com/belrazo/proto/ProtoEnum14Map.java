/*
 * Maps protobuf wire numbers to ProtoEnum14 constants by passing each lookup to
 * ProtoEnum14.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum14Map implements Internal.EnumLiteMap {
    ProtoEnum14Map() {
    }

    public Protos.ProtoEnum14 findValueByNumber(int number) {
        return Protos.ProtoEnum14.forNumber(number);
    }
}
