/*
 * Maps protobuf wire numbers to ProtoEnum30 constants by passing each lookup to
 * ProtoEnum30.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum30Map implements Internal.EnumLiteMap {
    ProtoEnum30Map() {
    }

    public Protos.ProtoEnum30 findValueByNumber(int number) {
        return Protos.ProtoEnum30.forNumber(number);
    }
}
