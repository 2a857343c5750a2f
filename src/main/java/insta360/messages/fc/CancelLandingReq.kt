/*
 * Represents a request message with no declared fields and maps it to and from protobuf bytes.
 * Every tag that the ADAPTER's decode meets lands in unknownFields. Encode, encodedSize and redact
 * deal only with those bytes, so an empty payload decodes to an instance equal to
 * CancelLandingReq().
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

/**
 * 降落退出，无参数
 */
class CancelLandingReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CancelLandingReq, CancelLandingReq.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder has no fields of its own, so only the unknown bytes carry over.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CancelLandingReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Computed fresh on every call from the unknown bytes alone, without caching. This keeps it
     * consistent with equals, which compares nothing else.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * With no fields the list stays empty, so the output is always CancelLandingReq{}, even when
     * unknown bytes are present.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        return result.joinToString(prefix = "CancelLandingReq{", separator = ", ", postfix = "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): CancelLandingReq = CancelLandingReq(unknownFields)

    class Builder : Message.Builder<CancelLandingReq, Builder>() {
        override fun build(): CancelLandingReq {
            return CancelLandingReq(
                super.buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CancelLandingReq> = object : ProtoAdapter<CancelLandingReq>(
            FieldEncoding.LENGTH_DELIMITED,
            CancelLandingReq::class,
            "type.googleapis.com/insta360.messages.fc.CancelLandingReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // The size is just the unknown byte count, so a default instance encodes to 0 bytes.
            override fun encodedSize(value: CancelLandingReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: CancelLandingReq) {
                writer.writeBytes(value.unknownFields)
            }

            // A single write of the unknown bytes needs no reordering, so the reverse and forward
            // writers produce identical output.
            override fun encode(writer: ReverseProtoWriter, value: CancelLandingReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Any tag, whatever its number, is read as unknown and kept for re-encoding, so extra
            // fields from a sender survive a round trip.
            override fun decode(reader: ProtoReader): CancelLandingReq {
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CancelLandingReq(
                    unknownFields = unknownFields
                )
            }

            // The result carries no unknown bytes and therefore equals a freshly constructed
            // CancelLandingReq().
            override fun redact(value: CancelLandingReq): CancelLandingReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
