/*
 * Holds a proto3 message with a float distance under tag 1 and a boolean rotate flag under tag 6.
 * Instances are immutable: copy() or newBuilder() followed by Builder.build() give changed
 * instances. The companion ADAPTER does all size calculation, encoding, decoding and redaction,
 * and it is handed to the Message base class. Tags the adapter does not recognise are kept as raw
 * unknown-field bytes, so decoding and then encoding a message writes them back out.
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

class PresetRocketParam(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val distance: Float = 0f,
    is_rotate: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PresetRocketParam, PresetRocketParam.Builder>(ADAPTER, unknownFields) {
    /**
     * Filled from the constructor parameter of the same name. The annotation maps it to tag 6 and
     * the JSON name isRotate, and OMIT_IDENTITY means a false value is never put on the wire.
     */
    @JvmField
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        jsonName = "isRotate",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    val is_rotate: Boolean = is_rotate

    /**
     * Builder names the flag isRotate, so it is copied across by hand. Unknown fields are appended
     * so that build() on an untouched builder returns an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.distance = distance
        it.isRotate = this.is_rotate
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PresetRocketParam) return false
        if (unknownFields != other.unknownFields) return false
        return distance == other.distance && is_rotate == other.is_rotate
    }

    override fun hashCode(): Int {
        // The hashCode field is inherited from Message and starts at 0. After the first call it
        // caches the result there, so a hash that happens to work out to exactly 0 is recomputed
        // on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + distance.hashCode()
            result = result * 37 + is_rotate.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out of the text, so messages that differ only in those bytes print
     * the same.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("distance=$distance")
        result.add("is_rotate=$is_rotate")
        return result.joinToString(prefix = "PresetRocketParam{", separator = ", ", postfix = "}")
    }

    fun copy(
        distance: Float = this.distance,
        is_rotate: Boolean = this.is_rotate,
        unknownFields: ByteString = this.unknownFields,
    ): PresetRocketParam = PresetRocketParam(distance, is_rotate, unknownFields)

    class Builder : Message.Builder<PresetRocketParam, Builder>() {
        @JvmField
        var distance: Float = 0f

        @JvmField
        var isRotate: Boolean = false

        override fun build(): PresetRocketParam = PresetRocketParam(
            distance = distance,
            is_rotate = isRotate,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<PresetRocketParam> = object : ProtoAdapter<PresetRocketParam>(
            FieldEncoding.LENGTH_DELIMITED,
            PresetRocketParam::class,
            "type.googleapis.com/insta360.messages.fc.PresetRocketParam",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // This must match the bytes both encode methods write, because the size becomes the
            // length prefix when the message is nested. Example: distance 1.5 with is_rotate true
            // and no unknown fields gives 5 bytes for the float (one key byte plus four fixed
            // bytes) and 2 for the bool, 7 in all. Default values add nothing.
            override fun encodedSize(`value`: PresetRocketParam): Int {
                var size = value.unknownFields.size
                // equals() compares bit patterns, so -0.0 is still written
                if (!value.distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.distance)
                if (value.is_rotate) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_rotate)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PresetRocketParam) {
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
                if (value.is_rotate) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_rotate)
                writer.writeBytes(value.unknownFields)
            }

            // This writer fills its buffer from the end, so the steps run in reverse. The output
            // then matches the forward encode: tag 1, then tag 6, then the unknown fields.
            override fun encode(writer: ReverseProtoWriter, `value`: PresetRocketParam) {
                writer.writeBytes(value.unknownFields)
                if (value.is_rotate) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_rotate)
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
            }

            // Locals start at the proto3 defaults, so absent tags decode as 0f and false. A
            // repeated tag overwrites the earlier value, so the last one wins. Any other tag is
            // collected into the bytes that forEachTag returns.
            override fun decode(reader: ProtoReader): PresetRocketParam {
                var distance = 0f
                var is_rotate = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        6 -> is_rotate = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PresetRocketParam(
                    distance = distance,
                    is_rotate = is_rotate,
                    unknownFields = unknownFields
                )
            }

            // Neither field is marked as redacted, so only the unknown fields are dropped.
            override fun redact(`value`: PresetRocketParam): PresetRocketParam = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
