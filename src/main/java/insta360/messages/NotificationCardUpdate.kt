/*
 * Holds three enum values, state, location and notification_type, under tags 1 to 3 and turns them
 * into proto3 bytes and back through the companion ADAPTER. Each field has a default constant, and
 * the encoders skip a field whose value equals that constant, so an all-default message encodes as
 * just its unknown-field bytes. Decoding starts from the same defaults, so an absent tag gives
 * back the default. An enum number the local enum does not know is not lost: it is stored as an
 * unknown varint under its own tag and written back on re-encode.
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

class NotificationCardUpdate(
        @JvmField
        @WireField(
                tag = 1,
                adapter = "insta360.messages.CardState#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        val state: CardState = CardState.STOR_CS_PASS,

        @JvmField
        @WireField(
                tag = 2,
                adapter = "insta360.messages.CardLocation#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        val location: CardLocation = CardLocation.STOR_CL_CAMERA,

        @JvmField
        @WireField(
                tag = 3,
                adapter = "insta360.messages.CardNotificationType#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "notificationType",
                schemaIndex = 2
        )
        val notification_type: CardNotificationType = CardNotificationType.CARD_NOTIFICATION_UNKNOW,
        /**
         * 不解析的propbuf信息都存在这里
         */
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationCardUpdate, NotificationCardUpdate.Builder>(ADAPTER, unknownFields) {

     /**
      * Note the name change: the message field notification_type maps to the Builder field
      * notificationType, and copy's parameter is named the same way.
      */
     override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.location = location
        builder.notificationType = notification_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Compares unknown-field bytes first, then the three enums; all four must match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationCardUpdate) return false
        if (unknownFields != other.unknownFields) return false
        if (state != other.state) return false
        if (location != other.location) return false
        return notification_type == other.notification_type
    }

    /**
     * Caches in the inherited hashCode field; 0 means not yet computed. Each step multiplies by 37
     * before adding the next field's hash, so swapping two values gives a different hash in most
     * cases.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            result = result * 37 + location.hashCode()
            result = result * 37 + notification_type.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints all three fields even when they hold defaults; unknown fields are never shown.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "state=$state"
        result += "location=$location"
        result += "notification_type=$notification_type"
        return result.joinToString(prefix = "NotificationCardUpdate{", separator = ", ", postfix = "}")
    }

    fun copy(
            state: CardState = this.state,
            location: CardLocation = this.location,
            notificationType: CardNotificationType = this.notification_type,
            unknownFields: ByteString = this.unknownFields
    ): NotificationCardUpdate {
        return NotificationCardUpdate(state, location, notificationType, unknownFields)
    }

    /**
     * The Builder's defaults are the same three constants as the constructor's, so
     * Builder().build() equals NotificationCardUpdate().
     */
    class Builder : Message.Builder<NotificationCardUpdate, Builder>() {
        @JvmField
        var state: CardState = CardState.STOR_CS_PASS

        @JvmField
        var location: CardLocation = CardLocation.STOR_CL_CAMERA

        @JvmField
        var notificationType: CardNotificationType = CardNotificationType.CARD_NOTIFICATION_UNKNOW

        override fun build(): NotificationCardUpdate {
            return NotificationCardUpdate(state, location, notificationType, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationCardUpdate> = object : ProtoAdapter<NotificationCardUpdate>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationCardUpdate::class,
                "type.googleapis.com/insta360.messages.NotificationCardUpdate",
                Syntax.PROTO_3,
                null,
                "notifications/storage_update.proto"
        ) {
            // Mirrors encode field by field: a default constant adds no bytes, any other value
            // adds its tag key plus the varint of its enum number, and the unknown-field bytes are
            // always counted.
            override fun encodedSize(value: NotificationCardUpdate): Int {
                var size = value.unknownFields.size
                if (value.state != CardState.STOR_CS_PASS) {
                    size += CardState.ADAPTER.encodedSizeWithTag(1, value.state)
                }
                if (value.location != CardLocation.STOR_CL_CAMERA) {
                    size += CardLocation.ADAPTER.encodedSizeWithTag(2, value.location)
                }
                if (value.notification_type != CardNotificationType.CARD_NOTIFICATION_UNKNOW) {
                    size += CardNotificationType.ADAPTER.encodedSizeWithTag(3, value.notification_type)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificationCardUpdate) {
                if (value.state != CardState.STOR_CS_PASS) {
                    CardState.ADAPTER.encodeWithTag(writer, 1, value.state)
                }
                if (value.location != CardLocation.STOR_CL_CAMERA) {
                    CardLocation.ADAPTER.encodeWithTag(writer, 2, value.location)
                }
                if (value.notification_type != CardNotificationType.CARD_NOTIFICATION_UNKNOW) {
                    CardNotificationType.ADAPTER.encodeWithTag(writer, 3, value.notification_type)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Fields go in reverse, tag 3 then 2 then 1, after the unknown fields, because
            // ReverseProtoWriter builds the output back to front; the result matches the forward
            // encode byte for byte.
            override fun encode(writer: ReverseProtoWriter, value: NotificationCardUpdate) {
                writer.writeBytes(value.unknownFields)
                if (value.notification_type != CardNotificationType.CARD_NOTIFICATION_UNKNOW) {
                    CardNotificationType.ADAPTER.encodeWithTag(writer, 3, value.notification_type)
                }
                if (value.location != CardLocation.STOR_CL_CAMERA) {
                    CardLocation.ADAPTER.encodeWithTag(writer, 2, value.location)
                }
                if (value.state != CardState.STOR_CS_PASS) {
                    CardState.ADAPTER.encodeWithTag(writer, 1, value.state)
                }
            }

            // Locals start at the defaults so that tags missing from the input leave the default
            // in place, matching the encoders that skipped them.
            override fun decode(reader: ProtoReader): NotificationCardUpdate {
                var state = CardState.STOR_CS_PASS
                var location = CardLocation.STOR_CL_CAMERA
                var notificationType = CardNotificationType.CARD_NOTIFICATION_UNKNOW
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If the number is not a known CardState constant, the adapter throws
                        // EnumConstantNotFoundException; the catch records the raw number as an
                        // unknown varint under tag 1, and state keeps its earlier value. Example:
                        // with no other tag 1 present, state stays STOR_CS_PASS and the raw number
                        // is written back from unknownFields on re-encode.
                        1 -> try {
                            state = CardState.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            location = CardLocation.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            notificationType = CardNotificationType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the message and collects the skipped tags and the unmatched enum numbers
                // added above into one ByteString.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NotificationCardUpdate(state, location, notificationType, unknownFields)
            }

            // Only the unknown fields are cleared; the three enum values are kept as they are.
            override fun redact(value: NotificationCardUpdate): NotificationCardUpdate {
                return value.copy(
                        unknownFields = ByteString.EMPTY
                )
            }
        }

        /**
         * Message is Java-serializable; a fixed value keeps this class's stream version unchanged.
         */
        private const val serialVersionUID = 0L
    }
}
