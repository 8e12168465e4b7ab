/*
 * Maps protobuf wire numbers to ProtoEnum11 constants by passing each lookup to
 * ProtoEnum11.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum11Map implements Internal.EnumLiteMap {
    ProtoEnum11Map() {
    }

    public Protos.ProtoEnum11 findValueByNumber(int number) {
        return Protos.ProtoEnum11.forNumber(number);
    }
}
