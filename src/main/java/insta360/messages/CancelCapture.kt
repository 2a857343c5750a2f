/*
 * Defines the proto3 CancelCapture message, a single CaptureMode field, as an immutable Wire
 * Message with a mutable Builder and a companion ProtoAdapter that the Message constructor
 * receives. Sizing, encoding and decoding all run through that adapter, while newBuilder, copy and
 * Builder.build move the mode together with any retained unknown field bytes. A mode of
 * Capture_MODE_UNKNOWN is never written, and an absent field decodes back to it.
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

/**
 * cancel capture command.
 */
class CancelCapture(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.CaptureMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelCapture, CancelCapture.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelCapture) return false
    if (unknownFields != other.unknownFields) return false
    if (mode !=
        other.mode) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the base class field: the hash is seeded from the unknown bytes and mixed with the
    // mode by multiplying by 37, and a result of 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    return result.joinToString(", ", "CancelCapture{", "}")
  }

  fun copy(
    mode: CaptureMode = this.mode,
    unknownFields: ByteString = this.unknownFields
  ): CancelCapture = CancelCapture(mode, unknownFields)

  class Builder : Message.Builder<CancelCapture, Builder>() {
    @JvmField
    var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN

    override fun build(): CancelCapture = CancelCapture(mode, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelCapture> = object : ProtoAdapter<CancelCapture>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelCapture::class, 
      "type.googleapis.com/insta360.messages.CancelCapture", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_capture.proto"
    ) {
      override fun encodedSize(`value`: CancelCapture): Int {
        var size = value.unknownFields.size
        // With the default mode, the size is just the unknown bytes, because no mode field is
        // written; any other mode adds the tagged size that CaptureMode's adapter reports.
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) size +=
            CaptureMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: CancelCapture) {
        // Unknown bytes are written first because the reverse writer prepends, so they end up
        // after the mode field, the same order the forward encoder produces.
        writer.writeBytes(value.unknownFields)
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) 
            CaptureMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
      }

      override fun encode(writer: ProtoWriter, `value`: CancelCapture) {
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) 
            CaptureMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CancelCapture {
        var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN
        // Any tag other than 1 is read into the unknown bytes that forEachTag returns, so fields
        // this class lacks are kept for re-encoding.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              mode = CaptureMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // A number not in CaptureMode is stored as a varint unknown field under tag 1
              // instead of failing the decode. mode then stays Capture_MODE_UNKNOWN, unless an
              // earlier tag 1 already set it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelCapture(
          mode = mode,
          unknownFields = unknownFields
        )
      }

      // Redaction only clears the unknown bytes; the mode is kept.
      override fun redact(`value`: CancelCapture): CancelCapture = value.copy(
      unknownFields = ByteString.EMPTY
    )
    }

    private const val serialVersionUID: Long = 0L
  }
}
