/*
 * Holds four floats, x, y, width and height, as an immutable proto3 message and converts it to and
 * from protobuf bytes with Wire. Values come in through the constructor, the Builder or
 * ADAPTER.decode, and go out through ADAPTER's two encode paths. newBuilder and copy carry the
 * unknown field bytes along, so tags this class does not declare survive a decode followed by a
 * re-encode. A field equal to 0.0f is left off the wire and reads back as 0.0f, so after decoding
 * an absent field and a zero field look the same.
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

class TrackRect(
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0,
                tag = 1
        )
        @JvmField
        val x: Float = 0.0f,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1,
                tag = 2
        )
        @JvmField
        val y: Float = 0.0f,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 2,
                tag = 3
        )
        @JvmField
        val width: Float = 0.0f,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 3,
                tag = 4
        )
        @JvmField
        val height: Float = 0.0f,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<TrackRect, TrackRect.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every field plus the kept unknown bytes, so build() on the returned builder gives a
     * message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.x = x
        builder.y = y
        builder.width = width
        builder.height = height
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The === shortcut returns true for the same instance before any field is read; otherwise
     * unknown bytes are compared first, then each of the four floats.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TrackRect) return false
        if (unknownFields != other.unknownFields) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    /**
     * Caches the hash in the hashCode field inherited from Message, where 0 means not yet
     * computed. The unknown bytes' hash is the seed, and each float is folded in with a factor of
     * 37 in declaration order, so field order changes the result.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + x.hashCode()
            result = result * 37 + y.hashCode()
            result = result * 37 + width.hashCode()
            result = result * 37 + height.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """x=$x"""
        result += """y=$y"""
        result += """width=$width"""
        result += """height=$height"""
        return result.joinToString(prefix = "TrackRect{", separator = ", ", postfix = "}")
    }

    /**
     * @return [TrackRect]
     */
    fun copy(
            x: Float = this.x,
            y: Float = this.y,
            width: Float = this.width,
            height: Float = this.height,
            unknownFields: ByteString = this.unknownFields
    ): TrackRect = TrackRect(x, y, width, height, unknownFields)

    /**
     * Mutable counterpart that newBuilder fills. Each field starts at 0.0f like the constructor
     * defaults, and build() attaches whatever unknown bytes were added to the builder.
     */
    class Builder : Message.Builder<TrackRect, Builder>() {
        @JvmField
        var x: Float = 0.0f

        @JvmField
        var y: Float = 0.0f

        @JvmField
        var width: Float = 0.0f

        @JvmField
        var height: Float = 0.0f

        override fun build(): TrackRect = TrackRect(x, y, width, height, buildUnknownFields())
    }

    /**
     * ADAPTER is the codec handed to Message's constructor; LENGTH_DELIMITED is the wire encoding
     * protobuf uses for any message embedded in another.
     */
    companion object {
        // Identity checks use boxed equals so that -0.0f is still written.
        @JvmField
        val ADAPTER: ProtoAdapter<TrackRect> = object : ProtoAdapter<TrackRect>(
                FieldEncoding.LENGTH_DELIMITED,
                TrackRect::class,
                "type.googleapis.com/insta360.messages.TrackRect",
                Syntax.PROTO_3,
                null,
                "stream_track_data.proto"
        ) {
            // Must count exactly the bytes encode writes, since Wire uses this size for length
            // prefixes. Each float that is present costs one tag byte plus four fixed bytes, so
            // with x = 1.5f and the rest 0.0f the size is the unknown bytes plus 5. NaN is also
            // counted, because it is not equal to 0.0f.
            override fun encodedSize(value: TrackRect): Int {
                var size = value.unknownFields.size
                if (!value.x.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
                if (!value.y.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
                if (!value.width.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3,
                        value.width)
                if (!value.height.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4,
                        value.height)
                return size
            }

            // Writes the fields in ascending tag order and then appends the unknown bytes
            // unchanged after them.
            override fun encode(writer: ProtoWriter, value: TrackRect) {
                if (!value.x.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
                if (!value.y.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                if (!value.width.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                if (!value.height.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: TrackRect) {
                writer.writeBytes(value.unknownFields)
                if (!value.height.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                if (!value.width.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                if (!value.y.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                if (!value.x.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
            }

            override fun decode(reader: ProtoReader): TrackRect {
                var x = 0.0f
                var y = 0.0f
                var width = 0.0f
                var height = 0.0f
                // forEachTag walks every tag until the message ends and returns the bytes of tags
                // handed to readUnknownField, which become unknownFields. If a tag appears twice
                // in the input, its last value is kept.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> x = ProtoAdapter.FLOAT.decode(reader)
                        2 -> y = ProtoAdapter.FLOAT.decode(reader)
                        3 -> width = ProtoAdapter.FLOAT.decode(reader)
                        4 -> height = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TrackRect(
                        x = x,
                        y = y,
                        width = width,
                        height = height,
                        unknownFields = unknownFields
                )
            }

            // Drops only the unknown bytes. No field here is marked redacted, so all four floats
            // are kept.
            override fun redact(value: TrackRect): TrackRect = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
