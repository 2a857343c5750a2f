/*
 * Wraps one proto3 uint32 value as an immutable Wire message and converts it to and from protobuf
 * bytes through the companion ADAPTER. The value is held in a Kotlin Int, so wire values above
 * Int.MAX_VALUE read back as negative numbers, and a value of zero is never written. Builder and
 * copy give two ways to produce a changed instance. Unknown tags are kept on decode and written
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

class ChildModePrompt(
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "keyPrompt",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
   )
   @JvmField
   val key_prompt: Int = 0,
   unknownFields: ByteString = ByteString.EMPTY
) : Message<ChildModePrompt, ChildModePrompt.Builder>(ChildModePrompt.ADAPTER, unknownFields) {
   fun copy(key_prompt: Int = this.key_prompt, unknownFields: ByteString = this.unknownFields): ChildModePrompt {
      return ChildModePrompt(key_prompt, unknownFields)
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      } else if (other !is ChildModePrompt) {
         return false
      } else {
         if (unknownFields != other.unknownFields) {
            return false
         }
         if (key_prompt != other.key_prompt) {
            return false
         } else {
            return true
         }
      }
   }

   override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
         // The unknown-field hash is scaled by 37 and the raw Int is added as its own hash; the
         // result is cached in the inherited hashCode field, where 0 means not yet computed.
         result = unknownFields.hashCode() * 37 + key_prompt
         hashCode = result
      }
      return result
   }

   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.keyPrompt = key_prompt
      builder.addUnknownFields(unknownFields)
      return builder
   }

   override fun toString(): String {
      val result = ArrayList<String>()
      result.add("key_prompt=$key_prompt")
      return result.joinToString(", ", "ChildModePrompt{", "}")
   }

   class Builder : Message.Builder<ChildModePrompt, Builder>() {
      @JvmField
      var keyPrompt: Int = 0
      override fun build(): ChildModePrompt {
         return ChildModePrompt(keyPrompt, buildUnknownFields())
      }
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ChildModePrompt> = object : ProtoAdapter<ChildModePrompt>(
         FieldEncoding.LENGTH_DELIMITED,
         ChildModePrompt::class,
         "type.googleapis.com/insta360.messages.ChildModePrompt",
         Syntax.PROTO_3,
         null,
         "notifications/child_mode_prompt.proto"
      ) {
         override  fun decode(reader: ProtoReader): ChildModePrompt {
            val token = reader.beginMessage()
            var keyPrompt = 0
            while (true) {
               val field = reader.nextTag()
               when (field) {
                  -1 -> return ChildModePrompt(keyPrompt, reader.endMessageAndGetUnknownFields(token))
                  1 -> keyPrompt = UINT32.decode(reader)
                  else -> reader.readUnknownField(field)
               }
            }
         }

         override  fun encode(writer: ProtoWriter, value: ChildModePrompt) {
            // Zero is the proto3 default and is skipped, while negative Ints pass this check and
            // are written. For 300 the field takes one key byte and a two-byte varint, 3 bytes in
            // all.
            if (value.key_prompt != 0) {
               UINT32.encodeWithTag(writer, 1, value.key_prompt)
            }
            writer.writeBytes(value.unknownFields)
         }

         override  fun encode(writer: ReverseProtoWriter, value: ChildModePrompt) {
            writer.writeBytes(value.unknownFields)
            if (value.key_prompt != 0) {
               UINT32.encodeWithTag(writer, 1, value.key_prompt)
            }
         }

         override  fun encodedSize(value: ChildModePrompt): Int {
            var size = value.unknownFields.size
            if (value.key_prompt != 0) {
               size += UINT32.encodedSizeWithTag(1, value.key_prompt)
            }
            return size
         }

         override  fun redact(value: ChildModePrompt): ChildModePrompt {
            // Only the unknown fields are dropped; key_prompt is kept.
            return value.copy(unknownFields = ByteString.EMPTY)
         }
      }
      private const val serialVersionUID = 0L
   }
}
