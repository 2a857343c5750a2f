/*
 * Holds five unsigned per-frame counters from the video sender as an immutable proto3 message and
 * converts it to and from protobuf bytes through ADAPTER. Instances come from the constructor,
 * copy, Builder.build or ADAPTER.decode. newBuilder and copy carry every field plus the
 * unknown-field bytes across. ADAPTER's encodedSize and both encode paths skip any field equal to
 * zero, so a message with all zeros and no unknown fields encodes to zero bytes, and decode turns
 * absent tags back into 0. Tags the decoder does not recognise are kept in unknownFields and
 * written back out after the known fields.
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
 * Each value is a proto3 uint32 or uint64 held in a signed Kotlin Int or Long, so a wire value
 * above Int.MAX_VALUE, for example 3000000000, reads back as a negative Int. OMIT_IDENTITY means a
 * field holding 0 is never written.
 */
class WtVideoSenderFrameInfo(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "frameSofMs",
    schemaIndex = 0,
  )
  @JvmField
  val frame_sof_ms: Long = 0L,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "camsysCostMs",
    schemaIndex = 1,
  )
  @JvmField
  val camsys_cost_ms: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "videoEncoderCostMs",
    schemaIndex = 2,
  )
  @JvmField
  val video_encoder_cost_ms: Int = 0,
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "senderTotalCostMs",
    schemaIndex = 3,
  )
  @JvmField
  val sender_total_cost_ms: Int = 0,
  @WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "sendPacketRtpTimestamp",
    schemaIndex = 4,
  )
  @JvmField
  val send_packet_rtp_timestamp: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WtVideoSenderFrameInfo, WtVideoSenderFrameInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown-field bytes into a fresh Builder, so building it unchanged
   * yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.frame_sof_ms = frame_sof_ms
    builder.camsys_cost_ms = camsys_cost_ms
    builder.video_encoder_cost_ms = video_encoder_cost_ms
    builder.sender_total_cost_ms = sender_total_cost_ms
    builder.send_packet_rtp_timestamp = send_packet_rtp_timestamp
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown-field bytes take part in equality, so two messages with the same five values but
   * different preserved unknown tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtVideoSenderFrameInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (frame_sof_ms != other.frame_sof_ms) return false
    if (camsys_cost_ms != other.camsys_cost_ms) return false
    if (video_encoder_cost_ms != other.video_encoder_cost_ms) return false
    if (sender_total_cost_ms != other.sender_total_cost_ms) return false
    if (send_packet_rtp_timestamp != other.send_packet_rtp_timestamp) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
   * message whose hash really comes out as 0 is recomputed on every call. Each step multiplies the
   * running total by 37 and adds the next field's hash, in declaration order.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + frame_sof_ms.hashCode()
      result = result * 37 + camsys_cost_ms.hashCode()
      result = result * 37 + video_encoder_cost_ms.hashCode()
      result = result * 37 + sender_total_cost_ms.hashCode()
      result = result * 37 + send_packet_rtp_timestamp.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Prints every field, zeros included, and leaves unknown fields out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "frame_sof_ms=$frame_sof_ms"
    result += "camsys_cost_ms=$camsys_cost_ms"
    result += "video_encoder_cost_ms=$video_encoder_cost_ms"
    result += "sender_total_cost_ms=$sender_total_cost_ms"
    result += "send_packet_rtp_timestamp=$send_packet_rtp_timestamp"
    return result.joinToString(prefix = "WtVideoSenderFrameInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    frame_sof_ms: Long = this.frame_sof_ms,
    camsys_cost_ms: Int = this.camsys_cost_ms,
    video_encoder_cost_ms: Int = this.video_encoder_cost_ms,
    sender_total_cost_ms: Int = this.sender_total_cost_ms,
    send_packet_rtp_timestamp: Int = this.send_packet_rtp_timestamp,
    unknownFields: ByteString = this.unknownFields,
  ): WtVideoSenderFrameInfo = WtVideoSenderFrameInfo(frame_sof_ms, camsys_cost_ms,
      video_encoder_cost_ms, sender_total_cost_ms, send_packet_rtp_timestamp, unknownFields)

  /**
   * Mutable form used by newBuilder; its fields start at 0, the same defaults decode uses for
   * absent tags.
   */
  class Builder : Message.Builder<WtVideoSenderFrameInfo, Builder>() {
    @JvmField
    var frame_sof_ms: Long = 0L

    @JvmField
    var camsys_cost_ms: Int = 0

    @JvmField
    var video_encoder_cost_ms: Int = 0

    @JvmField
    var sender_total_cost_ms: Int = 0

    @JvmField
    var send_packet_rtp_timestamp: Int = 0

    // buildUnknownFields gathers whatever was passed to addUnknownFields into the new message.
    override fun build(): WtVideoSenderFrameInfo = WtVideoSenderFrameInfo(
      frame_sof_ms = frame_sof_ms,
      camsys_cost_ms = camsys_cost_ms,
      video_encoder_cost_ms = video_encoder_cost_ms,
      sender_total_cost_ms = sender_total_cost_ms,
      send_packet_rtp_timestamp = send_packet_rtp_timestamp,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Single shared adapter handed to the Message constructor; it carries the proto3 type URL and
     * the source file name, and its encodedSize, encode and decode must agree on which fields are
     * skipped.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<WtVideoSenderFrameInfo> = object :
        ProtoAdapter<WtVideoSenderFrameInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtVideoSenderFrameInfo::class, 
      "type.googleapis.com/insta360.messages.WtVideoSenderFrameInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Must count exactly the bytes the encode methods write: each non-zero field adds its tag
      // plus a varint. For example, camsys_cost_ms = 300 adds 1 tag byte and 2 varint bytes, 3 in
      // all, and frame_sof_ms = 1000 also adds 3.
      override fun encodedSize(value: WtVideoSenderFrameInfo): Int {
        var size = value.unknownFields.size
        if (value.frame_sof_ms != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.frame_sof_ms)
        if (value.camsys_cost_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.camsys_cost_ms)
        if (value.video_encoder_cost_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.video_encoder_cost_ms)
        if (value.sender_total_cost_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.sender_total_cost_ms)
        if (value.send_packet_rtp_timestamp != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(5, value.send_packet_rtp_timestamp)
        return size
      }

      // Forward writer: fields go out in tag order 1 to 5, each only when non-zero, followed by
      // the preserved unknown bytes.
      override fun encode(writer: ProtoWriter, value: WtVideoSenderFrameInfo) {
        if (value.frame_sof_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.frame_sof_ms)
        if (value.camsys_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.camsys_cost_ms)
        if (value.video_encoder_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.video_encoder_cost_ms)
        if (value.sender_total_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.sender_total_cost_ms)
        if (value.send_packet_rtp_timestamp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.send_packet_rtp_timestamp)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so the steps run in the opposite order, unknown bytes first
      // and tag 1 last, which gives the same final byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: WtVideoSenderFrameInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.send_packet_rtp_timestamp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.send_packet_rtp_timestamp)
        if (value.sender_total_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.sender_total_cost_ms)
        if (value.video_encoder_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.video_encoder_cost_ms)
        if (value.camsys_cost_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.camsys_cost_ms)
        if (value.frame_sof_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.frame_sof_ms)
      }

      // Every field starts at 0, so a tag missing from the input keeps its default. If a tag
      // appears twice, the later value replaces the earlier one.
      override fun decode(reader: ProtoReader): WtVideoSenderFrameInfo {
        var frame_sof_ms: Long = 0L
        var camsys_cost_ms: Int = 0
        var video_encoder_cost_ms: Int = 0
        var sender_total_cost_ms: Int = 0
        var send_packet_rtp_timestamp: Int = 0
        // forEachTag reads to the end of this message and returns the bytes of every tag passed to
        // readUnknownField, meaning any tag other than 1 to 5; those bytes become unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> frame_sof_ms = ProtoAdapter.UINT64.decode(reader)
            2 -> camsys_cost_ms = ProtoAdapter.UINT32.decode(reader)
            3 -> video_encoder_cost_ms = ProtoAdapter.UINT32.decode(reader)
            4 -> sender_total_cost_ms = ProtoAdapter.UINT32.decode(reader)
            5 -> send_packet_rtp_timestamp = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WtVideoSenderFrameInfo(
          frame_sof_ms = frame_sof_ms,
          camsys_cost_ms = camsys_cost_ms,
          video_encoder_cost_ms = video_encoder_cost_ms,
          sender_total_cost_ms = sender_total_cost_ms,
          send_packet_rtp_timestamp = send_packet_rtp_timestamp,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so all five values are kept and only the unknown-field
      // bytes are dropped.
      override fun redact(value: WtVideoSenderFrameInfo): WtVideoSenderFrameInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
