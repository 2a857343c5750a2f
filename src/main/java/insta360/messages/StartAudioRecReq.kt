/*
 * Carries a single string vid under tag 1 and maps it to and from protobuf bytes with the Wire
 * library. Under proto3 rules an empty vid is the default and is never written, so decoding bytes
 * without tag 1 yields an empty string, not null. Unknown tags read during decode are kept and
 * written back after the known field. The builder, copy and redact each produce a new immutable
 * instance.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

class StartAudioRecReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val vid: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartAudioRecReq, StartAudioRecReq.StartAudioRecReqBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): StartAudioRecReqBuilder {
    val builder = StartAudioRecReqBuilder()
    builder.vid = vid
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartAudioRecReq) return false
    if (unknownFields != other.unknownFields) return false
    if (vid != other.vid) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The hash combines unknownFields.hashCode() times 37 with vid.hashCode(). It is cached in
      // the inherited field, and 0 means not yet computed.
      result = result * 37 + vid.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // vid is always printed, even when it is empty, and it passes through sanitize before the
    // parts are joined.
    result += """vid=${sanitize(vid)}"""
    return result.joinToString(prefix = "StartAudioRecReq{", separator = ", ", postfix = "}")
  }

  fun copy(vid: String = this.vid, unknownFields: ByteString = this.unknownFields): StartAudioRecReq =
    StartAudioRecReq(vid, unknownFields)

  class StartAudioRecReqBuilder : Message.Builder<StartAudioRecReq, StartAudioRecReqBuilder>() {
    @JvmField
    var vid: String = ""

    override fun build(): StartAudioRecReq {
      return StartAudioRecReq(
        vid = vid,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartAudioRecReq> = object : ProtoAdapter<StartAudioRecReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartAudioRecReq::class, 
      "type.googleapis.com/insta360.messages.StartAudioRecReq", 
      Syntax.PROTO_3, 
      null, 
      "audio_record.proto"
    ) {
      override fun encodedSize(value: StartAudioRecReq): Int {
        var size = value.unknownFields.size
        // Example: for vid = "abc" this adds 5 bytes, namely 1 key byte for tag 1, 1 length byte
        // holding 3, and 3 UTF-8 bytes. An empty vid adds nothing, which matches encode.
        if (value.vid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.vid)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StartAudioRecReq) {
        if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first, then the fields from the last tag down.
      override fun encode(writer: ReverseProtoWriter, value: StartAudioRecReq) {
        writer.writeBytes(value.unknownFields)
        if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
      }

      override fun decode(reader: ProtoReader): StartAudioRecReq {
        var vid: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites the earlier value, so the last occurrence wins.
            1 -> vid = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StartAudioRecReq(
          vid = vid,
          unknownFields = unknownFields
        )
      }

      // vid is kept as it is, and only the unknown fields are removed.
      override fun redact(value: StartAudioRecReq): StartAudioRecReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
