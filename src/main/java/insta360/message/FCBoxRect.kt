/*
 * Defines an immutable proto3 message on the Wire runtime that holds four floats, x, y, width and
 * height, along with any unrecognized bytes kept from decoding. The companion ADAPTER converts
 * instances to and from wire bytes. Its encodedSize, both encode overloads and decode must agree
 * on which fields appear, and each of them skips a value equal to 0.0f. Builder and newBuilder
 * give a mutable round trip, while copy returns a changed instance. Unknown bytes survive decode,
 * copy and re-encoding, and only redact drops them.
 */
package insta360.message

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
 * Each property maps to one float field with tags 1 to 4. OMIT_IDENTITY treats 0.0f as unset, so
 * that value is never written, and a field missing from the input reads back as 0.0f.
 */
class FCBoxRect(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val x: Float = 0.0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val y: Float = 0.0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val width: Float = 0.0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val height: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCBoxRect, FCBoxRect.Builder>(ADAPTER, unknownFields) {
    fun copy(
        x: Float = this.x,
        y: Float = this.y,
        width: Float = this.width,
        height: Float = this.height,
        unknownFields: ByteString = this.unknownFields
    ): FCBoxRect = FCBoxRect(x, y, width, height, unknownFields)

    /**
     * Equality needs matching unknown bytes and four floats equal under ==. That comparison treats
     * 0.0f and -0.0f as equal, and a NaN coordinate only matches through the same-instance check.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCBoxRect) return false
        if (unknownFields != other.unknownFields) return false
        return x == other.x && y == other.y && width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        // hashCode here is the cache field inherited from Message, and zero means not yet
        // computed. A hash that really works out to zero is therefore recomputed on every call.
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

    /**
     * The builder starts with this message's values and unknown bytes, so calling build() on an
     * unchanged builder yields an equal message.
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

    override fun toString(): String {
        val parts = mutableListOf<String>()
        parts.add("x=$x")
        parts.add("y=$y")
        parts.add("width=$width")
        parts.add("height=$height")
        return parts.joinToString(prefix = "FCBoxRect{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<FCBoxRect, Builder>() {
        @JvmField
        var x: Float = 0.0f

        @JvmField
        var y: Float = 0.0f

        @JvmField
        var width: Float = 0.0f

        @JvmField
        var height: Float = 0.0f

        override fun build(): FCBoxRect = FCBoxRect(x, y, width, height, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The constructor arguments are: length-delimited encoding for when this message is
         * nested, the type URL, proto3 syntax, no identity value (null), and the source .proto
         * file name.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCBoxRect> = object : ProtoAdapter<FCBoxRect>(
            FieldEncoding.LENGTH_DELIMITED,
            FCBoxRect::class,
            "type.googleapis.com/insta360.message.FCBoxRect",
            Syntax.PROTO_3,
            null,
            "camera_frame_metadata.proto"
        ) {
            // This must apply the same zero tests as encode. Each float field costs one tag byte
            // plus four data bytes, so a rect with only width = 2.5 sizes to 5 plus the unknown
            // bytes.
            override fun encodedSize(value: FCBoxRect): Int {
                var size = value.unknownFields.size
                // equals compares boxed values here. So 0.0f is skipped, but -0.0f counts as
                // different and is written, which keeps the sign of zero through a round trip.
                if (!value.x.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
                if (!value.y.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
                if (!value.width.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.width)
                if (!value.height.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.height)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCBoxRect) {
                // Fields go out in ascending tag order, and the unknown bytes are appended after
                // them unchanged.
                if (!value.x.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
                if (!value.y.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                if (!value.width.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                if (!value.height.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                writer.writeBytes(value.unknownFields)
            }

            // Reverse writer: unknown fields first, then fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, value: FCBoxRect) {
                // ReverseProtoWriter fills its output from the end backwards, so this reversed
                // order produces the same byte sequence as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.height.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                if (!value.width.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                if (!value.y.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                if (!value.x.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
            }

            // Every field starts at the proto3 default and is overwritten by each matching tag. A
            // field missing from the input stays 0.0f, a tag seen twice keeps its last value, and
            // all other tags are kept as unknown bytes.
            override fun decode(reader: ProtoReader): FCBoxRect {
                val token = reader.beginMessage()
                var x = 0.0f
                var y = 0.0f
                var width = 0.0f
                var height = 0.0f
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> x = ProtoAdapter.FLOAT.decode(reader)
                        2 -> y = ProtoAdapter.FLOAT.decode(reader)
                        3 -> width = ProtoAdapter.FLOAT.decode(reader)
                        4 -> height = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // This must pair with the token from beginMessage. It closes this message's scope
                // and returns the bytes that readUnknownField collected.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCBoxRect(x, y, width, height, unknownFields)
            }

            // Only the unknown bytes are removed; the four coordinates are returned as they are.
            override fun redact(value: FCBoxRect): FCBoxRect {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
