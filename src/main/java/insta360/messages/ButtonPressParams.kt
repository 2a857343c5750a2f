/*
 * Holds three proto3 settings (a recording resolution enum, a lapse time and a record limit time)
 * as an immutable Wire message, and converts them to and from protobuf bytes through the companion
 * ADAPTER. Encoding leaves out any field still at its default: the resolution constant
 * RES_3840_1920P30, or 0 for the two times. So an all-default message encodes to just its
 * unknown-field bytes, and decoding starts from the same defaults and overwrites only the tags it
 * finds. Builder and copy both create new instances, while unknownFields carries unrecognized tags
 * through a decode-encode round trip and counts in equals and hashCode.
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

/**
 * Each property's WireField tag must match the tag used by the ADAPTER's encode and decode below,
 * and OMIT_IDENTITY marks that a value equal to its default is not written.
 */
class ButtonPressParams(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "buttonParamRecordResolution",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    val button_param_record_resolution: VideoResolution = VideoResolution.RES_3840_1920P30,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "buttonParamLapseTime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    val button_param_lapse_Time: Int = 0,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "recLimitTime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    val rec_limit_time: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ButtonPressParams, ButtonPressParams.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder's fields have different names (resolution, lapseTime, recLimitTime), so a field
     * added to the constructor must also be mapped here, or newBuilder().build() silently resets
     * it to its default.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.resolution = button_param_record_resolution
        builder.lapseTime = button_param_lapse_Time
        builder.recLimitTime = rec_limit_time
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ButtonPressParams) return false
        // Unknown fields count toward equality, so two messages with the same known values but
        // different leftover bytes from decoding are not equal.
        if (unknownFields != other.unknownFields) return false
        return button_param_record_resolution == other.button_param_record_resolution
                && button_param_lapse_Time == other.button_param_lapse_Time
                && rec_limit_time == other.rec_limit_time
    }

    override fun hashCode(): Int {
        // super.hashCode caches the result, with 0 meaning not yet computed, so a hash that
        // happens to be 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + button_param_record_resolution.hashCode()
            result = result * 37 + button_param_lapse_Time.hashCode()
            result = result * 37 + rec_limit_time.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "button_param_record_resolution=$button_param_record_resolution"
        result += "button_param_lapse_Time=$button_param_lapse_Time"
        result += "rec_limit_time=$rec_limit_time"
        return result.joinToString(prefix = "ButtonPressParams{", separator = ", ", postfix = "}")
    }

    /**
     * Unlike a builder, copy needs no mapping of names; it keeps unknownFields by default, and
     * redact relies on overriding just that argument.
     */
    fun copy(
        button_param_record_resolution: VideoResolution = this.button_param_record_resolution,
        button_param_lapse_Time: Int = this.button_param_lapse_Time,
        rec_limit_time: Int = this.rec_limit_time,
        unknownFields: ByteString = this.unknownFields
    ): ButtonPressParams = ButtonPressParams(
        button_param_record_resolution = button_param_record_resolution,
        button_param_lapse_Time = button_param_lapse_Time,
        rec_limit_time = rec_limit_time,
        unknownFields = unknownFields
    )

    /**
     * Mutable counterpart whose defaults mirror the constructor defaults; build passes its fields
     * positionally, so their order must match the constructor's parameter order.
     */
    class Builder : Message.Builder<ButtonPressParams, Builder>() {
        @JvmField
        var resolution: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var lapseTime: Int = 0

        @JvmField
        var recLimitTime: Int = 0

        override fun build(): ButtonPressParams =
            ButtonPressParams(resolution, lapseTime, recLimitTime, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ButtonPressParams> = object : ProtoAdapter<ButtonPressParams>(
            FieldEncoding.LENGTH_DELIMITED,
            ButtonPressParams::class, 
            "type.googleapis.com/insta360.messages.ButtonPressParams", 
            Syntax.PROTO_3, 
            null, 
            "button_press_params.proto"
        ) {
            // Counts only non-default fields plus the raw unknown bytes, mirroring encode exactly;
            // for example, rec_limit_time 300 with the other fields at default gives 1 tag byte
            // plus 2 varint bytes = 3.
            override fun encodedSize(button_press_params: ButtonPressParams): Int {
                var size = button_press_params.unknownFields.size
                if (button_press_params.button_param_record_resolution != VideoResolution.RES_3840_1920P30)
                    size += VideoResolution.ADAPTER.encodedSizeWithTag(1, button_press_params.button_param_record_resolution)
                if (button_press_params.button_param_lapse_Time != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, button_press_params.button_param_lapse_Time)
                if (button_press_params.rec_limit_time != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(3, button_press_params.rec_limit_time)
                return size
            }

            // Writes tags in ascending order and appends unknown fields last; skipping defaults
            // keeps the written length equal to encodedSize.
            override fun encode(writer: ProtoWriter, button_press_params: ButtonPressParams) {
                if (button_press_params.button_param_record_resolution != VideoResolution.RES_3840_1920P30)
                    VideoResolution.ADAPTER.encodeWithTag(writer, 1, button_press_params.button_param_record_resolution)
                if (button_press_params.button_param_lapse_Time != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, button_press_params.button_param_lapse_Time)
                if (button_press_params.rec_limit_time != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, button_press_params.rec_limit_time)
                writer.writeBytes(button_press_params.unknownFields)
            }

            // ReverseProtoWriter fills its buffer back to front, so the steps run opposite to the
            // forward encode to produce the same byte layout: unknown fields written first end up
            // last.
            override fun encode(writer: ReverseProtoWriter, button_press_params: ButtonPressParams) {
                writer.writeBytes(button_press_params.unknownFields)
                if (button_press_params.rec_limit_time != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, button_press_params.rec_limit_time)
                if (button_press_params.button_param_lapse_Time != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, button_press_params.button_param_lapse_Time)
                if (button_press_params.button_param_record_resolution != VideoResolution.RES_3840_1920P30)
                    VideoResolution.ADAPTER.encodeWithTag(writer, 1, button_press_params.button_param_record_resolution)
            }

            override fun decode(reader: ProtoReader): ButtonPressParams {
                var button_param_record_resolution: VideoResolution = VideoResolution.RES_3840_1920P30
                var button_param_lapse_Time = 0
                var rec_limit_time = 0
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields
                // after the loop ends at tag -1, so that skipped tags are collected into
                // unknownFields.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // An enum number not defined in VideoResolution leaves the field at its
                        // default and is kept as a varint unknown field, so re-encoding still
                        // emits it; if a tag repeats, the last value read wins.
                        1 -> try {
                            button_param_record_resolution = VideoResolution.ADAPTER.decode(reader)
                        } catch (
                            e: ProtoAdapter.EnumConstantNotFoundException
                        ) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> button_param_lapse_Time = ProtoAdapter.UINT32.decode(reader)
                        3 -> rec_limit_time = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ButtonPressParams(
                    button_param_record_resolution = button_param_record_resolution,
                    button_param_lapse_Time = button_param_lapse_Time,
                    rec_limit_time = rec_limit_time,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are dropped; the three known fields are copied unchanged.
            override fun redact(button_press_params: ButtonPressParams): ButtonPressParams = button_press_params.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
