/*
 * Maps protobuf wire numbers to ProtoEnum21 constants by passing each lookup to
 * ProtoEnum21.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum21Map implements Internal.EnumLiteMap {
    ProtoEnum21Map() {
    }

    public Protos.ProtoEnum21 findValueByNumber(int number) {
        return Protos.ProtoEnum21.forNumber(number);
    }
}
