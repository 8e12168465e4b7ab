/*
 * Maps protobuf wire numbers to ProtoEnum29 constants by passing each lookup to
 * ProtoEnum29.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum29Map implements Internal.EnumLiteMap {
    ProtoEnum29Map() {
    }

    public Protos.ProtoEnum29 findValueByNumber(int number) {
        return Protos.ProtoEnum29.forNumber(number);
    }
}
