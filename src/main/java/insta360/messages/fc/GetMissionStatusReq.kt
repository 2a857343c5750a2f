/*
 * Models a request that declares no fields of its own and holds only the unknown protobuf bytes
 * that arrived with it. The companion ADAPTER does all wire work: decode puts every tag into the
 * unknown-field buffer, and both encode paths write that buffer back as is. Because of that, a
 * message from a newer schema keeps its extra fields across a read-write round trip. Builder, copy
 * and newBuilder only move that buffer between instances.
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

class GetMissionStatusReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetMissionStatusReq, GetMissionStatusReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().apply {
        addUnknownFields(unknownFields)
    }

    fun copy(unknown_fields: ByteString = unknownFields): GetMissionStatusReq = GetMissionStatusReq(unknown_fields)

    /**
     * With no declared fields, two requests are equal only when their retained unknown bytes
     * match, so an empty request differs from one decoded with extra tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetMissionStatusReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "GetMissionStatusReq{}"

    class Builder : Message.Builder<GetMissionStatusReq, Builder>() {
        override fun build() = GetMissionStatusReq(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetMissionStatusReq> = object : ProtoAdapter<GetMissionStatusReq>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetMissionStatusReq::class, 
            "type.googleapis.com/insta360.messages.fc.GetMissionStatusReq", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            // The size is exactly the retained unknown byte count, so a request with no extras
            // encodes to zero bytes.
            override fun encodedSize(value: GetMissionStatusReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetMissionStatusReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: GetMissionStatusReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetMissionStatusReq {
                // Every tag, known or not, lands in the unknown-field buffer that forEachTag
                // returns once the message ends.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                    else -> {
                    reader.readUnknownField(tag)
                    }
                    }
                }
                return GetMissionStatusReq(unknownFields = unknownFields)
            }

            override fun redact(value: GetMissionStatusReq): GetMissionStatusReq = value.copy(
                unknown_fields = ByteString.EMPTY
            )
        }
    }
}
