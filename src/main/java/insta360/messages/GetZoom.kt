/*
 * Models a proto3 request with no fields of its own: its only content is the unknown bytes it
 * carries, and the companion ADAPTER copies those bytes unchanged in both directions. An instance
 * built with the default ByteString.EMPTY encodes to zero bytes, and decoding zero bytes gives an
 * instance equal to it.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

@Suppress("MemberVisibilityCanBePrivate")
class GetZoom(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetZoom, GetZoom.Builder>(ADAPTER, unknownFields) {

    /**
     * Transfers only the unknown bytes, since the message has nothing else to copy.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetZoom) {
            return false
        }
        // Equality depends only on the unknown bytes, so any two instances without them are equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "GetZoom{}"
    }

    /**
     * Called with no argument, copy returns a new instance equal to this one.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): GetZoom = GetZoom(unknownFields)

    class Builder : Message.Builder<GetZoom, Builder>() {

        override fun build(): GetZoom {
            return GetZoom(
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetZoom> = object : ProtoAdapter<GetZoom>(
            FieldEncoding.LENGTH_DELIMITED,
            GetZoom::class,
            "type.googleapis.com/insta360.messages.GetZoom",
            Syntax.PROTO_3,
            null,
            "commands/get_zoom.proto"
        ) {
            override fun encodedSize(value: GetZoom): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetZoom) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: GetZoom) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetZoom {
                // No tag is recognised, so each field on the wire goes to unknownFields and is
                // written back out exactly by either encode.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetZoom(
                    unknownFields = unknownFields
                )
            }

            // Redacting strips the unknown bytes, leaving the same empty message as GetZoom().
            override fun redact(value: GetZoom): GetZoom = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
