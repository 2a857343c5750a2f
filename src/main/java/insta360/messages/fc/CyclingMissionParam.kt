/*
 * Carries an angle, a distance and a HeightMode as a proto3 message and moves them to and from the
 * wire format through the ADAPTER in its companion object. encodedSize and both encode methods use
 * the same test for each field, so each field is written only when it differs from its default:
 * 0.0f for the floats and HEIGHT_NONE for the enum. decode reverses this, leaving defaults in
 * place for any tag that is absent. Unknown tags, including enum numbers that HeightMode cannot
 * map, are kept in unknownFields, so a decode followed by a re-encode keeps them.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class CyclingMissionParam(@JvmField @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
)
var angle: Float = 0.0f,
@JvmField
@WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
)
var distance: Float = 0.0f,
@JvmField
@WireField(
    adapter = "insta360.messages.fc.HeightMode#ADAPTER",
    jsonName = "heightMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
)
var height_mode: HeightMode = HeightMode.HEIGHT_NONE, unknownFields: ByteString = ByteString.EMPTY) : Message<CyclingMissionParam, CyclingMissionParam.Builder>(ADAPTER, unknownFields) {
    /**
     * All three fields and the unparsed tags are copied onto the builder, so build() with no
     * changes gives a message equal to this one.
     */
    override fun newBuilder(): CyclingMissionParam.Builder {
        val builder = Builder()
        builder.angle = this.angle
        builder.distance = this.distance
        builder.heightMode = this.height_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CyclingMissionParam) return false
        // The floats are compared with ==, and unknownFields takes part in the equality test.
        return unknownFields == other.unknownFields && this.angle == other.angle && this.distance == other.distance && this.height_mode == other.height_mode
    }

    /**
     * The fields are mutable, so the hash is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37 before adding the next field's hash, so
            // the order of the fields changes the result.
            result = (result * 37) + this.angle.hashCode()
            result = (result * 37) + this.distance.hashCode()
            result = (result * 37) + this.height_mode.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // The floats and the enum are printed even when they hold their defaults; none of them is
        // left out or sanitized.
        result.add("angle=" + this.angle)
        result.add("distance=" + this.distance)
        result.add("height_mode=" + this.height_mode)
        return result.joinToString(separator = ", ", prefix = "CyclingMissionParam{", postfix = "}")
    }

    /**
     * Unnamed arguments keep this message's values, so copy(angle = 45f) changes only the angle.
     */
    fun copy(angle: Float = this.angle, distance: Float = this.distance, height_mode: HeightMode = this.height_mode, unknownFields: ByteString = this.unknownFields): CyclingMissionParam = CyclingMissionParam(angle, distance, height_mode, unknownFields)

    class Builder internal constructor() : Message.Builder<CyclingMissionParam, Builder>() {
        @JvmField
        var angle = 0.0f
        @JvmField
        var distance = 0.0f
        // The builder starts at the same defaults as the constructor, so a builder with nothing
        // set builds a message that encodes to no field bytes.
        @JvmField
        var heightMode: HeightMode = HeightMode.HEIGHT_NONE

        override fun build(): CyclingMissionParam {
            return CyclingMissionParam(this.angle, this.distance, this.heightMode, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<CyclingMissionParam> = object : com.squareup.wire.ProtoAdapter<CyclingMissionParam>(FieldEncoding.LENGTH_DELIMITED, CyclingMissionParam::class, "type.googleapis.com/insta360.messages.fc.CyclingMissionParam", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
            override fun encodedSize(value: CyclingMissionParam): Int {
                var size = value.unknownFields.size
                // Boxed equals(), so -0.0 still counts as a set value
                if (!value.angle.equals(0.0f)) {
                    // A float is written as a fixed 32-bit value, so a set angle such as 90f adds
                    // 5 bytes: one key byte and four data bytes. NaN does not equal 0.0f, so NaN
                    // is counted and written too.
                    size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.angle)
                }
                if (!value.distance.equals(0.0f)) {
                    size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.distance)
                }
                // The size of the enum depends on HeightMode.ADAPTER; it is skipped at the
                // HEIGHT_NONE default.
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    size += HeightMode.ADAPTER.encodedSizeWithTag(3, value.height_mode)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: CyclingMissionParam) {
                // These tests must match encodedSize exactly, because a parent message uses that
                // size as this message's length prefix.
                if (!value.angle.equals(0.0f)) {
                    com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
                }
                if (!value.distance.equals(0.0f)) {
                    com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
                }
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    HeightMode.ADAPTER.encodeWithTag(writer, 3, value.height_mode)
                }
                // Unknown fields go after the known tags, in the same order the reverse encode
                // produces.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: CyclingMissionParam) {
                // The reverse writer takes fields from last to first
                writer.writeBytes(value.unknownFields)
                // The fields are written in the order 3, 2, 1, so the output bytes come out as 1,
                // 2, 3, the same as the forward encode.
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    HeightMode.ADAPTER.encodeWithTag(writer, 3, value.height_mode)
                }
                if (!value.distance.equals(0.0f)) {
                    com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
                }
                if (!value.angle.equals(0.0f)) {
                    com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
                }
            }

            override fun decode(reader: ProtoReader): CyclingMissionParam {
                var angle = 0.0f
                var distance = 0.0f
                // These defaults stay in place for any tag that does not appear in the input.
                var height_mode: HeightMode = HeightMode.HEIGHT_NONE
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    if (tag != 1) {
                        if (tag != 2) {
                            if (tag != 3) {
                                // Tags other than 1, 2 and 3 are kept as unknown fields. If a
                                // known tag repeats, its last value wins.
                                reader.readUnknownField(tag)
                            } else {
                                try {
                                    // If the number read has no HeightMode constant, height_mode
                                    // keeps its earlier value.
                                    height_mode = HeightMode.ADAPTER.decode(reader)
                                } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                    // The unmapped enum number is saved as a varint unknown field
                                    // under tag 3, so re-encoding the message writes it back.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }
                            }
                        } else {
                            distance = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        }
                    } else {
                        angle = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                    }
                }
                return CyclingMissionParam(angle, distance, height_mode, reader.endMessageAndGetUnknownFields(token))
            }

            override fun redact(value: CyclingMissionParam): CyclingMissionParam {
                // Only unknownFields is cleared; the angle, distance and height mode are kept.
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
