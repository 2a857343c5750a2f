/*
 * Carries four proto3 booleans as an immutable Wire message and converts them to and from protobuf
 * bytes through the companion ADAPTER. Decoding starts every flag at false and sets only the tags
 * present, so a missing field and an explicit false read the same; encoding writes only the flags
 * that are true. Builder fields and copy parameters use camelCase while the message properties use
 * snake_case, and newBuilder and build map between them one to one. Unrecognised tags are kept as
 * unknown fields and written back after the known ones.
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

class ChildModeInfo(
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
   )
   @JvmField
   val enable: Boolean = false,
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      jsonName = "closeSound",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
   )
   @JvmField
   val close_sound: Boolean = false,
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      jsonName = "closeLed",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      tag = 3
   )
   @JvmField
   val close_led: Boolean = false,
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      jsonName = "closeButton",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 3,
      tag = 4
   )
   @JvmField
   val close_button: Boolean = false,
   unknownFields: ByteString = ByteString.EMPTY
) : Message<ChildModeInfo, ChildModeInfo.Builder>(ChildModeInfo.ADAPTER, unknownFields) {
   /**
    * Parameters are camelCase but map by position to the snake_case properties, so callers passing
    * them by name must use forms such as closeSound.
    */
   fun copy(
      enable: Boolean = this.enable,
      closeSound: Boolean = this.close_sound,
      closeLed: Boolean = this.close_led,
      closeButton: Boolean = this.close_button,
      unknownFields: ByteString = this.unknownFields
   ): ChildModeInfo {
      return ChildModeInfo(enable, closeSound, closeLed, closeButton, unknownFields)
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      } else if (other !is ChildModeInfo) {
         return false
      } else {
         // Unknown fields are checked before the four flags, and any difference in them makes the
         // messages unequal.
         if (unknownFields != other.unknownFields) {
            return false
         }
         if (enable != other.enable) {
            return false
         } else if (close_sound != other.close_sound) {
            return false
         } else if (close_led != other.close_led) {
            return false
         } else if (close_button != other.close_button) {
            return false
         } else {
            return true
         }
      }
   }

   override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
         // Each step multiplies by 37 and adds the next field's hash; Boolean hashes are 1231 for
         // true and 1237 for false, so every flag affects the result. The value is cached in the
         // inherited hashCode field, where 0 means not yet computed.
         result =
            (((unknownFields.hashCode() * 37 + enable.hashCode()) * 37 + close_sound.hashCode()) * 37 + close_led.hashCode()) * 37 + close_button.hashCode()
         hashCode = result
      }
      return result
   }

   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.enable = enable
      builder.closeSound = close_sound
      builder.closeLed = close_led
      builder.closeButton = close_button
      builder.addUnknownFields(unknownFields)
      return builder
   }

   override fun toString(): String {
      val result = ArrayList<String>()
      result.add("enable=$enable")
      result.add("close_sound=$close_sound")
      result.add("close_led=$close_led")
      result.add("close_button=$close_button")
      return result.joinToString(", ", "ChildModeInfo{", "}")
   }

   class Builder : Message.Builder<ChildModeInfo, Builder>() {
      @JvmField
      var enable: Boolean = false
      @JvmField
      var closeSound: Boolean = false
      @JvmField
      var closeLed: Boolean = false
      @JvmField
      var closeButton: Boolean = false
      override fun build(): ChildModeInfo {
         return ChildModeInfo(enable, closeSound, closeLed, closeButton, buildUnknownFields())
      }
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ChildModeInfo> = object : ProtoAdapter<ChildModeInfo>(
         FieldEncoding.LENGTH_DELIMITED,
         ChildModeInfo::class,
         "type.googleapis.com/insta360.messages.ChildModeInfo",
         Syntax.PROTO_3,
         null,
         "child_mode_info.proto"
      ) {
         override fun decode(reader: ProtoReader): ChildModeInfo {
            val token = reader.beginMessage()
            var enable = false
            var closeSound = false
            var closeLed = false
            var closeButton = false
            while (true) {
               val field = reader.nextTag()
               // Branch order matters: tags 1 to 3 are matched first, then any tag other than 4 is
               // kept as unknown, which leaves else to handle tag 4 only. A repeated tag
               // overwrites the earlier value.
               when {
                  field == -1 -> return ChildModeInfo(enable, closeSound, closeLed, closeButton, reader.endMessageAndGetUnknownFields(token))
                  field == 1 -> enable = BOOL.decode(reader)
                  field == 2 -> closeSound = BOOL.decode(reader)
                  field == 3 -> closeLed = BOOL.decode(reader)
                  field != 4 -> reader.readUnknownField(field)
                  else -> closeButton = BOOL.decode(reader)
               }
            }
         }

         override fun encode(writer: ProtoWriter, value: ChildModeInfo) {
            // False is the proto3 default and is omitted. Each true flag costs two bytes, one key
            // and one varint, so all four true encode to 8 bytes plus any unknown fields.
            if (value.enable) {
               BOOL.encodeWithTag(writer, 1, value.enable)
            }
            if (value.close_sound) {
               BOOL.encodeWithTag(writer, 2, value.close_sound)
            }
            if (value.close_led) {
               BOOL.encodeWithTag(writer, 3, value.close_led)
            }
            if (value.close_button) {
               BOOL.encodeWithTag(writer, 4, value.close_button)
            }
            writer.writeBytes(value.unknownFields)
         }

         // The reverse writer takes fields last to first.
         override fun encode(writer: ReverseProtoWriter, value: ChildModeInfo) {
            // Written first so that, once the reverse writer prepends the rest, the unknown bytes
            // land after field 4, as in the forward encode.
            writer.writeBytes(value.unknownFields)
            if (value.close_button) {
               BOOL.encodeWithTag(writer, 4, value.close_button)
            }
            if (value.close_led) {
               BOOL.encodeWithTag(writer, 3, value.close_led)
            }
            if (value.close_sound) {
               BOOL.encodeWithTag(writer, 2, value.close_sound)
            }
            if (value.enable) {
               BOOL.encodeWithTag(writer, 1, value.enable)
            }
         }

         override fun encodedSize(value: ChildModeInfo): Int {
            // This must follow the same skip rules as both encode methods, or the length written
            // for this message when it is nested in another would not match its bytes.
            var size = value.unknownFields.size
            if (value.enable) {
               size += BOOL.encodedSizeWithTag(1, value.enable)
            }
            if (value.close_sound) {
               size += BOOL.encodedSizeWithTag(2, value.close_sound)
            }
            if (value.close_led) {
               size += BOOL.encodedSizeWithTag(3, value.close_led)
            }
            if (value.close_button) {
               size += BOOL.encodedSizeWithTag(4, value.close_button)
            }
            return size
         }

         override fun redact(value: ChildModeInfo): ChildModeInfo {
            // Only the unknown fields are cleared; the four flags are kept.
            return value.copy(unknownFields = ByteString.EMPTY)
         }
      }
      private const val serialVersionUID = 0L
   }
}
