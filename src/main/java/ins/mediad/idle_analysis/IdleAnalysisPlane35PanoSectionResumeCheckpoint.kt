/*
 * Holds a proto3 checkpoint made of a section index, a fingerprint string, a completion flag and a
 * segment index, and converts it to and from protobuf wire bytes. Instances are immutable. Kotlin
 * callers derive changed values with copy, and Java callers with newBuilder and Builder.build;
 * both paths keep the unknown fields. The companion ADAPTER sizes, writes and reads the bytes. Any
 * field at its default (0, false or the empty string) is left off the wire and comes back as that
 * same default. Fields this adapter does not recognize are kept as raw bytes and re-emitted after
 * the known ones.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Tags 1 to 4 must stay in step with the numbers used in ADAPTER. The UINT32 fields are Kotlin
 * Ints, so a wire value of 2^31 or more is seen as negative.
 */
class IdleAnalysisPlane35PanoSectionResumeCheckpoint(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "nextSectionIndex",
    schemaIndex = 0,
  )
  @JvmField
  val next_section_index: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clipPayloadFingerprint",
    schemaIndex = 1,
  )
  @JvmField
  val clip_payload_fingerprint: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val completed: Boolean = false,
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
) : Message<IdleAnalysisPlane35PanoSectionResumeCheckpoint,
    IdleAnalysisPlane35PanoSectionResumeCheckpoint.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin, where copy takes its place, but visible to Java. Every field and the
   * unknown fields go into the builder, so an unchanged build() gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.nextSectionIndex = next_section_index
    builder.clipPayloadFingerprint = clip_payload_fingerprint
    builder.completed = completed
    builder.currentSegmentIndex = current_segment_index
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The unknown fields are part of equality. A checkpoint decoded with extra tags does not equal
   * one built with the same four values alone.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IdleAnalysisPlane35PanoSectionResumeCheckpoint) return false
    if (unknownFields != other.unknownFields) return false
    if (next_section_index != other.next_section_index) return false
    if (clip_payload_fingerprint != other.clip_payload_fingerprint) return false
    if (completed != other.completed) return false
    if (current_segment_index != other.current_segment_index) return false
    return true
  }

  override fun hashCode(): Int {
    // Zero is the "not computed" marker in the base Message's cache. A result that happens to be
    // zero is therefore computed again on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + next_section_index.hashCode()
      result = result * 37 + clip_payload_fingerprint.hashCode()
      result = result * 37 + completed.hashCode()
      result = result * 37 + current_segment_index.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Only clip_payload_fingerprint goes through sanitize, since it is the one free-text value.
    // The numbers and the flag are printed as they are, and unknown fields are not shown.
    val result = mutableListOf<String>()
    result += """next_section_index=$next_section_index"""
    result += """clip_payload_fingerprint=${sanitize(clip_payload_fingerprint)}"""
    result += """completed=$completed"""
    result += """current_segment_index=$current_segment_index"""
    return result.joinToString(prefix = "IdleAnalysisPlane35PanoSectionResumeCheckpoint{", separator =
        ", ", postfix = "}")
  }

  /**
   * Unlike the constructor, these parameters use camelCase names (nextSectionIndex, not
   * next_section_index). Named arguments must use these names. Each parameter defaults to this
   * message's current value.
   */
  fun copy(
    nextSectionIndex: Int = this.next_section_index,
    clipPayloadFingerprint: String = this.clip_payload_fingerprint,
    completed: Boolean = this.completed,
    currentSegmentIndex: Int = this.current_segment_index,
    unknownFields: ByteString = this.unknownFields,
  ): IdleAnalysisPlane35PanoSectionResumeCheckpoint = IdleAnalysisPlane35PanoSectionResumeCheckpoint(
      nextSectionIndex, clipPayloadFingerprint, completed, currentSegmentIndex, unknownFields)

  /**
   * Mutable camelCase mirror of the fields, meant for Java callers. Its defaults match the
   * constructor's, so an untouched builder yields a default checkpoint.
   */
  class Builder : Message.Builder<IdleAnalysisPlane35PanoSectionResumeCheckpoint, Builder>() {
    @JvmField
    var nextSectionIndex: Int = 0

    @JvmField
    var clipPayloadFingerprint: String = ""

    @JvmField
    var completed: Boolean = false

    @JvmField
    var currentSegmentIndex: Int = 0

    override fun build(): IdleAnalysisPlane35PanoSectionResumeCheckpoint = IdleAnalysisPlane35PanoSectionResumeCheckpoint(
        nextSectionIndex, clipPayloadFingerprint, completed, currentSegmentIndex, buildUnknownFields())
  }

  companion object {
    /**
     * The type URL is what a google.protobuf.Any holding this message carries. LENGTH_DELIMITED is
     * the framing used when the message is nested inside another.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<IdleAnalysisPlane35PanoSectionResumeCheckpoint> = object :
        ProtoAdapter<IdleAnalysisPlane35PanoSectionResumeCheckpoint>(
      FieldEncoding.LENGTH_DELIMITED, 
      IdleAnalysisPlane35PanoSectionResumeCheckpoint::class, 
      "type.googleapis.com/ins.mediad.idle_analysis.IdleAnalysisPlane35PanoSectionResumeCheckpoint", 
      Syntax.PROTO_3, 
      null, 
      "analyze_index.proto"
    ) {
      // Must match what encode writes. Example: next_section_index=300 and
      // clip_payload_fingerprint="abc" cost 1 key byte plus 2 varint bytes, then 1 key byte, 1
      // length byte and 3 text bytes: 8 bytes plus any unknown bytes.
      override fun encodedSize(value: IdleAnalysisPlane35PanoSectionResumeCheckpoint): Int {
        var size = value.unknownFields.size
        if (value.next_section_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.next_section_index)
        // An empty fingerprint is skipped entirely, so it cannot be told apart from one that was
        // never set.
        if (value.clip_payload_fingerprint != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(2, value.clip_payload_fingerprint)
        if (value.completed != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.completed)
        if (value.current_segment_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.current_segment_index)
        return size
      }

      // Writes the non-default fields in ascending tag order, then appends the kept unknown bytes.
      override fun encode(writer: ProtoWriter, value: IdleAnalysisPlane35PanoSectionResumeCheckpoint) {
        if (value.next_section_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.next_section_index)
        if (value.clip_payload_fingerprint != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.clip_payload_fingerprint)
        if (value.completed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.completed)
        if (value.current_segment_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.current_segment_index)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output from the back. The unknown bytes go first and the
      // tags run 4 down to 1, so the final bytes match the forward encode.
      override fun encode(writer: ReverseProtoWriter,
          value: IdleAnalysisPlane35PanoSectionResumeCheckpoint) {
        writer.writeBytes(value.unknownFields)
        if (value.current_segment_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.current_segment_index)
        if (value.completed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.completed)
        if (value.clip_payload_fingerprint != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.clip_payload_fingerprint)
        if (value.next_section_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.next_section_index)
      }

      override fun decode(reader: ProtoReader): IdleAnalysisPlane35PanoSectionResumeCheckpoint {
        var nextSectionIndex: Int = 0
        var clipPayloadFingerprint: String = ""
        var completed: Boolean = false
        var currentSegmentIndex: Int = 0
        // forEachTag reads until the message ends and hands back the bytes of every tag given to
        // readUnknownField. A repeated known tag overwrites the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> nextSectionIndex = ProtoAdapter.UINT32.decode(reader)
            2 -> clipPayloadFingerprint = ProtoAdapter.STRING.decode(reader)
            3 -> completed = ProtoAdapter.BOOL.decode(reader)
            4 -> currentSegmentIndex = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return IdleAnalysisPlane35PanoSectionResumeCheckpoint(
          next_section_index = nextSectionIndex,
          clip_payload_fingerprint = clipPayloadFingerprint,
          completed = completed,
          current_segment_index = currentSegmentIndex,
          unknownFields = unknownFields
        )
      }

      override
      // No field is flagged as redacted, so only the unknown fields are cleared. The fingerprint
      // and the indices pass through as they are.
      fun redact(value: IdleAnalysisPlane35PanoSectionResumeCheckpoint): IdleAnalysisPlane35PanoSectionResumeCheckpoint = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
