/*
 * Carries a float distance and a HeightMode as an immutable proto3 message, and the companion
 * ADAPTER moves it across the wire as fields 1 and 7. A field is written only when it differs from
 * its default, 0f for distance and HeightMode.HEIGHT_NONE for height_mode, and the decoder starts
 * from the same defaults, so leaving a field out and sending its default give equal results.
 * Unrecognised tags and HeightMode numbers with no matching constant are collected into
 * unknownFields and replayed by every encode path. The mutable Builder spells the enum field
 * heightMode, and newBuilder and build copy between the two names.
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

class PresetRetreatParam(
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
) : Message<PresetRetreatParam, PresetRetreatParam.Builder>(ADAPTER, unknownFields) {

    fun copy(
        distance: Float = this.distance,
        height_mode: HeightMode = this.height_mode,
        unknownFields: ByteString = this.unknownFields,
    ): PresetRetreatParam = PresetRetreatParam(distance, height_mode, unknownFields)

    /**
     * Checks identity first, then the unknown bytes, then each field, so two messages with the
     * same fields but different unknown data are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PresetRetreatParam) return false
        if (unknownFields != other.unknownFields) return false
        return distance == other.distance && height_mode == other.height_mode
    }

    /**
     * The hash is stored in the base Message field with 0 meaning not yet computed, so a hash that
     * is exactly 0 gets recomputed on each call.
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
    }.joinToString(", ", "PresetRetreatParam{", "}")

    /**
     * Carries the unknown bytes into the builder so that build reattaches them to the new message.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.distance = this.distance
        builder.heightMode = this.height_mode
        builder.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<PresetRetreatParam, Builder>() {
        @JvmField
        var distance: Float = 0f

        @JvmField
        var heightMode: HeightMode = HeightMode.HEIGHT_NONE

        override fun build(): PresetRetreatParam = PresetRetreatParam(distance, heightMode, buildUnknownFields())

    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PresetRetreatParam> = object : ProtoAdapter<PresetRetreatParam>(
            FieldEncoding.LENGTH_DELIMITED,
            PresetRetreatParam::class,
            "type.googleapis.com/insta360.messages.fc.PresetRetreatParam",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Must agree byte for byte with encode: distance 1.5f with HEIGHT_NONE gives the
            // unknown bytes plus 5, one tag byte and four fixed32 bytes, because the default
            // height mode adds nothing.
            override fun encodedSize(value: PresetRetreatParam): Int {
                var size = value.unknownFields.size
                if (!value.distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.distance)
                if (value.height_mode != HeightMode.HEIGHT_NONE) size += HeightMode.ADAPTER.encodedSizeWithTag(7, value.height_mode)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PresetRetreatParam) {
                // Float.equals compares bit patterns, so -0f is written while 0f is omitted.
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
                if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 7, value.height_mode)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: PresetRetreatParam) {
                // Unknown bytes go into the buffer first so that they come out after both known
                // fields, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 7, value.height_mode)
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
            }

            override fun decode(reader: ProtoReader): PresetRetreatParam {
                var distance = 0f
                var heightMode: HeightMode = HeightMode.HEIGHT_NONE
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        // When the number has no HeightMode constant, heightMode keeps HEIGHT_NONE
                        // and the raw varint is stored under tag 7, so re-encoding sends the
                        // original number back out through unknownFields.
                        7 -> try {
                            heightMode = HeightMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be passed back here to close this message and
                // collect every unknown field read since it began.
                return PresetRetreatParam(distance, heightMode, reader.endMessageAndGetUnknownFields(token))
            }

            // Only the unknown bytes are removed, including any raw height mode stored there; both
            // declared fields pass through unchanged.
            override fun redact(value: PresetRetreatParam): PresetRetreatParam = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
