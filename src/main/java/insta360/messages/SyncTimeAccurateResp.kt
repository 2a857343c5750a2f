/*
 * Represents an empty proto3 response with no declared fields, together with its Wire adapter. Any
 * tags that arrive are kept verbatim as unknown fields. Encoding writes those bytes back
 * unchanged, and equality and hashing depend only on them.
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

class SyncTimeAccurateResp(
   unknownFields: ByteString = ByteString.EMPTY
) : Message<SyncTimeAccurateResp, SyncTimeAccurateResp.Builder>(ADAPTER, unknownFields) {
   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.addUnknownFields(this.unknownFields)
      return builder
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is SyncTimeAccurateResp) return false
      if (this.unknownFields != other.unknownFields) return false
      return true
   }

   /**
    * The hash is not cached here; it is taken directly from the unknown bytes.
    */
   override fun hashCode(): Int = this.unknownFields.hashCode()

   /**
    * The text is fixed and leaves out unknown fields, so two unequal responses can print the same.
    */
   override fun toString(): String = "SyncTimeAccurateResp{}"

   fun copy(unknownFields: ByteString = this.unknownFields): SyncTimeAccurateResp =
         SyncTimeAccurateResp(unknownFields)

   class Builder : Message.Builder<SyncTimeAccurateResp, Builder>() {
      override fun build(): SyncTimeAccurateResp = SyncTimeAccurateResp(buildUnknownFields())
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<SyncTimeAccurateResp> = object : ProtoAdapter<SyncTimeAccurateResp>(
         FieldEncoding.LENGTH_DELIMITED,
         SyncTimeAccurateResp::class,
         "type.googleapis.com/insta360.messages.SyncTimeAccurateResp",
         Syntax.PROTO_3,
         null,
         "commands/synctime_accurate.proto"
      ) {
         override fun encodedSize(`value`: SyncTimeAccurateResp): Int {
            // The size is just the retained bytes, so a response decoded from empty input encodes
            // to zero bytes.
            var result = value.unknownFields.size
            return result
         }

         override fun encode(writer: ProtoWriter, `value`: SyncTimeAccurateResp) {
            writer.writeBytes(value.unknownFields)
         }

         override fun encode(writer: ReverseProtoWriter, `value`: SyncTimeAccurateResp) {
            writer.writeBytes(value.unknownFields)
         }

         override fun decode(reader: ProtoReader): SyncTimeAccurateResp {
            // Every tag is sent to readUnknownField, so unexpected fields are kept rather than
            // rejected.
            val unknownFields = reader.forEachTag(reader::readUnknownField)
            return SyncTimeAccurateResp(
               unknownFields = unknownFields
            )
         }

         // Dropping the only content leaves an empty response.
         override fun redact(`value`: SyncTimeAccurateResp): SyncTimeAccurateResp = value.copy(
            unknownFields = ByteString.EMPTY
         )
      }

      private const val serialVersionUID: Long = 0L
   }
}
