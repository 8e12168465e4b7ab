/*
 * Maps protobuf wire numbers to ProtoEnum2 constants by passing each lookup to
 * ProtoEnum2.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum2Map implements Internal.EnumLiteMap {
    ProtoEnum2Map() {
    }

    public Protos.ProtoEnum2 findValueByNumber(int number) {
        return Protos.ProtoEnum2.forNumber(number);
    }
}
