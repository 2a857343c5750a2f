/*
 * Carries one signed 32-bit return code under tag 1 in a proto3 message, with ADAPTER handling its
 * size, encoding, decoding and redaction. A code of 0 is the default and is not written. As a
 * result, a zero response and an empty payload decode to equal objects. Builder calls the field
 * retCode, and copy() and newBuilder() produce changed instances that keep the unknown fields.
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

class RebootBeaconRsp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "retCode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val ret_code: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<RebootBeaconRsp, RebootBeaconRsp.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder's name differs from the field's, so the value is mapped by hand here and again
     * in Builder.build().
     */
    override fun newBuilder(): Builder = Builder().also {
        it.retCode = ret_code
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RebootBeaconRsp) return false
        if (unknownFields != other.unknownFields) return false
        return ret_code == other.ret_code
    }

    /**
     * Starts from the hash of unknownFields, then multiplies by 37 and adds the hash of ret_code.
     * The result is stored in the hashCode field inherited from Message, and a result of 0 is
     * recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + ret_code.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("ret_code=$ret_code")
        return result.joinToString(prefix = "RebootBeaconRsp{", separator = ", ", postfix = "}")
    }

    fun copy(
        ret_code: Int = this.ret_code,
        unknownFields: ByteString = this.unknownFields,
    ): RebootBeaconRsp = RebootBeaconRsp(ret_code, unknownFields)

    class Builder : Message.Builder<RebootBeaconRsp, Builder>() {
        @JvmField
        var retCode: Int = 0

        override fun build(): RebootBeaconRsp = RebootBeaconRsp(
            ret_code = retCode,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<RebootBeaconRsp> = object : ProtoAdapter<RebootBeaconRsp>(
            FieldEncoding.LENGTH_DELIMITED,
            RebootBeaconRsp::class,
            "type.googleapis.com/insta360.messages.fc.RebootBeaconRsp",
            Syntax.PROTO_3,
            null,
            "ota.proto"
        ) {
            // INT32 is written as a varint after a one-byte key. So ret_code 5 takes 2 bytes and
            // 300 takes 3, while a negative code is sign-extended to a 10-byte varint, giving 11.
            // Encode must write exactly this many bytes.
            override fun encodedSize(`value`: RebootBeaconRsp): Int {
                var size = value.unknownFields.size
                if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret_code)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: RebootBeaconRsp) {
                if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown fields go in first because this writer builds its output from back to front.
            // The bytes that result match the forward encode, with tag 1 ahead of the unknown
            // bytes.
            override fun encode(writer: ReverseProtoWriter, `value`: RebootBeaconRsp) {
                writer.writeBytes(value.unknownFields)
                if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
            }

            // An absent tag 1 yields 0. A negative code, sent as a 10-byte varint, is read back as
            // the same Int.
            override fun decode(reader: ProtoReader): RebootBeaconRsp {
                var ret_code = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> ret_code = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RebootBeaconRsp(
                    ret_code = ret_code,
                    unknownFields = unknownFields
                )
            }

            // ret_code is kept; only the unknown fields are cleared.
            override fun redact(`value`: RebootBeaconRsp): RebootBeaconRsp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
