/*
 * Defines an immutable proto3 message with one enum field under tag 1, taking SHUTTER, COMPRESS or
 * WRITE_FILE, together with the Wire adapters that turn it into bytes and back. Values are created
 * through the constructor, copy or the Builder, and newBuilder goes the other way while carrying
 * the unknown fields along. The companion ADAPTER writes tag 1 only when the value is not SHUTTER.
 * Its decode keeps any unrecognized tag or out-of-range enum number in unknownFields, so that data
 * is written out again on re-encode. The nested enum's own ADAPTER converts single values for the
 * outer adapter.
 */
package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.EnumAdapter
import okio.ByteString

/**
 * unknownFields holds the raw bytes of fields this schema does not model, and they count in
 * equals, hashCode and both encode methods.
 */
class NotificationTakePictureStateUpdate(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.NotificationTakePictureStateUpdate${'$'}TakePictureState#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val state: NotificationTakePictureStateUpdate.TakePictureState = NotificationTakePictureStateUpdate.TakePictureState.SHUTTER,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationTakePictureStateUpdate, NotificationTakePictureStateUpdate.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationTakePictureStateUpdate) return false
        if (unknownFields != other.unknownFields) return false
        return state == other.state
    }

    override fun hashCode(): Int {
        // hashCode is a cache field inherited from Message where 0 means not yet computed, so a
        // message whose computed hash is 0 recomputes it on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        return result.joinToString(prefix = "NotificationTakePictureStateUpdate{", separator = ", ", postfix = "}")
    }

    /**
     * redact relies on this to drop unknownFields while keeping state.
     */
    fun copy(
            state: NotificationTakePictureStateUpdate.TakePictureState = this.state,
            unknownFields: ByteString = this.unknownFields
    ) = NotificationTakePictureStateUpdate(state, unknownFields)

    /**
     * state starts at SHUTTER like the constructor default, so an untouched Builder builds a
     * message equal to NotificationTakePictureStateUpdate().
     */
    class Builder : Message.Builder<NotificationTakePictureStateUpdate, Builder>() {
        @JvmField
        var state: NotificationTakePictureStateUpdate.TakePictureState = NotificationTakePictureStateUpdate.TakePictureState.SHUTTER

        fun state(state: NotificationTakePictureStateUpdate.TakePictureState): Builder {
            this.state = state
            return this
        }

        override fun build() = NotificationTakePictureStateUpdate(state, buildUnknownFields())
    }

    /**
     * value is the number sent on the wire; SHUTTER is 0, the proto3 default, which is why every
     * encode path skips it.
     */
    enum class TakePictureState(override val value: Int) : WireEnum {
        SHUTTER(0),

        COMPRESS(1),

        WRITE_FILE(2);

        companion object {
            /**
             * SHUTTER is passed as the identity value, and number lookup is delegated to fromValue
             * below.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<TakePictureState> = object : EnumAdapter<TakePictureState>(
                    TakePictureState::class,
                    Syntax.PROTO_3,
                    SHUTTER) {
                override fun fromValue(value: Int): TakePictureState? = TakePictureState.fromValue(value)
            }

            /**
             * Returns null for any number outside 0..2, such as 5; the enum adapter then throws
             * EnumConstantNotFoundException, which decode catches.
             */
            @JvmStatic
            fun fromValue(value: Int): TakePictureState? = when (value) {
                0 -> SHUTTER
                1 -> COMPRESS
                2 -> WRITE_FILE
                else -> null
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotificationTakePictureStateUpdate> = object : ProtoAdapter<NotificationTakePictureStateUpdate>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationTakePictureStateUpdate::class,
                "type.googleapis.com/insta360.messages.NotificationTakePictureStateUpdate",
                Syntax.PROTO_3,
                null,
                "notifications/take_picture_state_update.proto"
        ) {
            // Must agree with encode byte for byte. For example, COMPRESS adds a one-byte key plus
            // a one-byte varint for 2 bytes, while SHUTTER adds nothing.
            override fun encodedSize(value: NotificationTakePictureStateUpdate): Int {
                var size = value.unknownFields.size
                if (value.state != NotificationTakePictureStateUpdate.TakePictureState.SHUTTER) size += NotificationTakePictureStateUpdate.TakePictureState.ADAPTER.encodedSizeWithTag(1, value.state)
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificationTakePictureStateUpdate) {
                if (value.state != NotificationTakePictureStateUpdate.TakePictureState.SHUTTER) NotificationTakePictureStateUpdate.TakePictureState.ADAPTER.encodeWithTag(writer, 1, value.state)
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter fills its buffer from the end, so writing the unknown fields
            // first puts them after tag 1, the same order the forward encode produces.
            override fun encode(writer: ReverseProtoWriter, value: NotificationTakePictureStateUpdate) {
                writer.writeBytes(value.unknownFields)
                if (value.state != NotificationTakePictureStateUpdate.TakePictureState.SHUTTER) NotificationTakePictureStateUpdate.TakePictureState.ADAPTER.encodeWithTag(writer, 1, value.state)
            }

            override fun decode(reader: ProtoReader): NotificationTakePictureStateUpdate {
                // Starts at SHUTTER so that a payload without tag 1 decodes to the default.
                var state: NotificationTakePictureStateUpdate.TakePictureState = NotificationTakePictureStateUpdate.TakePictureState.SHUTTER
                // forEachTag returns whatever readUnknownField and addUnknownField collected, and
                // that becomes the message's unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            state = NotificationTakePictureStateUpdate.TakePictureState.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unknown enum number is stored as a varint unknown field under tag
                            // 1 instead of failing the decode, and state keeps its previous value.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationTakePictureStateUpdate(
                        state = state,
                        unknownFields = unknownFields
                )
            }

            // Redaction clears only unknownFields and leaves state unchanged.
            override fun redact(value: NotificationTakePictureStateUpdate): NotificationTakePictureStateUpdate = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        /**
         * For example, build { state = TakePictureState.COMPRESS } gives a COMPRESS message with
         * no unknown fields.
         */
        inline fun build(block: Builder.() -> Unit): NotificationTakePictureStateUpdate = Builder().apply(block).build()
    }
}
