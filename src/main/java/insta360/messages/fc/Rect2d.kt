/*
 * Defines an immutable Wire protobuf message with four double fields, x, y, width and height, plus
 * any unknown fields kept as raw bytes. Values are built directly or through Builder, and
 * newBuilder and copy carry every field across, unknown bytes included. The companion ADAPTER does
 * all wire work: encodedSize and both encode methods skip fields equal to 0.0, decode fills locals
 * from tags 1 to 4 and keeps every other tag, and redact drops only the unknown bytes. equals,
 * hashCode and toString cover the same four fields, so a new field must be added to each of them
 * and to the adapter.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

public class Rect2d(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    public val x: Double = 0.0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    public val y: Double = 0.0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    public val width: Double = 0.0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
    )
    public val height: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Rect2d, Rect2d.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the unknown bytes too, so a round trip through the builder re-encodes fields this
     * class does not declare.
     */
    public override fun newBuilder(): Builder = Builder().also {
        it.x = x
        it.y = y
        it.width = width
        it.height = height
        it.addUnknownFields(unknownFields)
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Rect2d) return false
        // Unknown bytes are compared before the fields, so two values with equal fields but
        // different preserved bytes are unequal.
        if (unknownFields != other.unknownFields) return false
        return x == other.x &&
        y == other.y &&
        width == other.width &&
        height == other.height
    }

    public override fun hashCode(): Int {
        // hashCode is a cache field inherited from Message, where 0 means not yet computed, so a
        // value whose hash really is 0 is recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running hash by 37 before adding the next field, so field
            // order changes the result.
            result = result * 37 + x.hashCode()
            result = result * 37 + y.hashCode()
            result = result * 37 + width.hashCode()
            result = result * 37 + height.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """x=$x"""
        result += """y=$y"""
        result += """width=$width"""
        result += """height=$height"""
        // Unknown bytes are left out of the text, so two unequal values can print the same string.
        return result.joinToString(prefix = "Rect2d{", separator = ", ", postfix = "}")
    }

    public fun copy(
        x: Double = this.x,
        y: Double = this.y,
        width: Double = this.width,
        height: Double = this.height,
        unknownFields: ByteString = this.unknownFields,
    ): Rect2d = Rect2d(x, y, width, height, unknownFields)

    /**
     * Every field starts at 0.0, the proto3 default, so an unset field builds the same as a field
     * that was never sent.
     */
    public class Builder : Message.Builder<Rect2d, Builder>() {
        public var x: Double = 0.0

        public var y: Double = 0.0

        public var width: Double = 0.0

        public var height: Double = 0.0

        public override fun build(): Rect2d = Rect2d(
            x,
            y,
            width,
            height,
            buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<Rect2d> = object : ProtoAdapter<Rect2d>(
            FieldEncoding.LENGTH_DELIMITED, 
            Rect2d::class, 
            "type.googleapis.com/insta360.messages.fc.Rect2d", 
            PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            public override fun encodedSize(value: Rect2d): Int {
                var size = value.unknownFields.size
                // A double field costs a one-byte key plus 8 fixed bytes, so x = 1.5 with the rest
                // at 0.0 gives 9 bytes plus the unknown bytes. The equals call, unlike ==, treats
                // -0.0 as different from 0.0, so -0.0 is still counted and written.
                if (!value.x.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.x)
                if (!value.y.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.y)
                if (!value.width.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.width)
                if (!value.height.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.height)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: Rect2d) {
                // These checks must match encodedSize, because the length prefix for a nested
                // Rect2d is taken from encodedSize before these bytes are written.
                if (!value.x.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.x)
                if (!value.y.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.y)
                if (!value.width.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.width)
                if (!value.height.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.height)
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, value: Rect2d) {
                // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse
                // order: unknown bytes first and x last. This gives the same byte order as the
                // forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.height.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.height)
                if (!value.width.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.width)
                if (!value.y.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.y)
                if (!value.x.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.x)
            }

            public override fun decode(reader: ProtoReader): Rect2d {
                var x: Double = 0.0
                var y: Double = 0.0
                var width: Double = 0.0
                var height: Double = 0.0
                // forEachTag reads until the message ends and returns the bytes of every tag
                // handed to readUnknownField. A tag seen twice keeps its last value, and a missing
                // tag leaves 0.0.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> x = ProtoAdapter.DOUBLE.decode(reader)
                        2 -> y = ProtoAdapter.DOUBLE.decode(reader)
                        3 -> width = ProtoAdapter.DOUBLE.decode(reader)
                        4 -> height = ProtoAdapter.DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Rect2d(
                    x = x,
                    y = y,
                    width = width,
                    height = height,
                    unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so only the unknown bytes are cleared and all four
            // doubles remain.
            public override fun redact(value: Rect2d): Rect2d = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
