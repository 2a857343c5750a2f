/*
 * Holds one proto3 boolean flag, is_mark, as an immutable Wire message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Decoding reads field 1 and keeps the raw bytes of
 * every other field in unknownFields. Encoding then writes those bytes back out after the flag.
 * The builder and copy both carry unknownFields along, while redact drops them. Under proto3
 * identity rules, false is never written, so an empty byte string decodes to is_mark = false.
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

class RemoteController(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isMark",
    schemaIndex = 0,
  )
  @JvmField
  val is_mark: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RemoteController, RemoteController.RemoteControllerBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): RemoteControllerBuilder {
    val builder = RemoteControllerBuilder()
    builder.isMark = is_mark
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RemoteController) return false
    if (unknownFields != other.unknownFields) return false
    return is_mark == other.is_mark
  }

  /**
   * The hash is cached in the inherited hashCode field, where 0 means not yet computed. A message
   * whose hash happens to come out as 0 is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + is_mark.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String = ArrayList<String>().apply {
    add("is_mark=$is_mark")
  }.joinToString(prefix = "RemoteController{", separator = ", ", postfix = "}")

  fun copy(is_mark: Boolean = this.is_mark, unknownFields: ByteString = this.unknownFields): RemoteController =
      RemoteController(is_mark, unknownFields)

  class RemoteControllerBuilder : Message.Builder<RemoteController, RemoteControllerBuilder>() {
    @JvmField
    var isMark: Boolean = false

    override fun build(): RemoteController = RemoteController(
      is_mark = isMark,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RemoteController> = object : ProtoAdapter<RemoteController>(
      FieldEncoding.LENGTH_DELIMITED, 
      RemoteController::class, 
      "type.googleapis.com/insta360.messages.RemoteController",
      Syntax.PROTO_3, 
      null, 
      "notifications/remote_controller.proto"
    ) {
      override fun encodedSize(value: RemoteController): Int {
        var size = value.unknownFields.size
        // A false flag costs nothing. A true flag adds a one-byte key plus a one-byte value: the
        // key is tag 1 shifted left by 3 with varint wire type 0, which gives 8. So
        // RemoteController(true) with no unknown fields sizes to 2.
        if (value.is_mark != false) size += BOOL.encodedSizeWithTag(1, value.is_mark)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RemoteController) {
        if (value.is_mark != false) BOOL.encodeWithTag(writer, 1, value.is_mark)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front: unknown fields first, then fields by descending tag.
      override fun encode(writer: ReverseProtoWriter, value: RemoteController) {
        writer.writeBytes(value.unknownFields)
        if (value.is_mark != false) BOOL.encodeWithTag(writer, 1, value.is_mark)
      }

      override fun decode(reader: ProtoReader): RemoteController {
        var is_mark: Boolean = false
        val unknownFields = reader.beginMessage().let { token ->
          while (true) {
            // nextTag returns -1 at the end of this message. Any tag other than 1 is skipped into
            // the unknown-field buffer, and endMessageAndGetUnknownFields hands that buffer back.
            when (val tag = reader.nextTag()) {
              -1 -> break
              1 -> is_mark = BOOL.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          reader.endMessageAndGetUnknownFields(token)
        }
        return RemoteController(
          is_mark = is_mark,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so the only thing stripped is the unknown fields.
      override fun redact(value: RemoteController): RemoteController = RemoteController(
        is_mark = value.is_mark,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
