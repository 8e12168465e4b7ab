/*
 * Maps protobuf wire numbers to ProtoEnum16 constants by passing each lookup to
 * ProtoEnum16.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum16Map implements Internal.EnumLiteMap {
    ProtoEnum16Map() {
    }

    public Protos.ProtoEnum16 findValueByNumber(int number) {
        return Protos.ProtoEnum16.forNumber(number);
    }
}
