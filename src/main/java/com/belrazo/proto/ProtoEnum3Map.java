/*
 * Maps protobuf wire numbers to ProtoEnum3 constants by passing each lookup to
 * ProtoEnum3.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum3Map implements Internal.EnumLiteMap {
    ProtoEnum3Map() {
    }

    public Protos.ProtoEnum3 findValueByNumber(int number) {
        return Protos.ProtoEnum3.forNumber(number);
    }
}
