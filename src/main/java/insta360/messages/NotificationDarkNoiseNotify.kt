/*
 * Holds one unsigned 32-bit number, is_hight_iso, under tag 1 and turns it into proto3 bytes and
 * back through the companion ADAPTER. A value of 0 is the proto3 default: it is never written and
 * reads back as 0 when the tag is absent. Unrecognized tags are kept in unknownFields and written
 * again on encode.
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

class NotificationDarkNoiseNotify(
        @JvmField
        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "isHightIso",
                schemaIndex = 0
        )
        val is_hight_iso: Int = 0,
        /**
         * 不解析的propbuf信息都存在这里
         */
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationDarkNoiseNotify, NotificationDarkNoiseNotify.Builder>(ADAPTER, unknownFields) {

     override fun newBuilder(): Builder {
        val builder = Builder()
        builder.isHightIso = is_hight_iso
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Equal only when the unknown-field bytes and is_hight_iso both match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationDarkNoiseNotify) return false
        if (unknownFields != other.unknownFields) return false
        return is_hight_iso == other.is_hight_iso
    }

    /**
     * Caches in the inherited hashCode field, where 0 means not yet computed; an Int's hashCode is
     * its own value, so the number adds to the running total directly.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + is_hight_iso.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "is_hight_iso=$is_hight_iso"
        return result.joinToString(prefix = "NotificationDarkNoiseNotify{", separator = ", ", postfix = "}")
    }

    /**
     * The parameter is named isHightIso while the field is is_hight_iso, following the Builder's
     * naming.
     */
    fun copy(
            isHightIso: Int = this.is_hight_iso,
            unknownFields: ByteString = this.unknownFields
    ): NotificationDarkNoiseNotify {
        return NotificationDarkNoiseNotify(isHightIso, unknownFields)
    }

    class Builder : Message.Builder<NotificationDarkNoiseNotify, Builder>() {
        @JvmField
        var isHightIso: Int = 0

        override fun build(): NotificationDarkNoiseNotify {
            return NotificationDarkNoiseNotify(isHightIso, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationDarkNoiseNotify> = object : ProtoAdapter<NotificationDarkNoiseNotify>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationDarkNoiseNotify::class,
                "type.googleapis.com/insta360.messages.NotificationDarkNoiseNotify",
                Syntax.PROTO_3,
                null,
                "notifications/darkeis_status.proto"
        ) {
            // Must match encode: zero adds nothing. Example: is_hight_iso = 1 adds a one-byte key
            // for tag 1 plus a one-byte varint, so 2 bytes, on top of the unknown-field bytes.
            override fun encodedSize(value: NotificationDarkNoiseNotify): Int {
                var size = value.unknownFields.size
                if (value.is_hight_iso != 0) size += UINT32.encodedSizeWithTag(1, value.is_hight_iso)
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificationDarkNoiseNotify) {
                if (value.is_hight_iso != 0) UINT32.encodeWithTag(writer, 1, value.is_hight_iso)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown fields go first because ReverseProtoWriter writes back to front, so tag 1
            // still comes first in the finished bytes.
            override fun encode(writer: ReverseProtoWriter, value: NotificationDarkNoiseNotify) {
                writer.writeBytes(value.unknownFields)
                if (value.is_hight_iso != 0) UINT32.encodeWithTag(writer, 1, value.is_hight_iso)
            }

            // Reads tags until nextTag returns -1; a repeated tag 1 keeps the last value, and
            // other tags go to the unknown fields.
            override fun decode(reader: ProtoReader): NotificationDarkNoiseNotify {
                var isHightIso = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // UINT32 reads the value into a signed Int, so numbers above Int.MAX_VALUE
                        // keep their 32-bit pattern and show as negative in Kotlin.
                        1 -> isHightIso = UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NotificationDarkNoiseNotify(isHightIso, unknownFields)
            }

            // Keeps is_hight_iso and drops only the unknown-field bytes.
            override fun redact(value: NotificationDarkNoiseNotify): NotificationDarkNoiseNotify {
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
