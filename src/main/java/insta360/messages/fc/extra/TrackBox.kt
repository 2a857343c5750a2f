/*
 * Defines a protobuf message that holds a timestamp and four float bounding-box values (x, y, w,
 * h), along with a mutable Builder and a companion ProtoAdapter that converts it to and from the
 * wire format. Decoding reads tags into local variables and constructs an immutable TrackBox.
 * Encoding writes only the fields that differ from zero, and then writes back any bytes the schema
 * did not recognize. newBuilder, copy and build all carry those unknown bytes along, so a decode,
 * change and re-encode cycle keeps them. The hash is computed once and stored in the inherited
 * hashCode field.
 */
package insta360.messages.fc.extra

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import java.io.IOException
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Every field defaults to zero, which proto3 treats as "absent". unknownFields holds the raw bytes
 * of tags that this schema does not define.
 */
@Suppress("NewApi")
class TrackBox(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField
    val timestamp: Long = 0L,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "bboxX", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField
    val bbox_x: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "bboxY", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField
    val bbox_y: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "bboxW", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField
    val bbox_w: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "bboxH", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5) @JvmField
    val bbox_h: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<TrackBox, TrackBox.Builder>(ADAPTER, unknownFields) {

    /**
     * Every known field and the unknown bytes are copied, so calling build() on an unmodified
     * builder produces a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp = timestamp
        builder.bbox_x = bbox_x
        builder.bbox_y = bbox_y
        builder.bbox_w = bbox_w
        builder.bbox_h = bbox_h
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TrackBox) return false
        // Two messages with the same known values but different unrecognized bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (timestamp != other.timestamp) return false
        if (bbox_x != other.bbox_x) return false
        if (bbox_y != other.bbox_y) return false
        if (bbox_w != other.bbox_w) return false
        if (bbox_h != other.bbox_h) return false
        return true
    }

    override fun hashCode(): Int {
        // The value 0 means "not yet computed". If the real hash happens to be 0, it is recomputed
        // on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37, so the position of a field affects the
            // result.
            result = result * 37 + timestamp.hashCode()
            result = result * 37 + bbox_x.hashCode()
            result = result * 37 + bbox_y.hashCode()
            result = result * 37 + bbox_w.hashCode()
            result = result * 37 + bbox_h.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val entries = ArrayList<String>()
        entries.add("timestamp=" + timestamp)
        entries.add("bbox_x=" + bbox_x)
        entries.add("bbox_y=" + bbox_y)
        entries.add("bbox_w=" + bbox_w)
        entries.add("bbox_h=" + bbox_h)
        // For a message whose timestamp is 5 and whose bbox_x is 0.5, this gives
        // "TrackBox{timestamp=5, bbox_x=0.5, bbox_y=0.0, bbox_w=0.0, bbox_h=0.0}". Unknown fields
        // are not printed.
        return entries.joinToString(", ", "TrackBox{", "}")
    }

    /**
     * If unknownFields is not passed, the copy keeps this message's unrecognized bytes.
     */
    fun copy(
        timestamp: Long = this.timestamp,
        bbox_x: Float = this.bbox_x,
        bbox_y: Float = this.bbox_y,
        bbox_w: Float = this.bbox_w,
        bbox_h: Float = this.bbox_h,
        unknownFields: ByteString = this.unknownFields,
    ): TrackBox = TrackBox(timestamp, bbox_x, bbox_y, bbox_w, bbox_h, unknownFields)

    /**
     * This mutable counterpart starts at zero for every field. build() attaches whatever unknown
     * fields were added through addUnknownFields.
     */
    class Builder : Message.Builder<TrackBox, Builder>() {
        @JvmField
        var timestamp: Long = 0L
        @JvmField
        var bbox_x: Float = 0f
        @JvmField
        var bbox_y: Float = 0f
        @JvmField
        var bbox_w: Float = 0f
        @JvmField
        var bbox_h: Float = 0f

        override fun build(): TrackBox {
            return TrackBox(timestamp, bbox_x, bbox_y, bbox_w, bbox_h, buildUnknownFields())
        }
    }

    companion object {

        /**
         * The adapter is length-delimited and carries the type URL and proto3 syntax used when
         * this message is packed or described.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<TrackBox> = object : ProtoAdapter<TrackBox>(
            FieldEncoding.LENGTH_DELIMITED,
            TrackBox::class,
            "type.googleapis.com/insta360.messages.fc.extra.TrackBox",
            Syntax.PROTO_3,
            null,
            "flight_extra.proto",
        ) {
            // The skip conditions here must match encode exactly, or the length prefixes will be
            // wrong. For example, timestamp=5 alone takes 2 bytes: a 1-byte key plus a 1-byte
            // varint. Each nonzero float takes 5 bytes: a 1-byte key plus 4 fixed bytes.
            override fun encodedSize(value: TrackBox): Int {
                var size = value.unknownFields.size
                if (value.timestamp != 0L) {
                    size += UINT64.encodedSizeWithTag(1, value.timestamp)
                }
                // Float.equals treats -0f as different from 0f, so -0f is written while 0f is left
                // out. NaN is never equal to 0f, so NaN is always written.
                if (!value.bbox_x.equals(0f)) {
                    size += FLOAT.encodedSizeWithTag(2, value.bbox_x)
                }
                if (!value.bbox_y.equals(0f)) {
                    size += FLOAT.encodedSizeWithTag(3, value.bbox_y)
                }
                if (!value.bbox_w.equals(0f)) {
                    size += FLOAT.encodedSizeWithTag(4, value.bbox_w)
                }
                if (!value.bbox_h.equals(0f)) {
                    size += FLOAT.encodedSizeWithTag(5, value.bbox_h)
                }
                return size
            }

            @Throws(IOException::class)
            override fun encode(writer: ProtoWriter, value: TrackBox) {
                if (value.timestamp != 0L) {
                    UINT64.encodeWithTag(writer, 1, value.timestamp)
                }
                if (!value.bbox_x.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 2, value.bbox_x)
                }
                if (!value.bbox_y.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 3, value.bbox_y)
                }
                if (!value.bbox_w.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 4, value.bbox_w)
                }
                if (!value.bbox_h.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 5, value.bbox_h)
                }
                // The unrecognized bytes go after the known fields, unchanged.
                writer.writeBytes(value.unknownFields)
            }

            @Throws(IOException::class)
            override fun encode(writer: ReverseProtoWriter, value: TrackBox) {
                // The reverse writer fills its output from the end. Writing the unknown bytes
                // first and the tags in descending order therefore gives the same byte order as
                // the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.bbox_h.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 5, value.bbox_h)
                }
                if (!value.bbox_w.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 4, value.bbox_w)
                }
                if (!value.bbox_y.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 3, value.bbox_y)
                }
                if (!value.bbox_x.equals(0f)) {
                    FLOAT.encodeWithTag(writer, 2, value.bbox_x)
                }
                if (value.timestamp != 0L) {
                    UINT64.encodeWithTag(writer, 1, value.timestamp)
                }
            }

            @Throws(IOException::class)
            override fun decode(reader: ProtoReader): TrackBox {
                // These locals start at zero, so any field missing from the input decodes as zero.
                var timestamp: Long = 0L
                var bbox_x: Float = 0f
                var bbox_y: Float = 0f
                var bbox_w: Float = 0f
                var bbox_h: Float = 0f
                val token = reader.beginMessage()
                while (true) {
                    // A tag outside 1 to 5 is handed to readUnknownField, which keeps it so that
                    // endMessageAndGetUnknownFields can return it.
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> return TrackBox(timestamp, bbox_x, bbox_y, bbox_w, bbox_h, reader.endMessageAndGetUnknownFields(token))
                        // If a tag appears more than once, the last value read wins.
                        1 -> timestamp = UINT64.decode(reader)
                        2 -> bbox_x = FLOAT.decode(reader)
                        3 -> bbox_y = FLOAT.decode(reader)
                        4 -> bbox_w = FLOAT.decode(reader)
                        5 -> bbox_h = FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            // Only the unknown bytes are removed. No known field is marked for redaction, so every
            // value stays visible.
            override fun redact(value: TrackBox): TrackBox = value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * Instances are Serializable through Message, and this fixes the serialized class version
         * at 0.
         */
        private const val serialVersionUID: Long = 0L
    }
}
