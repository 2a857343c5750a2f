/*
 * Defines an immutable protobuf message that holds one optional Video under tag 1 and keeps
 * unrecognised wire bytes for re-encoding. Its ADAPTER names the same proto source as
 * StopTimeShift. Builder, copy and decode are the ways to get an instance, and ADAPTER sizes,
 * writes and redacts it. Every path writes the video only when it is non-null.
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

public class StopTimeShiftResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.Video#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val video: Video? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopTimeShiftResp, StopTimeShiftResp.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder receives the current video and the unknown fields, so edits start from this
   * message's full state.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.video = video
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopTimeShiftResp) return false
    // Unknown fields are compared before the video, so differing unrecognised bytes alone make two
    // messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (video != other.video) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is cached in the base class, and 0 marks it as not computed, so a real hash of 0
    // is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (video?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The video is printed only when present, so an empty message prints as StopTimeShiftResp{}.
    if (video != null) result += """video=$video"""
    return result.joinToString(prefix = "StopTimeShiftResp{", separator = ", ", postfix = "}")
  }

  public fun copy(
    video: Video? = this.video,
    unknownFields: ByteString = this.unknownFields,
  ): StopTimeShiftResp = StopTimeShiftResp(video, unknownFields)

  public class Builder : Message.Builder<StopTimeShiftResp, Builder>() {
    @JvmField
    public var video: Video? = null

    public override fun build(): StopTimeShiftResp = StopTimeShiftResp(
      video = video,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopTimeShiftResp> = object : ProtoAdapter<StopTimeShiftResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopTimeShiftResp::class, 
      "type.googleapis.com/insta360.messages.StopTimeShiftResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_timeshift.proto"
    ) {
      public override fun encodedSize(`value`: StopTimeShiftResp): Int {
        var size = value.unknownFields.size
        // Size is the retained unknown bytes plus the tagged video, if any, which keeps it in step
        // with what encode writes.
        if (value.video != null) size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopTimeShiftResp) {
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from the end, so the call order here is the reverse of
      // the forward encode while the resulting bytes match it.
      public override fun encode(writer: ReverseProtoWriter, `value`: StopTimeShiftResp) {
        writer.writeBytes(value.unknownFields)
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
      }

      public override fun decode(reader: ProtoReader): StopTimeShiftResp {
        var video: Video? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A repeated tag 1 overwrites the earlier video, and any other tag is kept through
            // readUnknownField so it survives re-encoding.
            1 -> video = Video.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return StopTimeShiftResp(
          video = video,
          unknownFields = unknownFields
        )
      }

      // Redaction drops the unknown fields and passes a present video through Video's own redact.
      public override fun redact(`value`: StopTimeShiftResp): StopTimeShiftResp = value.copy(
        video = value.video?.let(Video.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
