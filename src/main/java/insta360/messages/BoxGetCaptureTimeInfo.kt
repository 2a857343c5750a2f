/*
 * Holds two proto3 uint32 values, capture_time_start (tag 1) and capture_time_now (tag 2),
 * together with any unrecognised fields, as an immutable message. ADAPTER converts between
 * instances and protobuf bytes: decode builds an instance from a reader, and encodedSize and the
 * two encode methods write it back out. newBuilder, Builder.build and copy move the same three
 * values between instances and builders. Unknown fields are carried through every one of these
 * paths, so bytes with tags this class does not read survive a decode followed by a re-encode.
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

class BoxGetCaptureTimeInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureTimeStart",
    schemaIndex = 0
  )
  val capture_time_start: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureTimeNow",
    schemaIndex = 1
  )
  val capture_time_now: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BoxGetCaptureTimeInfo, BoxGetCaptureTimeInfo.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.capture_time_start = capture_time_start
    builder.capture_time_now = capture_time_now
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BoxGetCaptureTimeInfo) return false
    // Unknown fields count toward equality, so two messages with the same capture times but
    // different unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (capture_time_start != other.capture_time_start) return false
    if (capture_time_now != other.capture_time_now) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache field from Message in which 0 means not yet computed; a hash whose real
    // value is 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Example: an unknown-field hash h, start 5 and now 7 give (h*37 + 5)*37 + 7, with Int
      // overflow wrapping silently.
      result = result * 37 + capture_time_start.hashCode()
      result = result * 37 + capture_time_now.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "capture_time_start=$capture_time_start"
    result += "capture_time_now=$capture_time_now"
    return result.joinToString(prefix = "BoxGetCaptureTimeInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    capture_time_start: Int = this.capture_time_start,
    capture_time_now: Int = this.capture_time_now,
    unknownFields: ByteString = this.unknownFields
  ): BoxGetCaptureTimeInfo = BoxGetCaptureTimeInfo(capture_time_start, capture_time_now,
      unknownFields)

  class Builder : Message.Builder<BoxGetCaptureTimeInfo, Builder>() {
    var capture_time_start: Int = 0

    var capture_time_now: Int = 0

    override fun build(): BoxGetCaptureTimeInfo = BoxGetCaptureTimeInfo(
        capture_time_start,
        capture_time_now,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BoxGetCaptureTimeInfo> = object :
        ProtoAdapter<BoxGetCaptureTimeInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      BoxGetCaptureTimeInfo::class, 
      "type.googleapis.com/insta360.messages.BoxGetCaptureTimeInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_capture_time_info.proto"
    ) {
      // This must match encode byte for byte. A zero value adds nothing because OMIT_IDENTITY
      // fields equal to 0 are skipped, so a default message with no unknown fields measures 0
      // bytes.
      override fun encodedSize(value: BoxGetCaptureTimeInfo): Int {
        var size = value.unknownFields.size
        if (value.capture_time_start != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(1, value.capture_time_start)
        if (value.capture_time_now != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.capture_time_now)
        return size
      }

      // ReverseProtoWriter fills its buffer from the back. Writing the unknown fields first, then
      // tag 2, then tag 1 yields tag 1, tag 2, unknown fields in the output, which is the same
      // layout the ProtoWriter overload below produces.
      override fun encode(writer: ReverseProtoWriter, value: BoxGetCaptureTimeInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.capture_time_now != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.capture_time_now)
        if (value.capture_time_start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.capture_time_start)
      }

      override fun encode(writer: ProtoWriter, value: BoxGetCaptureTimeInfo) {
        if (value.capture_time_start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.capture_time_start)
        if (value.capture_time_now != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.capture_time_now)
        writer.writeBytes(value.unknownFields)
      }

      // The loop reads tags until nextTag returns -1 at the end of the message. A tag that appears
      // twice keeps its last value, and a field that never appears stays 0.
      override fun decode(reader: ProtoReader): BoxGetCaptureTimeInfo {
        var capture_time_start: Int = 0
        var capture_time_now: Int = 0
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // Values are held in a 32-bit Int, so a uint32 above 2147483647 reads back as a
            // negative Int with the same bits.
            1 -> capture_time_start = ProtoAdapter.UINT32.decode(reader)
            2 -> capture_time_now = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields takes the token from beginMessage and returns the bytes
        // collected by readUnknownField.
        return BoxGetCaptureTimeInfo(
          capture_time_start = capture_time_start,
          capture_time_now = capture_time_now,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction drops only the unknown fields; both capture times are kept as they are.
      override fun redact(value: BoxGetCaptureTimeInfo): BoxGetCaptureTimeInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
