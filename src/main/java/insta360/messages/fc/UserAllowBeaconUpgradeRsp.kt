/*
 * Holds a single int32 result code as a proto3 message and converts it to and from protobuf wire
 * bytes. The class keeps the code together with any unrecognised fields read off the wire.
 * newBuilder and Builder.build move both of these between the message and a mutable builder, while
 * copy makes a changed instance in one step. The companion ADAPTER does all the wire work. Its
 * encodedSize and both encode methods skip ret_code when it is 0, and decode rebuilds an instance
 * while keeping unknown tags, so encoding it again still carries them.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * ret_code defaults to 0, which is also what decode yields when tag 1 is absent, so an unset code
 * and a zero code look the same after a round trip.
 */
class UserAllowBeaconUpgradeRsp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "retCode",
        schemaIndex = 0
    )
    @JvmField
    var ret_code: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<UserAllowBeaconUpgradeRsp, UserAllowBeaconUpgradeRsp.Builder>(ADAPTER, unknownFields) {
    /**
     * The message's ret_code goes into the builder's retCode and the unknown bytes are carried
     * over, so building the result unchanged gives an equal message.
     */
    public override fun newBuilder(): UserAllowBeaconUpgradeRsp.Builder {
        val builder = UserAllowBeaconUpgradeRsp.Builder()
        builder.retCode = ret_code
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields take part in equality, so two responses with the same ret_code but different
     * unrecognised wire bytes are not equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UserAllowBeaconUpgradeRsp) return false
        if (unknownFields != other.unknownFields) return false
        if (ret_code != other.ret_code) return false
        return true
    }

    /**
     * Starts from the unknown fields' hash and folds ret_code in with a factor of 37. With an
     * unknown-field hash h and ret_code 5 the result is h * 37 + 5, which is also stored in the
     * inherited hashCode field.
     */
    public override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + ret_code.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Only ret_code is printed, e.g. UserAllowBeaconUpgradeRsp{ret_code=5}, and unknown fields are
     * left out.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """ret_code=$ret_code"""
        return result.joinToString(prefix = "UserAllowBeaconUpgradeRsp{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value, so copy(ret_code = 3) keeps the unknown
     * bytes.
     */
    public fun copy(ret_code: Int = this.ret_code, unknownFields: ByteString = this.unknownFields):
            UserAllowBeaconUpgradeRsp = UserAllowBeaconUpgradeRsp(ret_code, unknownFields)

    public class Builder : Message.Builder<UserAllowBeaconUpgradeRsp, UserAllowBeaconUpgradeRsp.Builder>() {
        @JvmField
        public var retCode: Int = 0

        // buildUnknownFields returns whatever bytes were added with addUnknownFields, so a builder
        // from newBuilder keeps the original's unknown fields.
        public override fun build(): UserAllowBeaconUpgradeRsp = UserAllowBeaconUpgradeRsp(
            retCode, buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0

        @JvmField
        public var ADAPTER: ProtoAdapter<UserAllowBeaconUpgradeRsp> =
                object: ProtoAdapter<UserAllowBeaconUpgradeRsp>(
                FieldEncoding.LENGTH_DELIMITED,
                UserAllowBeaconUpgradeRsp::class,
                "type.googleapis.com/insta360.messages.fc.UserAllowBeaconUpgradeRsp",
                Syntax.PROTO_3,
                null,
                "ota.proto"
            ) {
            // Must agree byte for byte with encode. A ret_code of 1 costs one key byte plus one
            // varint byte, 2 in all. A negative code is sign-extended to a 10-byte varint, 11 in
            // all, and 0 adds nothing.
            public override fun encodedSize(value: UserAllowBeaconUpgradeRsp): Int {
                var size = value.unknownFields.size
                if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1,
                        value.ret_code)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: UserAllowBeaconUpgradeRsp):
                    Unit {
                // Tag 1 is written before the unknown bytes, so known fields come first on the
                // wire.
                if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the unknown fields first, then the fields in descending tag order.
            public override fun encode(writer: ReverseProtoWriter, value: UserAllowBeaconUpgradeRsp):
                    Unit {
                writer.writeBytes(value.unknownFields)
                if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
            }

            // Reads tags until nextTag returns -1. A repeated tag 1 overwrites the earlier value,
            // so the last one wins. Any other tag is buffered by readUnknownField and handed back
            // by endMessageAndGetUnknownFields, which needs the token from beginMessage.
            public override fun decode(reader: ProtoReader): UserAllowBeaconUpgradeRsp {
                var ret_code: Int = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> ret_code = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return UserAllowBeaconUpgradeRsp(
                    ret_code = ret_code,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknown fields are dropped; ret_code is kept because its WireField marks no
            // redaction.
            public override fun redact(value: UserAllowBeaconUpgradeRsp):
                    UserAllowBeaconUpgradeRsp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
