/*
 * Maps protobuf wire numbers to ProtoEnum17 constants by passing each lookup to
 * ProtoEnum17.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum17Map implements Internal.EnumLiteMap {
    ProtoEnum17Map() {
    }

    public Protos.ProtoEnum17 findValueByNumber(int number) {
        return Protos.ProtoEnum17.forNumber(number);
    }
}
