/*
 * Wraps one AutoFocusMode value as a proto3 message, with the companion ADAPTER doing size
 * calculation, encoding, decoding and redaction. AUTO_FOCUS_MODE_UNKNOWN is the identity value: it
 * is omitted when writing and assumed when tag 1 is missing. Tags other than 1, and mode numbers
 * that AutoFocusMode does not define, are held as unknown-field bytes and written back after the
 * mode on encode. newBuilder copies both the mode and those bytes into a Builder, so a message can
 * be edited and rebuilt without losing them.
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

class NotificationAutoFocusMode(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.AutoFocusMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val mode: AutoFocusMode = AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationAutoFocusMode, NotificationAutoFocusMode.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    // Without this line, building from the builder would silently discard any unrecognised tags
    // that were read earlier.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationAutoFocusMode) return false
    // Unknown fields are compared as well, so equal modes alone do not make two messages equal.
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The combined hash is cached in the inherited hashCode field after the first call. A value
      // of 0 counts as not cached.
      result = result * 37 + mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The mode is always printed, including AUTO_FOCUS_MODE_UNKNOWN.
    result += """mode=$mode"""
    return result.joinToString(prefix = "NotificationAutoFocusMode{", separator = ", ", postfix =
        "}")
  }

  fun copy(mode: AutoFocusMode = this.mode, unknownFields: ByteString = this.unknownFields):
      NotificationAutoFocusMode = NotificationAutoFocusMode(mode, unknownFields)

  class Builder : Message.Builder<NotificationAutoFocusMode, Builder>() {
    @JvmField
    var mode: AutoFocusMode = AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN

    override fun build(): NotificationAutoFocusMode = NotificationAutoFocusMode(
      mode = mode,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NotificationAutoFocusMode> = object :
        ProtoAdapter<NotificationAutoFocusMode>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationAutoFocusMode::class, 
      "type.googleapis.com/insta360.messages.NotificationAutoFocusMode", 
      Syntax.PROTO_3, 
      null, 
      "notifications/auto_focus_mode.proto"
    ) {
      override fun encodedSize(value: NotificationAutoFocusMode): Int {
        var size = value.unknownFields.size
        // Skipping the default here must mirror encode, or the reported size would not match the
        // written bytes. A non-default mode adds a key byte plus the varint of its number.
        if (value.mode != AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN) size +=
            AutoFocusMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationAutoFocusMode) {
        if (value.mode != AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN)
            AutoFocusMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: NotificationAutoFocusMode) {
        // With the reverse writer, output is assembled from the end, so unknown fields written
        // first finish after field 1.
        writer.writeBytes(value.unknownFields)
        if (value.mode != AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN)
            AutoFocusMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
      }

      override fun decode(reader: ProtoReader): NotificationAutoFocusMode {
        var mode: AutoFocusMode = AutoFocusMode.AUTO_FOCUS_MODE_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // If decoding hits an undefined mode number, mode keeps AUTO_FOCUS_MODE_UNKNOWN and
              // the raw number is kept as a tag-1 varint unknown field instead of being dropped.
              mode = AutoFocusMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationAutoFocusMode(mode = mode, unknownFields = unknownFields)
      }

      // Redaction clears only the unknown fields and leaves mode untouched.
      override fun redact(value: NotificationAutoFocusMode): NotificationAutoFocusMode = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
