/*
 * Holds three unsigned counters (a last decoded frame id, a last packet sequence number and a
 * millisecond timestamp) as a proto3 message, and converts them to and from protobuf bytes through
 * the companion ADAPTER. The two ids use the unsigned 32-bit wire type and the timestamp the
 * unsigned 64-bit one, but they are stored in signed Kotlin Int and Long. Any value equal to 0 is
 * left out on write and restored as the default on read, so absent and zero cannot be told apart.
 * Builder, newBuilder and copy move all three values plus the unknown-field bytes between the
 * mutable and immutable forms.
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

/** 解码反馈 */
class WtDecodedFrameIdFeedback(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "lastDecodedFrameId",
    schemaIndex = 0
  )
  @JvmField
  val last_decoded_frame_id: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "lastPacketSeqNum",
    schemaIndex = 1
  )
  @JvmField
  val last_packet_seq_num: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "feedbackTimestampMs",
    schemaIndex = 2
  )
  @JvmField
  val feedback_timestamp_ms: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WtDecodedFrameIdFeedback, WtDecodedFrameIdFeedback.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.lastDecodedFrameId = last_decoded_frame_id
    builder.lastPacketSeqNum = last_packet_seq_num
    builder.feedbackTimestampMs = feedback_timestamp_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Any argument left out keeps this instance's value, including the raw unknown-field bytes.
   */
  fun copy(
    last_decoded_frame_id: Int = this.last_decoded_frame_id,
    last_packet_seq_num: Int = this.last_packet_seq_num,
    feedback_timestamp_ms: Long = this.feedback_timestamp_ms,
    unknownFields: ByteString = this.unknownFields
  ): WtDecodedFrameIdFeedback = WtDecodedFrameIdFeedback(
    last_decoded_frame_id = last_decoded_frame_id,
    last_packet_seq_num = last_packet_seq_num,
    feedback_timestamp_ms = feedback_timestamp_ms,
    unknownFields = unknownFields
  )

  /**
   * Unknown-field bytes take part in the comparison, so two messages with the same three values
   * but different unrecognized tags are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtDecodedFrameIdFeedback) return false
    if (unknownFields != other.unknownFields) return false
    if (last_decoded_frame_id != other.last_decoded_frame_id) return false
    if (last_packet_seq_num != other.last_packet_seq_num) return false
    return feedback_timestamp_ms == other.feedback_timestamp_ms
  }

  /**
   * The hash is cached in the inherited hashCode field with 0 meaning not computed yet; a mix that
   * comes out as 0 is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + last_decoded_frame_id.hashCode()
      result = result * 37 + last_packet_seq_num.hashCode()
      result = result * 37 + feedback_timestamp_ms.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """last_decoded_frame_id=$last_decoded_frame_id"""
    result += """last_packet_seq_num=$last_packet_seq_num"""
    result += """feedback_timestamp_ms=$feedback_timestamp_ms"""
    return result.joinToString(prefix = "WtDecodedFrameIdFeedback{", separator = ", ", postfix = "}")
  }

  /**
   * Every builder field starts at 0, so build() with nothing set yields a message equal to one
   * decoded from empty bytes.
   */
  class Builder : Message.Builder<WtDecodedFrameIdFeedback, Builder>() {
    @JvmField
    var lastDecodedFrameId: Int = 0

    @JvmField
    var lastPacketSeqNum: Int = 0

    @JvmField
    var feedbackTimestampMs: Long = 0L

    override fun build(): WtDecodedFrameIdFeedback = WtDecodedFrameIdFeedback(
      last_decoded_frame_id = lastDecodedFrameId,
      last_packet_seq_num = lastPacketSeqNum,
      feedback_timestamp_ms = feedbackTimestampMs,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<WtDecodedFrameIdFeedback> = object :
        ProtoAdapter<WtDecodedFrameIdFeedback>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtDecodedFrameIdFeedback::class, 
      "type.googleapis.com/insta360.messages.WtDecodedFrameIdFeedback", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Because the reverse writer fills bytes from the end, writing unknown fields first and then
      // tags 3, 2, 1 yields output ordered 1, 2, 3 followed by the unknown fields. This is the
      // same byte sequence as the forward encode below.
      override fun encode(writer: ReverseProtoWriter, value: WtDecodedFrameIdFeedback) {
        writer.writeBytes(value.unknownFields)
        if (value.feedback_timestamp_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.feedback_timestamp_ms)
        if (value.last_packet_seq_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.last_packet_seq_num)
        if (value.last_decoded_frame_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.last_decoded_frame_id)
      }

      override fun encode(writer: ProtoWriter, value: WtDecodedFrameIdFeedback) {
        // UINT32 writes the Int's bits as unsigned, so a negative id such as -1 is sent as
        // 4294967295, a 5-byte varint.
        if (value.last_decoded_frame_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.last_decoded_frame_id)
        if (value.last_packet_seq_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.last_packet_seq_num)
        if (value.feedback_timestamp_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.feedback_timestamp_ms)
        writer.writeBytes(value.unknownFields)
      }

      // This must match both encode methods. For example, frame id 300 is a 2-byte varint plus 1
      // tag byte = 3, and a message with all three values 0 and no unknown fields has size 0.
      override fun encodedSize(value: WtDecodedFrameIdFeedback): Int {
        var size = value.unknownFields.size
        if (value.last_decoded_frame_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.last_decoded_frame_id)
        if (value.last_packet_seq_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.last_packet_seq_num)
        if (value.feedback_timestamp_ms != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.feedback_timestamp_ms)
        return size
      }

      // Locals start at the proto3 defaults, so a tag missing from the input leaves 0, and a
      // repeated tag keeps the value read last.
      override fun decode(reader: ProtoReader): WtDecodedFrameIdFeedback {
        var last_decoded_frame_id: Int = 0
        var last_packet_seq_num: Int = 0
        var feedback_timestamp_ms: Long = 0L
        val unknownFields = reader.beginMessage()
        while (true) {
          // nextTag returns -1 at the end of this message. Any tag other than 1 to 3 is copied
          // into the unknown-field buffer opened by beginMessage and returned by
          // endMessageAndGetUnknownFields.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // Ids above Int.MAX_VALUE arrive as negative Ints; for example 4294967295 becomes -1.
            1 -> last_decoded_frame_id = ProtoAdapter.UINT32.decode(reader)
            2 -> last_packet_seq_num = ProtoAdapter.UINT32.decode(reader)
            3 -> feedback_timestamp_ms = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WtDecodedFrameIdFeedback(
          last_decoded_frame_id = last_decoded_frame_id,
          last_packet_seq_num = last_packet_seq_num,
          feedback_timestamp_ms = feedback_timestamp_ms,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown fields are stripped; the frame id, sequence number and timestamp are kept
      // as they are.
      override fun redact(value: WtDecodedFrameIdFeedback): WtDecodedFrameIdFeedback =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
