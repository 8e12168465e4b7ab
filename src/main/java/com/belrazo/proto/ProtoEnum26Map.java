/*
 * Maps protobuf wire numbers to ProtoEnum26 constants by passing each lookup to
 * ProtoEnum26.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum26Map implements Internal.EnumLiteMap {
    ProtoEnum26Map() {
    }

    public Protos.ProtoEnum26 findValueByNumber(int number) {
        return Protos.ProtoEnum26.forNumber(number);
    }
}
