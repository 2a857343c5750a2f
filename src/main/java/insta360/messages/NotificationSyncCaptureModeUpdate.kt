/*
 * Models a proto3 notification with no declared fields, so its only content is whatever raw bytes
 * arrive, kept as unknown fields. ADAPTER's sizing and both encode paths write just those bytes.
 * Decode stores every tag it reads as unknown, and redaction clears them.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class NotificationSyncCaptureModeUpdate(
    unknownFields: ByteString = ByteString.EMPTY
    ) : Message<NotificationSyncCaptureModeUpdate, NotificationSyncCaptureModeUpdate.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
      val builder = Builder()
      builder.addUnknownFields(unknownFields)
      return builder
    }

    fun copy(unknownFields: ByteString = this.unknownFields): NotificationSyncCaptureModeUpdate =
        NotificationSyncCaptureModeUpdate(unknownFields)

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is NotificationSyncCaptureModeUpdate) return false
      // Equality rests on the unknown bytes alone, so two instances without any are equal.
      if (unknownFields != other.unknownFields) return false
      return true
    }

    override fun hashCode(): Int {
      // Unlike the messages with fields, the hash is not cached; it is recomputed from the unknown
      // bytes on each call.
      return unknownFields.hashCode()
    }

    override fun toString(): String {
      // Unknown bytes are never shown, so every instance prints the same text.
      return "NotificationSyncCaptureModeUpdate{}"
    }

    companion object {
      private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER : ProtoAdapter<NotificationSyncCaptureModeUpdate> = object :
            ProtoAdapter<NotificationSyncCaptureModeUpdate>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationSyncCaptureModeUpdate::class, 
            "type.googleapis.com/insta360.messages.NotificationSyncCaptureModeUpdate", 
            Syntax.PROTO_3, 
            null, 
            "notifications/sync_capture_mode_update.proto"
        ) {
            // An instance with no unknown bytes encodes to zero bytes.
            override fun encodedSize(value: NotificationSyncCaptureModeUpdate) = value.unknownFields.size

            override fun encode(writer: ReverseProtoWriter, value: NotificationSyncCaptureModeUpdate) { 
                writer.writeBytes(value.unknownFields) 
            }

            override fun encode(writer: ProtoWriter, value: NotificationSyncCaptureModeUpdate) { 
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotificationSyncCaptureModeUpdate { 
                  val token = reader.beginMessage()

                  loop@ while (true) {
                      // No tag is recognised, so every field goes to readUnknownField until
                      // nextTag returns -1 at the end of the message.
                      when (val tag = reader.nextTag()) {
                          -1 -> break@loop
                          else -> reader.readUnknownField(tag)
                      }
                  }

                  val unknownFields = reader.endMessageAndGetUnknownFields(token)

                  return NotificationSyncCaptureModeUpdate (
                      unknownFields = unknownFields
                  )
            }

            // The result always has empty unknown fields, so it encodes to zero bytes.
            override fun redact(value: NotificationSyncCaptureModeUpdate): NotificationSyncCaptureModeUpdate = value.copy (
                unknownFields = ByteString.EMPTY
             )
        }
    }

    class Builder : Message.Builder<NotificationSyncCaptureModeUpdate, Builder>() {
      
      override fun build(): NotificationSyncCaptureModeUpdate {

        // The built message holds only the bytes added through addUnknownFields, such as those
        // newBuilder copied in.
        return NotificationSyncCaptureModeUpdate(buildUnknownFields())
      }
    }
}
