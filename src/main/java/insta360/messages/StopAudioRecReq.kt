/*
 * Request message that carries a string vid and an unsigned 64-bit last_pts, with an ADAPTER that
 * converts it to and from protobuf bytes. Fields left at their defaults (empty vid, zero last_pts)
 * are left out on encode, and decode puts the defaults back when they are absent, so a default
 * value and a missing field look the same. Builder, copy and newBuilder move the two values and
 * the kept unknown bytes between immutable instances.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * last_pts is held as a signed Long but encoded as uint64, so a wire value above Long.MAX_VALUE
 * reads back as a negative number.
 */
class StopAudioRecReq(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
  @JvmField
  val vid: String = "",
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "lastPts", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  val last_pts: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopAudioRecReq, StopAudioRecReq.Builder>(ADAPTER, unknownFields) {
  fun copy(
    vid: String = this.vid,
    last_pts: Long = this.last_pts,
    unknownFields: ByteString = this.unknownFields
  ): StopAudioRecReq = StopAudioRecReq(vid, last_pts, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopAudioRecReq) return false
    if (unknownFields != other.unknownFields) return false
    if (vid != other.vid) return false
    if (last_pts != other.last_pts) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 means not yet computed, so a hash that
   * works out to 0 is recomputed on every call. Each step multiplies by 37 before it adds the next
   * field, so the order of the fields changes the result.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + vid.hashCode()
      result = result * 37 + last_pts.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.vid = vid
    builder.last_pts = last_pts
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * vid passes through sanitize before it is printed, and the unknown bytes are left out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "vid=${sanitize(vid)}"
    result += "last_pts=$last_pts"
    return result.joinToString(prefix = "StopAudioRecReq{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<StopAudioRecReq, Builder>() {
    @JvmField
    var vid: String = ""

    @JvmField
    var last_pts: Long = 0L

    override fun build(): StopAudioRecReq = StopAudioRecReq(vid, last_pts, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopAudioRecReq> = object : ProtoAdapter<StopAudioRecReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopAudioRecReq::class, 
      "type.googleapis.com/insta360.messages.StopAudioRecReq", 
      Syntax.PROTO_3, 
      null, 
      "audio_record.proto"
    ) {
      // For example, vid "ab" and last_pts 300 give a 1-byte key, a 1-byte length and 2 bytes for
      // tag 1 (4 bytes), plus a 1-byte key and a 2-byte varint 300 for tag 2 (3 bytes). That makes
      // 7 bytes plus any unknown bytes. The encode methods must write exactly what this method
      // counts.
      override fun encodedSize(req: StopAudioRecReq): Int {
        var size = req.unknownFields.size
        if (req.vid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, req.vid)
        if (req.last_pts != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, req.last_pts)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, req: StopAudioRecReq) {
        // The reverse writer takes the fields in descending tag order.
        writer.writeBytes(req.unknownFields)
        if (req.last_pts != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, req.last_pts)
        if (req.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, req.vid)
      }

      // Fields go out in ascending tag order and the unknown bytes go last, which gives the same
      // output as the reverse writer.
      override fun encode(writer: ProtoWriter, req: StopAudioRecReq) {
        if (req.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, req.vid)
        if (req.last_pts != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, req.last_pts)
        writer.writeBytes(req.unknownFields)
      }

      // A repeated tag overwrites the earlier value, so the last occurrence wins. Any other tag is
      // kept as unknown bytes.
      override fun decode(reader: ProtoReader): StopAudioRecReq {
        var vid: String = ""
        var last_pts: Long = 0L
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> vid = ProtoAdapter.STRING.decode(reader)
            2 -> last_pts = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StopAudioRecReq(
          vid = vid,
          last_pts = last_pts,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the unknown bytes are cleared; vid and last_pts come through redaction unchanged.
      override fun redact(`value`: StopAudioRecReq): StopAudioRecReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmStatic
    private val serialVersionUID: Long = 0
  }
}
