/*
 * Maps protobuf wire numbers to ProtoEnum23 constants by passing each lookup to
 * ProtoEnum23.forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum23Map implements Internal.EnumLiteMap {
    ProtoEnum23Map() {
    }

    public Protos.ProtoEnum23 findValueByNumber(int number) {
        return Protos.ProtoEnum23.forNumber(number);
    }
}
