/*
 * Models a resume checkpoint that holds at most one of two alternative checkpoints, wide or pano,
 * as the proto3 oneof "mode", and converts it to and from protobuf bytes through the Wire library.
 * Instances are created through the constructor, whether by copy, Builder.build or ADAPTER.decode,
 * so the oneof check applies on each of these paths. ADAPTER does the byte work. It hands each
 * branch to that type's own ADAPTER and keeps unrecognised tags as unknownFields, so they survive
 * a decode and re-encode.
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
import com.squareup.wire.internal.countNonNull
import okio.ByteString

class IdleAnalysisPlane35ResumeCheckpoint(
  @field:WireField(
    tag = 1,
    adapter = "ins.mediad.idle_analysis.IdleAnalysisFrameIndexResumeCheckpoint#ADAPTER",
    oneofName = "mode",
    schemaIndex = 0,
  )
  @JvmField
  val wide: IdleAnalysisFrameIndexResumeCheckpoint? = null,
  @field:WireField(
    tag = 2,
    adapter = "ins.mediad.idle_analysis.IdleAnalysisPlane35PanoSectionResumeCheckpoint#ADAPTER",
    oneofName = "mode",
    schemaIndex = 1,
  )
  @JvmField
  val pano: IdleAnalysisPlane35PanoSectionResumeCheckpoint? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IdleAnalysisPlane35ResumeCheckpoint, IdleAnalysisPlane35ResumeCheckpoint.Builder>(ADAPTER, unknownFields) {
  init {
    // Setting both branches throws IllegalArgumentException, for example copy(pano = p) on an
    // instance whose wide is already set. Leaving both null is allowed and means no mode is
    // chosen.
    require(countNonNull(wide, pano) <= 1) { "At most one of wide, pano may be non-null" }
  }

  fun copy(
    wide: IdleAnalysisFrameIndexResumeCheckpoint? = this.wide,
    pano: IdleAnalysisPlane35PanoSectionResumeCheckpoint? = this.pano,
    unknownFields: ByteString = this.unknownFields,
  ): IdleAnalysisPlane35ResumeCheckpoint = IdleAnalysisPlane35ResumeCheckpoint(wide, pano, unknownFields)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wide = wide
    builder.pano = pano
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IdleAnalysisPlane35ResumeCheckpoint) return false
    // Unknown fields count toward equality, so two checkpoints with the same branches but
    // different preserved unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (wide != other.wide) return false
    if (pano != other.pano) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, where 0 means not yet computed, so a result that works
    // out to 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (wide?.hashCode() ?: 0)
      result = result * 37 + (pano?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null branches are left out, so an instance with no mode prints as
    // IdleAnalysisPlane35ResumeCheckpoint{}.
    if (wide != null) result += """wide=$wide"""
    if (pano != null) result += """pano=$pano"""
    return result.joinToString(prefix = "IdleAnalysisPlane35ResumeCheckpoint{", separator = ", ",
        postfix = "}")
  }

  class Builder : Message.Builder<IdleAnalysisPlane35ResumeCheckpoint, Builder>() {
    @JvmField
    var wide: IdleAnalysisFrameIndexResumeCheckpoint? = null

    @JvmField
    var pano: IdleAnalysisPlane35PanoSectionResumeCheckpoint? = null

    /**
     * build goes through the constructor, so a Builder with both wide and pano assigned fails
     * here, not when the fields are set.
     */
    override fun build(): IdleAnalysisPlane35ResumeCheckpoint = IdleAnalysisPlane35ResumeCheckpoint(wide, pano,
        super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IdleAnalysisPlane35ResumeCheckpoint> = object : ProtoAdapter<IdleAnalysisPlane35ResumeCheckpoint>(
      FieldEncoding.LENGTH_DELIMITED, 
      IdleAnalysisPlane35ResumeCheckpoint::class, 
      "type.googleapis.com/ins.mediad.idle_analysis.IdleAnalysisPlane35ResumeCheckpoint", 
      Syntax.PROTO_3, 
      null, 
      "analyze_index.proto"
    ) {
      override fun encodedSize(value: IdleAnalysisPlane35ResumeCheckpoint): Int {
        var size = value.unknownFields.size
        // encodedSizeWithTag adds 0 for a null branch, so only the set branch and the unknown
        // bytes add to the size.
        size += IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodedSizeWithTag(1, value.wide)
        size += IdleAnalysisPlane35PanoSectionResumeCheckpoint.ADAPTER.encodedSizeWithTag(2, value.pano)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: IdleAnalysisPlane35ResumeCheckpoint) {
        // ReverseProtoWriter fills its buffer from the end, so writing unknown bytes, then tag 2,
        // then tag 1 gives the same byte order as the forward encode below: tag 1, tag 2, unknown
        // fields.
        writer.writeBytes(value.unknownFields)
        IdleAnalysisPlane35PanoSectionResumeCheckpoint.ADAPTER.encodeWithTag(writer, 2, value.pano)
        IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodeWithTag(writer, 1, value.wide)
      }

      override fun encode(writer: ProtoWriter, value: IdleAnalysisPlane35ResumeCheckpoint) {
        IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodeWithTag(writer, 1, value.wide)
        IdleAnalysisPlane35PanoSectionResumeCheckpoint.ADAPTER.encodeWithTag(writer, 2, value.pano)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): IdleAnalysisPlane35ResumeCheckpoint {
        var wide: IdleAnalysisFrameIndexResumeCheckpoint? = null
        var pano: IdleAnalysisPlane35PanoSectionResumeCheckpoint? = null
        // forEachTag reads until the message ends and returns the bytes of every tag handed to
        // readUnknownField, which become the new instance's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> wide = IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.decode(reader)
            2 -> pano = IdleAnalysisPlane35PanoSectionResumeCheckpoint.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return IdleAnalysisPlane35ResumeCheckpoint(
          wide = wide,
          pano = pano,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses only into the branch that is set and drops all unknown bytes, while the
      // chosen mode itself is kept.
      override fun redact(value: IdleAnalysisPlane35ResumeCheckpoint): IdleAnalysisPlane35ResumeCheckpoint = value.copy(
        wide = value.wide?.let(IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER::redact),
        pano = value.pano?.let(IdleAnalysisPlane35PanoSectionResumeCheckpoint.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
