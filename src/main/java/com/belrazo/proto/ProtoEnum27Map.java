/*
 * Maps protobuf wire numbers to ProtoEnum27 constants by passing each lookup to
 * ProtoEnum27.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum27Map implements Internal.EnumLiteMap {
    ProtoEnum27Map() {
    }

    public Protos.ProtoEnum27 findValueByNumber(int number) {
        return Protos.ProtoEnum27.forNumber(number);
    }
}
