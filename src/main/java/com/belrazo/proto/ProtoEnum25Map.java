/*
 * Maps protobuf wire numbers to ProtoEnum25 constants by passing each lookup to
 * ProtoEnum25.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum25Map implements Internal.EnumLiteMap {
    ProtoEnum25Map() {
    }

    public Protos.ProtoEnum25 findValueByNumber(int number) {
        return Protos.ProtoEnum25.forNumber(number);
    }
}
