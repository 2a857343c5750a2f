/*
 * Holds one immutable proto3 gimbal command: an axis, a signal mode, a float value, a gesture and
 * an unsigned 64-bit millisecond count. Instances come from the constructor, from copy(), or from
 * a Builder that newBuilder() fills from an existing message. ADAPTER turns them into bytes and
 * back. Encoding skips every field still at its default. Decoding keeps unrecognised tags and
 * unrecognised enum numbers in unknownFields, so re-encoding writes them out again. encodedSize
 * and both encode overloads test the same default conditions, and they must keep doing so, or the
 * size that is computed will not match the bytes that are written.
 */
package insta360.messages.fc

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
 * Each default is the proto3 identity value of its field, and OMIT_IDENTITY means a field at that
 * value is never put on the wire; value_ is declared in the schema as "value".
 */
class GimbalControlIntent(
    @field:WireField(
  tag = 1,
  adapter = "insta360.messages.fc.GimbalAxis#ADAPTER",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 0
)
    @JvmField
    val axis: GimbalAxis = GimbalAxis.GIMBAL_AXIS_PITCH,
    @field:WireField(
  tag = 2,
  adapter = "insta360.messages.fc.GimbalSignalMode#ADAPTER",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 1
)
    @JvmField
    val mode: GimbalSignalMode = GimbalSignalMode.GIMBAL_MODE_DISCRETE,
    @field:WireField(
  tag = 3,
  adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
  declaredName = "value",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 2
)
    @JvmField
    val value_: Float = 0f,
    @field:WireField(
  tag = 4,
  adapter = "insta360.messages.fc.GimbalGesture#ADAPTER",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 3
)
    @JvmField
    val gesture: GimbalGesture = GimbalGesture.GIMBAL_GESTURE_NONE,
    @field:WireField(
  tag = 5,
  adapter = "com.squareup.wire.ProtoAdapter#UINT64",
  jsonName = "intentBoottimeMs",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 4
)
    @JvmField
    val intent_boottime_ms: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalControlIntent, GimbalControlIntent.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every field plus the unknown bytes, so calling build() on an untouched builder
     * returns a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.axis = axis
        builder.mode = mode
        builder.value_ = value_
        builder.gesture = gesture
        builder.intent_boottime_ms = intent_boottime_ms
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields take part in equality, so a decoded message that carried extra unrecognised
     * tags is not equal to one built with the same known fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalControlIntent) return false
        if (unknownFields != other.unknownFields) return false
        if (axis != other.axis) return false
        if (mode != other.mode) return false
        if (value_ != other.value_) return false
        if (gesture != other.gesture) return false
        if (intent_boottime_ms != other.intent_boottime_ms) return false
        return true
    }

    /**
     * The base class caches the result in hashCode, with 0 meaning not yet computed; a combined
     * value that happens to be 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + axis.hashCode()
            result = result * 37 + mode.hashCode()
            result = result * 37 + value_.hashCode()
            result = result * 37 + gesture.hashCode()
            result = result * 37 + intent_boottime_ms.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints all known fields, including those at their defaults, but leaves out unknownFields.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """axis=$axis"""
        result += """mode=$mode"""
        result += """value_=$value_"""
        result += """gesture=$gesture"""
        result += """intent_boottime_ms=$intent_boottime_ms"""
        return result.joinToString(prefix = "GimbalControlIntent{", separator = ", ", postfix = "}")
    }

    fun copy(
        axis: GimbalAxis = this.axis,
        mode: GimbalSignalMode = this.mode,
        value_: Float = this.value_,
        gesture: GimbalGesture = this.gesture,
        intent_boottime_ms: Long = this.intent_boottime_ms,
        unknownFields: ByteString = this.unknownFields
    ): GimbalControlIntent = GimbalControlIntent(axis, mode, value_, gesture, intent_boottime_ms, unknownFields)

    /**
     * A mutable staging object whose defaults match the constructor's, so any field left unset
     * builds as its proto3 default.
     */
    class Builder : Message.Builder<GimbalControlIntent, Builder>() {
        @JvmField
        var axis: GimbalAxis = GimbalAxis.GIMBAL_AXIS_PITCH

        @JvmField
        var mode: GimbalSignalMode = GimbalSignalMode.GIMBAL_MODE_DISCRETE

        @JvmField
        var value_: Float = 0f

        @JvmField
        var gesture: GimbalGesture = GimbalGesture.GIMBAL_GESTURE_NONE

        @JvmField
        var intent_boottime_ms: Long = 0L

        // buildUnknownFields() supplies whatever bytes were passed to addUnknownFields, or empty
        // bytes if none were added.
        override fun build() = GimbalControlIntent(axis, mode, value_, gesture, intent_boottime_ms,
                buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Length-delimited proto3 adapter, registered under a type URL that names the message and
         * its schema file.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalControlIntent> = object : ProtoAdapter<GimbalControlIntent>(
    FieldEncoding.LENGTH_DELIMITED, 
    GimbalControlIntent::class, 
    "type.googleapis.com/insta360.messages.fc.GimbalControlIntent", 
    Syntax.PROTO_3, 
    null, 
    "commands/gimbal_pitch_config.proto"
  ) {
            // Must test the same conditions as encode. For example, a message whose only
            // non-default field is value_ = 1.5f gives 1 key byte plus 4 fixed-width bytes, so 5
            // plus the size of unknownFields.
            override fun encodedSize(`value`: GimbalControlIntent): Int {
                var size = value.unknownFields.size
                if (value.axis != GimbalAxis.GIMBAL_AXIS_PITCH) size += GimbalAxis.ADAPTER.encodedSizeWithTag(1, value.axis)
                if (value.mode != GimbalSignalMode.GIMBAL_MODE_DISCRETE) size += GimbalSignalMode.ADAPTER.encodedSizeWithTag(2, value.mode)
                // Float.equals compares bit patterns, so -0f and NaN count as non-default and are
                // encoded, while +0f is skipped.
                if (!value.value_.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.value_)
                if (value.gesture != GimbalGesture.GIMBAL_GESTURE_NONE) size += GimbalGesture.ADAPTER.encodedSizeWithTag(4, value.gesture)
                // UINT64 is a varint; a Long that is negative, which means an unsigned value above
                // Long.MAX_VALUE, takes the full 10 bytes.
                if (value.intent_boottime_ms != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.intent_boottime_ms)
                return size
            }

            // Writes known fields in ascending tag order, then appends the preserved unknown bytes
            // unchanged.
            override fun encode(writer: ProtoWriter,
                    `value`: GimbalControlIntent) {
                if (value.axis != GimbalAxis.GIMBAL_AXIS_PITCH) GimbalAxis.ADAPTER.encodeWithTag(writer, 1, value.axis)
                if (value.mode != GimbalSignalMode.GIMBAL_MODE_DISCRETE) GimbalSignalMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.value_)
                if (value.gesture != GimbalGesture.GIMBAL_GESTURE_NONE) GimbalGesture.ADAPTER.encodeWithTag(writer, 4, value.gesture)
                if (value.intent_boottime_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.intent_boottime_ms)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills from the end backwards, so the calls run in reverse order
            // to give the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter,
                    `value`: GimbalControlIntent) {
                writer.writeBytes(value.unknownFields)
                if (value.intent_boottime_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.intent_boottime_ms)
                if (value.gesture != GimbalGesture.GIMBAL_GESTURE_NONE) GimbalGesture.ADAPTER.encodeWithTag(writer, 4, value.gesture)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.value_)
                if (value.mode != GimbalSignalMode.GIMBAL_MODE_DISCRETE) GimbalSignalMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                if (value.axis != GimbalAxis.GIMBAL_AXIS_PITCH) GimbalAxis.ADAPTER.encodeWithTag(writer, 1, value.axis)
            }

            // Every local starts at its default, so an absent tag leaves that default in place; if
            // a tag repeats, the last occurrence wins.
            override fun decode(reader: ProtoReader): GimbalControlIntent {
                var axis: GimbalAxis = GimbalAxis.GIMBAL_AXIS_PITCH
                var mode: GimbalSignalMode = GimbalSignalMode.GIMBAL_MODE_DISCRETE
                var value_: Float = 0f
                var gesture: GimbalGesture = GimbalGesture.GIMBAL_GESTURE_NONE
                var intent_boottime_ms: Long = 0L
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number with no matching constant is kept as a varint unknown
                        // field under the same tag, and axis keeps its earlier value.
                        1 -> try {
                            axis = GimbalAxis.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        2 -> try {
                            mode = GimbalSignalMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        3 -> value_ = ProtoAdapter.FLOAT.decode(reader)
                        4 -> try {
                            gesture = GimbalGesture.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        // A value above Long.MAX_VALUE comes back as a negative Long.
                        5 -> intent_boottime_ms = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GimbalControlIntent(
                    axis = axis,
                    mode = mode,
                    value_ = value_,
                    gesture = gesture,
                    intent_boottime_ms = intent_boottime_ms,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are removed; no known field is marked redacted, so all of
            // them are kept.
            override fun redact(`value`: GimbalControlIntent): GimbalControlIntent = value.copy(
                      unknownFields = ByteString.EMPTY
                  )
        }
    }
}
