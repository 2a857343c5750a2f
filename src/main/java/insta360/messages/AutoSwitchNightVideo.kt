/*
 * Defines a proto3 message whose only field, tag 1, holds a night-video switch state, together
 * with its builder, Wire adapter and enum. The adapter leaves the field off the wire while it
 * holds SWITCH_TYPE_UNKNOWN, and it carries any unrecognized bytes through in unknownFields.
 * newBuilder, copy and build all pass those bytes along, so a decode followed by an encode keeps
 * them.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

class AutoSwitchNightVideo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.AutoSwitchNightVideo${'$'}SwitchType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "switchType",
        schemaIndex = 0
    )
    @JvmField
    val switch_type: SwitchType = SwitchType.SWITCH_TYPE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<AutoSwitchNightVideo, AutoSwitchNightVideo.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.switch_type = switch_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AutoSwitchNightVideo) return false
        // Two messages with the same switch_type but different preserved unknown bytes count as
        // unequal.
        if (unknownFields != other.unknownFields) return false
        return switch_type == other.switch_type
    }

    override fun hashCode(): Int {
        // Zero means "not yet computed", so the hash is worked out once and cached; a hash that
        // really comes out as 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + switch_type.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val components = mutableListOf<String>()
        components += "switch_type=$switch_type"
        return components.joinToString(prefix = "AutoSwitchNightVideo{", separator = ", ", postfix = "}")
    }

    fun copy(
        switch_type: SwitchType = this.switch_type,
        unknownFields: ByteString = this.unknownFields
    ): AutoSwitchNightVideo = AutoSwitchNightVideo(switch_type, unknownFields)

    class Builder : Message.Builder<AutoSwitchNightVideo, Builder>() {
        @JvmField
        var switch_type: SwitchType = SwitchType.SWITCH_TYPE_UNKNOWN

        fun switch_type(switch_type: SwitchType): Builder {
            this.switch_type = switch_type
            return this
        }

        override fun build(): AutoSwitchNightVideo = AutoSwitchNightVideo(switch_type, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<AutoSwitchNightVideo> = object : ProtoAdapter<AutoSwitchNightVideo>(
            FieldEncoding.LENGTH_DELIMITED,
            AutoSwitchNightVideo::class,
            "type.googleapis.com/insta360.messages.AutoSwitchNightVideo",
            Syntax.PROTO_3,
            null,
            "notifications/auto_switch_night_video.proto"
        ) {
            // With OMIT_IDENTITY, SWITCH_TYPE_UNKNOWN adds nothing. SWITCH_TO_NIGHT_VIDEO adds 2
            // bytes, one key byte for tag 1 as a varint and one value byte.
            override fun encodedSize(value: AutoSwitchNightVideo): Int = value.unknownFields.size + (if (value.switch_type != SwitchType.SWITCH_TYPE_UNKNOWN) SwitchType.ADAPTER.encodedSizeWithTag(1, value.switch_type) else 0)

            override fun encode(writer: ProtoWriter, value: AutoSwitchNightVideo) {
                if (value.switch_type != SwitchType.SWITCH_TYPE_UNKNOWN) SwitchType.ADAPTER.encodeWithTag(writer, 1, value.switch_type)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills the buffer from the end, so the unknown bytes are written
            // first to land after field 1, the same order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: AutoSwitchNightVideo) {
                writer.writeBytes(value.unknownFields)
                if (value.switch_type != SwitchType.SWITCH_TYPE_UNKNOWN) SwitchType.ADAPTER.encodeWithTag(writer, 1, value.switch_type)
            }

            override fun decode(reader: ProtoReader): AutoSwitchNightVideo {
                var switch_type: SwitchType = SwitchType.SWITCH_TYPE_UNKNOWN
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unlisted enum number such as 3 leaves switch_type at its default and
                        // is stored as a varint unknown field, so a re-encode does not drop it.
                        1 -> try { switch_type = SwitchType.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AutoSwitchNightVideo(switch_type, unknownFields)
            }

            // Redaction only clears the unknown bytes; switch_type is kept.
            override fun redact(value: AutoSwitchNightVideo): AutoSwitchNightVideo = value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * Applies the block to a fresh Builder, so any field it does not set stays
         * SWITCH_TYPE_UNKNOWN.
         */
        inline fun build(block: Builder.() -> Unit): AutoSwitchNightVideo = Builder().apply(block).build()
    }

    enum class SwitchType(override val value: Int) : WireEnum {
        SWITCH_TYPE_UNKNOWN(0),
        SWITCH_TO_NIGHT_VIDEO(1),
        FALLBACK_TO_NORMAL_VIDEO(2);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<SwitchType> = object : EnumAdapter<SwitchType>(SwitchType::class, Syntax.PROTO_3, SWITCH_TYPE_UNKNOWN) {
                override fun fromValue(value: Int): SwitchType? = SwitchType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): SwitchType? = when (value) {
                0 -> SWITCH_TYPE_UNKNOWN
                1 -> SWITCH_TO_NIGHT_VIDEO
                2 -> FALLBACK_TO_NORMAL_VIDEO
                else -> null
            }
        }
    }
}
