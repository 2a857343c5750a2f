/*
 * Carries one unsigned 32-bit zoom value as a proto3 message and converts it to and from protobuf
 * bytes through the companion ADAPTER, which is handed to the Message base class at construction.
 * Decoding fills zoom from tag 1 and keeps every other tag as unknownFields. newBuilder, copy,
 * equals and both encoders carry those bytes along, so unrecognised fields survive a decode and
 * re-encode round trip.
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

class SetZoom(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val zoom: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetZoom, SetZoom.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() = Builder().also { builder -> builder.zoom = this.zoom; builder.addUnknownFields(unknownFields) }

    /**
     * Returns a new instance instead of changing this one, and keeps unknownFields unless a
     * replacement is passed.
     */
    fun copy(zoom: Int = this.zoom, unknownFields: ByteString = this.unknownFields) = SetZoom(zoom, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetZoom) return false
        // Unknown bytes count toward equality, so two messages with the same zoom but different
        // unrecognised fields are not equal.
        if (unknownFields != other.unknownFields) return false
        return this.zoom == other.zoom
    }

    override fun hashCode(): Int {
        var result = hashCode
        // Zero means the hash has not been computed yet, so the result is cached in the inherited
        // field; a hash that itself comes out as zero is recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + zoom.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString() = ArrayList<String>().apply {
        add("zoom=$zoom")
    }.joinToString(prefix = "SetZoom{", separator = ", ", postfix = "}")

    class Builder : Message.Builder<SetZoom, Builder>() {
        @JvmField
        var zoom = 0

        override fun build() = SetZoom(zoom, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetZoom> = object : ProtoAdapter<SetZoom>(
            FieldEncoding.LENGTH_DELIMITED,
            SetZoom::class,
            "type.googleapis.com/insta360.messages.SetZoom",
            Syntax.PROTO_3,
            null,
            "commands/set_zoom.proto"
        ) {
            // This writer builds its output back to front, so writing unknownFields first places
            // them after the zoom field, the same order as the forward encode below.
            override fun encode(writer: ReverseProtoWriter, value: SetZoom) {
                writer.writeBytes(value.unknownFields)
                // Proto3 leaves a zero zoom out of the output, and decode falls back to the same 0
                // default.
                if (value.zoom != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.zoom)
                }
            }

            override fun decode(reader: ProtoReader): SetZoom {
                val token = reader.beginMessage()
                var zoom = 0
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        // Tag -1 marks the end of the message.
                        -1 -> return SetZoom(
                            zoom = zoom,
                            unknownFields = reader.endMessageAndGetUnknownFields(token)
                        )
                        // If tag 1 appears more than once, the last value read wins.
                        1 -> zoom = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            override fun encode(writer: ProtoWriter, value: SetZoom) {
                if (value.zoom != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.zoom)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Must equal the number of bytes encode writes. For example, zoom = 5 takes one key
            // byte plus one varint byte, 2 in all, while zoom = 300 needs a two-byte varint, 3 in
            // all.
            override fun encodedSize(value: SetZoom): Int {
                var result = value.unknownFields.size
                if (value.zoom != 0) {
                    result += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.zoom)
                }
                return result
            }

            // Only the unknown bytes are removed; zoom is kept as it is.
            override fun redact(value: SetZoom) = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
