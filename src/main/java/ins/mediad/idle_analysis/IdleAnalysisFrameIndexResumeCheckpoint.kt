/*
 * Holds a proto3 checkpoint of two flags and two unsigned 32-bit indices, and converts it to and
 * from protobuf wire bytes. The class is immutable. Kotlin callers change values through copy, and
 * Java callers through newBuilder and Builder.build; both paths carry the unknown fields along.
 * The companion ADAPTER does all serialization. encodedSize and both encode overrides leave out
 * any field still at its default, and decode starts every field at that default, so a missing
 * field and a false or zero field read back the same. Tags the adapter does not know are kept as
 * raw bytes and written back out unchanged.
 */
package ins.mediad.idle_analysis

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
 * Each WireField tag here must match the tag number used in ADAPTER. The two unsigned fields are
 * Kotlin Ints, so a wire value of 2^31 or more appears negative.
 */
class IdleAnalysisFrameIndexResumeCheckpoint(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val skipped: Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val completed: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "nextFrameIndex",
    schemaIndex = 2,
  )
  @JvmField
  val next_frame_index: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "currentSegmentIndex",
    schemaIndex = 3,
  )
  @JvmField
  val current_segment_index: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IdleAnalysisFrameIndexResumeCheckpoint, IdleAnalysisFrameIndexResumeCheckpoint.Builder>(ADAPTER,
    unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin, which uses copy instead, but still callable from Java. The builder gets
   * every field plus the unknown fields, so build() returns a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.skipped = skipped
    builder.completed = completed
    builder.nextFrameIndex = next_frame_index
    builder.currentSegmentIndex = current_segment_index
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields are compared too, so two checkpoints with the same four values but different
   * kept bytes are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IdleAnalysisFrameIndexResumeCheckpoint) return false
    if (unknownFields != other.unknownFields) return false
    if (skipped != other.skipped) return false
    if (completed != other.completed) return false
    if (next_frame_index != other.next_frame_index) return false
    if (current_segment_index != other.current_segment_index) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached value lives in the base Message, and zero means not yet computed. A message whose
    // hash really is zero is recomputed on every call, with the same result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + skipped.hashCode()
      result = result * 37 + completed.hashCode()
      result = result * 37 + next_frame_index.hashCode()
      result = result * 37 + current_segment_index.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Lists all four fields, defaults included, but not the unknown fields. For example:
    // IdleAnalysisFrameIndexResumeCheckpoint{skipped=false, completed=true, next_frame_index=5,
    // current_segment_index=0}.
    val result = mutableListOf<String>()
    result += """skipped=$skipped"""
    result += """completed=$completed"""
    result += """next_frame_index=$next_frame_index"""
    result += """current_segment_index=$current_segment_index"""
    return result.joinToString(prefix = "IdleAnalysisFrameIndexResumeCheckpoint{", separator = ", ",
        postfix = "}")
  }

  /**
   * Parameter names keep the snake_case field names, so named arguments match the constructor. Any
   * argument left out keeps this message's value, unknown fields included.
   */
  fun copy(
    skipped: Boolean = this.skipped,
    completed: Boolean = this.completed,
    next_frame_index: Int = this.next_frame_index,
    current_segment_index: Int = this.current_segment_index,
    unknownFields: ByteString = this.unknownFields,
  ): IdleAnalysisFrameIndexResumeCheckpoint = IdleAnalysisFrameIndexResumeCheckpoint(skipped, completed,
      next_frame_index, current_segment_index, unknownFields)

  /**
   * Mutable camelCase mirror of the fields, meant for Java callers. Its defaults match the
   * constructor's, so an untouched builder builds a default checkpoint.
   */
  class Builder : Message.Builder<IdleAnalysisFrameIndexResumeCheckpoint, Builder>() {
    @JvmField
    var skipped: Boolean = false

    @JvmField
    var completed: Boolean = false

    @JvmField
    var nextFrameIndex: Int = 0

    @JvmField
    var currentSegmentIndex: Int = 0

    override fun build(): IdleAnalysisFrameIndexResumeCheckpoint = IdleAnalysisFrameIndexResumeCheckpoint(skipped,
        completed, nextFrameIndex, currentSegmentIndex, buildUnknownFields())
  }

  companion object {
    /**
     * The type URL is what a google.protobuf.Any holding this message carries. LENGTH_DELIMITED is
     * how the message is framed when it is nested inside another message.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<IdleAnalysisFrameIndexResumeCheckpoint> = object :
        ProtoAdapter<IdleAnalysisFrameIndexResumeCheckpoint>(
      FieldEncoding.LENGTH_DELIMITED, 
      IdleAnalysisFrameIndexResumeCheckpoint::class, 
      "type.googleapis.com/ins.mediad.idle_analysis.IdleAnalysisFrameIndexResumeCheckpoint", 
      Syntax.PROTO_3, 
      null, 
      "analyze_index.proto"
    ) {
      // Must agree byte for byte with encode. Example: completed=true and next_frame_index=5 each
      // cost one key byte plus one value byte, giving 4 bytes plus any unknown bytes.
      override fun encodedSize(value: IdleAnalysisFrameIndexResumeCheckpoint): Int {
        var size = value.unknownFields.size
        if (value.skipped != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.skipped)
        if (value.completed != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.completed)
        if (value.next_frame_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.next_frame_index)
        if (value.current_segment_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.current_segment_index)
        return size
      }

      // Writes the known fields in ascending tag order, each only if it is not at its default,
      // then appends the kept unknown bytes.
      override fun encode(writer: ProtoWriter, value: IdleAnalysisFrameIndexResumeCheckpoint) {
        if (value.skipped != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.skipped)
        if (value.completed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.completed)
        if (value.next_frame_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.next_frame_index)
        if (value.current_segment_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.current_segment_index)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the back. The steps therefore run in the opposite
      // order to the forward encode, so both produce the same byte sequence.
      override fun encode(writer: ReverseProtoWriter, value: IdleAnalysisFrameIndexResumeCheckpoint) {
        writer.writeBytes(value.unknownFields)
        if (value.current_segment_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.current_segment_index)
        if (value.next_frame_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.next_frame_index)
        if (value.completed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.completed)
        if (value.skipped != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.skipped)
      }

      override fun decode(reader: ProtoReader): IdleAnalysisFrameIndexResumeCheckpoint {
        var skipped: Boolean = false
        var completed: Boolean = false
        var nextFrameIndex: Int = 0
        var currentSegmentIndex: Int = 0
        // forEachTag reads to the end of the message and returns the bytes of every tag passed to
        // readUnknownField. If a known tag appears more than once, the last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> skipped = ProtoAdapter.BOOL.decode(reader)
            2 -> completed = ProtoAdapter.BOOL.decode(reader)
            3 -> nextFrameIndex = ProtoAdapter.UINT32.decode(reader)
            4 -> currentSegmentIndex = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return IdleAnalysisFrameIndexResumeCheckpoint(
          skipped = skipped,
          completed = completed,
          next_frame_index = nextFrameIndex,
          current_segment_index = currentSegmentIndex,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so redaction drops only the unknown fields and keeps all
      // four values.
      override fun redact(value: IdleAnalysisFrameIndexResumeCheckpoint): IdleAnalysisFrameIndexResumeCheckpoint = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
