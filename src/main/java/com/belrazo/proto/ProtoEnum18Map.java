/*
 * Maps protobuf wire numbers to ProtoEnum18 constants by passing each lookup to
 * ProtoEnum18.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum18Map implements Internal.EnumLiteMap {
    ProtoEnum18Map() {
    }

    public Protos.ProtoEnum18 findValueByNumber(int number) {
        return Protos.ProtoEnum18.forNumber(number);
    }
}
