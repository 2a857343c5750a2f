/*
 * Response message that holds a single AudioStatusCode under tag 2, with an ADAPTER for protobuf
 * encoding. AUDIO_STATUS_START_OK acts as the default: it is left out on encode, and decode
 * returns it when the tag is missing. A status number that the enum cannot map is stored among the
 * unknown fields instead of being rejected. Such a number is written back on re-encode, while
 * status keeps its default.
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

class StopAudioRecResp(
  @field:WireField(adapter = "insta360.messages.AudioStatusCode#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 2)
  @JvmField
  val status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopAudioRecResp, StopAudioRecResp.Builder>(ADAPTER, unknownFields) {
  /**
   * The parameter named code sets status, so a caller using named arguments has to write code =,
   * not status =.
   */
  fun copy(code: AudioStatusCode = this.status, unknownFields: ByteString = this.unknownFields):
      StopAudioRecResp = StopAudioRecResp(code, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopAudioRecResp) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  /**
   * The hash is cached in the base class field. A hash that works out to 0 looks like not computed
   * yet and is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "status=$status"
    return result.joinToString(prefix = "StopAudioRecResp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<StopAudioRecResp, Builder>() {
    @JvmField
    var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK

    override fun build(): StopAudioRecResp = StopAudioRecResp(status, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopAudioRecResp> = object : ProtoAdapter<StopAudioRecResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopAudioRecResp::class, 
      "type.googleapis.com/insta360.messages.StopAudioRecResp", 
      Syntax.PROTO_3, 
      null, 
      "audio_record.proto"
    ) {
      // Nothing is added for the default status, so a default instance with no unknown bytes
      // encodes to zero bytes.
      override fun encodedSize(resp: StopAudioRecResp): Int {
        var size = resp.unknownFields.size
        if (resp.status != AudioStatusCode.AUDIO_STATUS_START_OK) size += AudioStatusCode.ADAPTER.encodedSizeWithTag(2, resp.status)
        return size
      }

      // The reverse writer fills its buffer from the end. Writing the unknown bytes first
      // therefore puts them after the status in the output, the same layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, resp: StopAudioRecResp) {
        writer.writeBytes(resp.unknownFields)
        if (resp.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 2, resp.status)
      }

      override fun encode(writer: ProtoWriter, resp: StopAudioRecResp) {
        if (resp.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 2, resp.status)
        writer.writeBytes(resp.unknownFields)
      }

      override fun decode(reader: ProtoReader): StopAudioRecResp {
        var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // When the number has no enum constant, status keeps its earlier value, which is the
            // default or an earlier decoded tag 2. The raw number is kept as a varint under tag 2.
            2 -> try {
              status = AudioStatusCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StopAudioRecResp(
          status = status,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction keeps status and clears only the unknown bytes, and with them any unmapped
      // status number stored there.
      override fun redact(`value`: StopAudioRecResp): StopAudioRecResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmStatic
    private val serialVersionUID: Long = 0
  }
}
