/*
 * Maps protobuf wire numbers to ProtoEnum12 constants by passing each lookup to
 * ProtoEnum12.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum12Map implements Internal.EnumLiteMap {
    ProtoEnum12Map() {
    }

    public Protos.ProtoEnum12 findValueByNumber(int number) {
        return Protos.ProtoEnum12.forNumber(number);
    }
}
