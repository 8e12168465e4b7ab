/*
 * Maps protobuf wire numbers to ProtoEnum13 constants by passing each lookup to
 * ProtoEnum13.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum13Map implements Internal.EnumLiteMap {
    ProtoEnum13Map() {
    }

    public Protos.ProtoEnum13 findValueByNumber(int number) {
        return Protos.ProtoEnum13.forNumber(number);
    }
}
