/*
 * Maps protobuf wire numbers to constants of the nested enum ProtoMessage1.ProtoEnum6 by passing
 * each lookup to its forNumber.
 */
package com.belrazo.proto;

import com.google.protobuf.Internal;

final class ProtoEnum6Map implements Internal.EnumLiteMap {
    ProtoEnum6Map() {
    }

    public Protos.ProtoMessage1.ProtoEnum6 findValueByNumber(int number) {
        return Protos.ProtoMessage1.ProtoEnum6.forNumber(number);
    }
}
