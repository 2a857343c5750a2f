/*
 * Defines an immutable proto3 message with one enum field, key_id under tag 1, that records which
 * of three F0 press patterns occurred, together with the Wire adapters that serialize it. The
 * constructor, copy and Builder create values, and newBuilder reverses that while keeping the
 * unknown fields. ADAPTER skips tag 1 when key_id is F0_SHORT_PRESS. On decode, unrecognized tags
 * and enum numbers are kept in unknownFields.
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
 * key_id appears as keyId in JSON form and defaults to F0_SHORT_PRESS, wire number 0.
 */
class NotificatoinKeyPressed(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.NotificatoinKeyPressed${'$'}KeyId#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "keyId",
                schemaIndex = 0
        )
        @JvmField
        val key_id: NotificatoinKeyPressed.KeyId = NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificatoinKeyPressed, NotificatoinKeyPressed.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.key_id = key_id
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificatoinKeyPressed) return false
        if (unknownFields != other.unknownFields) return false
        return key_id == other.key_id
    }

    /**
     * Mixes the unknownFields hash with key_id's hash using multiplier 37 and caches the result in
     * the inherited field, where 0 means not yet computed.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + key_id.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """key_id=$key_id"""
        return result.joinToString(prefix = "NotificatoinKeyPressed{", separator = ", ", postfix = "}")
    }

    fun copy(
            key_id: NotificatoinKeyPressed.KeyId = this.key_id,
            unknownFields: ByteString = this.unknownFields
    ) = NotificatoinKeyPressed(key_id, unknownFields)

    /**
     * key_id starts at F0_SHORT_PRESS, so a Builder left untouched builds the default message.
     */
    class Builder : Message.Builder<NotificatoinKeyPressed, Builder>() {
        @JvmField
        var key_id: NotificatoinKeyPressed.KeyId = NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS

        fun key_id(key_id: NotificatoinKeyPressed.KeyId): Builder {
            this.key_id = key_id
            return this
        }

        override fun build() = NotificatoinKeyPressed(key_id, buildUnknownFields())
    }

    /**
     * Each constant's value is its wire number, and 0 is the proto3 identity that encoders leave
     * out.
     */
    enum class KeyId(override val value: Int) : WireEnum {
        /**
         * 短按F0
         */
        F0_SHORT_PRESS(0),

        /**
         * 双击F0
         */
        F0_DOUBLE_PRESS(1),

        /**
         * 三击F0
         */
        F0_TRIPLE_PRESS(2);

        companion object {
            /**
             * F0_SHORT_PRESS is the identity value, and number lookup is delegated to fromValue.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<KeyId> = object : EnumAdapter<KeyId>(
                    KeyId::class,
                    Syntax.PROTO_3,
                    F0_SHORT_PRESS) {
                override fun fromValue(value: Int): KeyId? = KeyId.fromValue(value)
            }

            /**
             * Any number other than 0, 1 or 2 gives null, which makes the enum adapter throw
             * EnumConstantNotFoundException.
             */
            @JvmStatic
            fun fromValue(value: Int): KeyId? = when (value) {
                0 -> F0_SHORT_PRESS
                1 -> F0_DOUBLE_PRESS
                2 -> F0_TRIPLE_PRESS
                else -> null
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotificatoinKeyPressed> = object : ProtoAdapter<NotificatoinKeyPressed>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificatoinKeyPressed::class,
                "type.googleapis.com/insta360.messages.NotificatoinKeyPressed",
                Syntax.PROTO_3,
                null,
                "notifications/key_pressed.proto"
        ) {
            // For example, F0_TRIPLE_PRESS adds 2 bytes (key byte plus varint 2), and
            // F0_SHORT_PRESS adds 0.
            override fun encodedSize(value: NotificatoinKeyPressed): Int {
                var size = value.unknownFields.size
                if (value.key_id != NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS) size += NotificatoinKeyPressed.KeyId.ADAPTER.encodedSizeWithTag(1, value.key_id)
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificatoinKeyPressed) {
                if (value.key_id != NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS) NotificatoinKeyPressed.KeyId.ADAPTER.encodeWithTag(writer, 1, value.key_id)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown fields go first here because the reverse writer prepends, so they land after
            // tag 1 as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: NotificatoinKeyPressed) {
                writer.writeBytes(value.unknownFields)
                if (value.key_id != NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS) NotificatoinKeyPressed.KeyId.ADAPTER.encodeWithTag(writer, 1, value.key_id)
            }

            override fun decode(reader: ProtoReader): NotificatoinKeyPressed {
                // Stays F0_SHORT_PRESS when tag 1 is absent, and if tag 1 repeats, the last
                // recognized value wins.
                var key_id: NotificatoinKeyPressed.KeyId = NotificatoinKeyPressed.KeyId.F0_SHORT_PRESS
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            key_id = NotificatoinKeyPressed.KeyId.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Keeps an unrecognized key number as a varint under tag 1 so it
                            // survives re-encoding, and key_id is left unchanged.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificatoinKeyPressed(
                        key_id = key_id,
                        unknownFields = unknownFields
                )
            }

            // Only unknownFields is stripped; key_id stays as it was.
            override fun redact(value: NotificatoinKeyPressed): NotificatoinKeyPressed = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Runs the block on a fresh Builder and then builds, so any field the block does not set
         * keeps its default.
         */
        inline fun build(block: Builder.() -> Unit): NotificatoinKeyPressed = Builder().apply(block).build()
    }
}
