/*
 * Holds a float distance and a HeightMode as an immutable proto3 message, and the companion
 * ADAPTER reads and writes them on the wire as fields 1 and 7. Each field is left off the wire
 * when it holds its default, 0f or HeightMode.HEIGHT_NONE, and decoding starts from those
 * defaults, so an absent field and a default one decode the same. Tags the decoder does not know,
 * and HeightMode numbers it cannot map, go into unknownFields, which every encode path writes back
 * out. Builder names the enum field heightMode while the message uses height_mode, and newBuilder
 * and build map one name to the other.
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

class PresetOrbitParam(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val distance: Float = 0f,
    @WireField(
        tag = 7,
        adapter = "insta360.messages.fc.HeightMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "heightMode",
        schemaIndex = 1,
    )
    @JvmField
    val height_mode: HeightMode = HeightMode.HEIGHT_NONE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PresetOrbitParam, PresetOrbitParam.Builder>(ADAPTER, unknownFields) {

    fun copy(
        distance: Float = this.distance,
        height_mode: HeightMode = this.height_mode,
        unknownFields: ByteString = this.unknownFields,
    ): PresetOrbitParam = PresetOrbitParam(distance, height_mode, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PresetOrbitParam) return false
        if (unknownFields != other.unknownFields) return false
        return distance == other.distance && height_mode == other.height_mode
    }

    /**
     * Caches the hash in the base Message field, where 0 means not computed yet, so a hash that
     * works out to exactly 0 is recomputed on every call; fields are folded in with a multiplier
     * of 37 after the unknown bytes.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + distance.hashCode()
            result = result * 37 + height_mode.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = mutableListOf<String>().apply {
        add("distance=$distance")
        add("height_mode=$height_mode")
    }.joinToString(", ", "PresetOrbitParam{", "}")

    /**
     * Copies the unknown bytes too, so a message rebuilt from this builder keeps data decoded from
     * unrecognised tags or unmapped enum numbers.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.distance = this.distance
        builder.heightMode = this.height_mode
        builder.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<PresetOrbitParam, Builder>() {
        @JvmField
        var distance: Float = 0f

        @JvmField
        var heightMode: HeightMode = HeightMode.HEIGHT_NONE

        override fun build(): PresetOrbitParam = PresetOrbitParam(distance, heightMode, buildUnknownFields())

    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PresetOrbitParam> = object : ProtoAdapter<PresetOrbitParam>(
            FieldEncoding.LENGTH_DELIMITED,
            PresetOrbitParam::class,
            "type.googleapis.com/insta360.messages.fc.PresetOrbitParam",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Tag 7 is encoded with the enum's adapter, so its size depends on the HeightMode
            // number; tag 1 adds 5 bytes whenever distance is not 0f.
            override fun encodedSize(value: PresetOrbitParam): Int {
                var size = value.unknownFields.size
                if (!value.distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.distance)
                if (value.height_mode != HeightMode.HEIGHT_NONE) size += HeightMode.ADAPTER.encodedSizeWithTag(7, value.height_mode)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PresetOrbitParam) {
                // Known fields go out in tag order, 1 then 7, followed by the unknown bytes.
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
                if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 7, value.height_mode)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: PresetOrbitParam) {
                // Unknown bytes are written first so that they end up after both known fields once
                // the finished buffer is read forward.
                writer.writeBytes(value.unknownFields)
                if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 7, value.height_mode)
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
            }

            override fun decode(reader: ProtoReader): PresetOrbitParam {
                var distance = 0f
                var heightMode: HeightMode = HeightMode.HEIGHT_NONE
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        // For an unmapped number such as 42, height_mode stays HEIGHT_NONE while
                        // field 7 holding 42 is stored raw; encoding then writes it back through
                        // unknownFields, and equals treats the result as different from a message
                        // that never carried it.
                        7 -> try {
                            heightMode = HeightMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
                // A repeated tag overwrites the earlier value, so the last one read wins for both
                // fields.
                return PresetOrbitParam(distance, heightMode, reader.endMessageAndGetUnknownFields(token))
            }

            // Only the unknown bytes are dropped, which also discards any unmapped HeightMode
            // number; distance and height_mode are kept because neither is marked for redaction.
            override fun redact(value: PresetOrbitParam): PresetOrbitParam = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
