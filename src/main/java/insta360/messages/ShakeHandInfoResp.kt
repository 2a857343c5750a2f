/*
 * Wraps an optional ShakeHandInfo in a proto3 response message, with the companion ADAPTER
 * converting it to and from protobuf bytes. The nested value goes under tag 1 as a
 * length-delimited submessage, and its encoding, decoding, sizing and redaction are all delegated
 * to ShakeHandInfo.ADAPTER. Unrecognised tags seen while decoding are kept in unknownFields and
 * travel through newBuilder, copy, equals and both encoders.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class ShakeHandInfoResp(
    @field:WireField(adapter = "insta360.messages.ShakeHandInfo#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val info: ShakeHandInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ShakeHandInfoResp, ShakeHandInfoResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copying unknownFields into the builder lets build() reproduce them, so a message rebuilt
     * without edits keeps its unrecognised bytes.
     */
    override fun newBuilder() = Builder().also { builder -> builder.info = this.info; builder.addUnknownFields(unknownFields) }

    fun copy(info: ShakeHandInfo? = this.info, unknownFields: ByteString = this.unknownFields) =
        ShakeHandInfoResp(info, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ShakeHandInfoResp) return false
        if (unknownFields != other.unknownFields) return false
        // Relies on ShakeHandInfo's own equals; two null infos count as equal.
        if (this.info != other.info) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            // A null info contributes 0. The result is cached in the inherited field, where zero
            // means not yet computed.
            result = unknownFields.hashCode() * 37 + (info?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString() = ArrayList<String>().apply {
        // A null info is left out, so a message without info prints as ShakeHandInfoResp{}.
        if (info != null) add("info=$info")
    }.joinToString(prefix = "ShakeHandInfoResp{", separator = ", ", postfix = "}")

    class Builder : Message.Builder<ShakeHandInfoResp, Builder>() {
        @JvmField
        var info: ShakeHandInfo? = null

        override fun build() = ShakeHandInfoResp(info, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ShakeHandInfoResp> = object : ProtoAdapter<ShakeHandInfoResp>(
            FieldEncoding.LENGTH_DELIMITED,
            ShakeHandInfoResp::class,
            "type.googleapis.com/insta360.messages.ShakeHandInfoResp",
            Syntax.PROTO_3,
            null,
            "shake_hand_info.proto"
        ) {
            // Unknown bytes are written first because this writer builds output back to front,
            // which leaves them last, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ShakeHandInfoResp) {
                writer.writeBytes(value.unknownFields)
                // Null means absent, so no tag 1 is written. A non-null info with no set fields is
                // still written as a tag and a zero length, so null and an empty ShakeHandInfo
                // produce different bytes.
                if (value.info != null) {
                    ShakeHandInfo.ADAPTER.encodeWithTag(writer, 1, value.info)
                }
            }

            override fun decode(reader: ProtoReader): ShakeHandInfoResp {
                val token = reader.beginMessage()
                var info: ShakeHandInfo? = null
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        // Tag -1 marks the end of the message.
                        -1 -> return ShakeHandInfoResp(
                            info = info,
                            unknownFields = reader.endMessageAndGetUnknownFields(token)
                        )
                        // A repeated tag 1 replaces the earlier info instead of merging with it.
                        1 -> info = ShakeHandInfo.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            override fun encode(writer: ProtoWriter, value: ShakeHandInfoResp) {
                if (value.info != null) {
                    ShakeHandInfo.ADAPTER.encodeWithTag(writer, 1, value.info)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: ShakeHandInfoResp): Int {
                var result = value.unknownFields.size
                if (value.info != null) {
                    // Counts the tag, the length prefix and the nested message's own size, and
                    // must match exactly what encode writes.
                    result += ShakeHandInfo.ADAPTER.encodedSizeWithTag(1, value.info)
                }
                return result
            }

            // Redacts the nested info through its own adapter and drops the unknown bytes at this
            // level.
            override fun redact(value: ShakeHandInfoResp) = value.copy(
                info = value.info?.let { ShakeHandInfo.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
