/*
 * Represents a protobuf response that holds one optional nested CameraLiveInfo at tag 1, and
 * supplies the Wire adapter that sizes, encodes, decodes and redacts it. Decoding reads tags until
 * the reader reports the end of the message. Any tag other than 1 is kept as raw unknown bytes, so
 * re-encoding carries them through unchanged. Builder and copy each produce a new immutable
 * instance. equals, hashCode and toString consider only live_info and those unknown bytes.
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
 * live_info is null when tag 1 was absent, and the OMIT_IDENTITY label means a null value is never
 * written to the wire.
 */
class GetCameraLiveInfoResp(
  @WireField(
      tag = 1,
      adapter = "insta360.messages.CameraLiveInfo#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "liveInfo",
      schemaIndex = 0
  )
  @JvmField
  val live_info: CameraLiveInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCameraLiveInfoResp, GetCameraLiveInfoResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.liveInfo = live_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCameraLiveInfoResp) return false
    if (unknownFields != other.unknownFields) return false
    if (live_info != other.live_info) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited field. A computed result of 0 cannot be told apart
    // from "not yet computed", so such a message recomputes on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (live_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null live_info is left out entirely, which prints as "GetCameraLiveInfoResp{}".
    if (live_info != null) result += """live_info=$live_info"""
    return result.joinToString(prefix = "GetCameraLiveInfoResp{", separator = ", ", postfix = "}")
  }

  fun copy(live_info: CameraLiveInfo? = this.live_info, unknownFields: ByteString = this.unknownFields):
      GetCameraLiveInfoResp = GetCameraLiveInfoResp(live_info, unknownFields)

  class Builder : Message.Builder<GetCameraLiveInfoResp, Builder>() {
    @JvmField
    var liveInfo: CameraLiveInfo? = null

    override fun build(): GetCameraLiveInfoResp = GetCameraLiveInfoResp(
        liveInfo,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCameraLiveInfoResp> = object : ProtoAdapter<GetCameraLiveInfoResp>(
        FieldEncoding.LENGTH_DELIMITED,
        GetCameraLiveInfoResp::class, 
        "type.googleapis.com/insta360.messages.GetCameraLiveInfoResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/get_camera_live_info.proto"
    ) {
      override fun encodedSize(value: GetCameraLiveInfoResp): Int {
        var size = value.unknownFields.size
        if (value.live_info != null) {
          // For tag 1 this adds a one-byte key, a varint length and the body, so a 10-byte
          // CameraLiveInfo counts as 12 bytes.
          size += CameraLiveInfo.ADAPTER.encodedSizeWithTag(1, value.live_info)
        }
        return size
      }

      // The reverse writer emits back to front, so unknown fields go first.
      override fun encode(writer: ReverseProtoWriter, value: GetCameraLiveInfoResp) {
        writer.writeBytes(value.unknownFields)
        if (value.live_info != null) {
          CameraLiveInfo.ADAPTER.encodeWithTag(writer, 1, value.live_info)
        }
      }

      override fun encode(writer: ProtoWriter, value: GetCameraLiveInfoResp) {
        if (value.live_info != null) {
          CameraLiveInfo.ADAPTER.encodeWithTag(writer, 1, value.live_info)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCameraLiveInfoResp {
        var liveInfo: CameraLiveInfo? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, each decode replaces the previous value, so the
            // last occurrence wins.
            1 -> liveInfo = CameraLiveInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // This must follow the loop, because it closes the message opened by beginMessage and
        // returns the bytes gathered by readUnknownField.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetCameraLiveInfoResp(
            live_info = liveInfo,
            unknownFields = unknownFields
        )
      }

      // Redaction removes all unknown bytes and passes a present live_info through its own
      // adapter's redact, while a null value stays null.
      override fun redact(value: GetCameraLiveInfoResp): GetCameraLiveInfoResp = value.copy(
          live_info = value.live_info?.let(CameraLiveInfo.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
