/*
 * Maps protobuf wire numbers to ProtoEnum5 constants by passing each lookup to
 * ProtoEnum5.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum5Map implements Internal.EnumLiteMap {
    ProtoEnum5Map() {
    }

    public Protos.ProtoEnum5 findValueByNumber(int number) {
        return Protos.ProtoEnum5.forNumber(number);
    }
}
