/*
 * Defines a proto3 message with no declared fields, whose only content is the unknown fields it
 * was decoded or built with. ADAPTER reads and writes those raw bytes unchanged, and Builder and
 * copy() pass them through in the same way.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class RebootBeaconReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<RebootBeaconReq, RebootBeaconReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().also {
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RebootBeaconReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages that have fields, this hash is not cached. It is recomputed from
     * unknownFields on each call, and unknownFields is also the only thing equals compares.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Always prints the same text, even when unknown fields are present.
     */
    override fun toString() = "RebootBeaconReq{}"

    fun copy(unknownFields: ByteString = this.unknownFields): RebootBeaconReq = RebootBeaconReq(unknownFields)

    class Builder : Message.Builder<RebootBeaconReq, Builder>() {
        override fun build(): RebootBeaconReq = RebootBeaconReq(
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<RebootBeaconReq> = object : ProtoAdapter<RebootBeaconReq>(
            FieldEncoding.LENGTH_DELIMITED,
            RebootBeaconReq::class,
            "type.googleapis.com/insta360.messages.fc.RebootBeaconReq",
            Syntax.PROTO_3,
            null,
            "ota.proto"
        ) {
            // A request built with no unknown fields encodes to zero bytes.
            override fun encodedSize(`value`: RebootBeaconReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: RebootBeaconReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: RebootBeaconReq) {
                writer.writeBytes(value.unknownFields)
            }

            // No tag is declared for this message, so every tag read is copied into the returned
            // bytes rather than dropped.
            override fun decode(reader: ProtoReader): RebootBeaconReq {
                val unknownFields = reader.forEachTag { tag ->
                    reader.readUnknownField(tag)
                }
                return RebootBeaconReq(
                    unknownFields = unknownFields
                )
            }

            // Redacting leaves an empty message, equal to RebootBeaconReq().
            override fun redact(`value`: RebootBeaconReq): RebootBeaconReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
