/*
 * Defines the proto3 response to a stop-capture request, holding one optional Video, together with
 * its Wire builder and adapter. A null video means the field is absent: it is skipped when sizing
 * and writing, and it stays null when the tag is missing on decode. Unknown fields from the wire
 * are kept, so re-encoding reproduces them after the known field.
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

public class StopCaptureResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.Video#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val video: Video? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopCaptureResp, StopCaptureResp.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder copies the video reference and the unknown bytes, so building it unchanged yields
   * an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.video = video
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopCaptureResp) return false
    if (unknownFields != other.unknownFields) return false
    if (video != other.video) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 marks "not computed". A null video adds 0,
   * so the result is then 37 times the unknown-bytes hash.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (video?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * An absent video gives the bare StopCaptureResp{}; the unknown bytes are never printed.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (video != null) result += """video=$video"""
    return result.joinToString(prefix = "StopCaptureResp{", separator = ", ", postfix = "}")
  }

  public fun copy(video: Video? = this.video, unknownFields: ByteString = this.unknownFields):
      StopCaptureResp = StopCaptureResp(video, unknownFields)

  public class Builder : Message.Builder<StopCaptureResp, Builder>() {
    @JvmField
    public var video: Video? = null

    public override fun build(): StopCaptureResp = StopCaptureResp(
      video = video,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopCaptureResp> = object : ProtoAdapter<StopCaptureResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopCaptureResp::class, 
      "type.googleapis.com/insta360.messages.StopCaptureResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_capture.proto"
    ) {
      public override fun encodedSize(`value`: StopCaptureResp): Int {
        var size = value.unknownFields.size
        // A null video adds nothing, so an empty message sizes to its unknown byte count alone.
        if (value.video != null) size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopCaptureResp) {
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so the unknown bytes go in first and end up after
      // tag 1 in the output, matching the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: StopCaptureResp) {
        writer.writeBytes(value.unknownFields)
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
      }

      public override fun decode(reader: ProtoReader): StopCaptureResp {
        var video: Video? = null
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // A second tag 1 replaces the earlier video instead of merging with it.
            1 -> video = Video.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StopCaptureResp(
          video = video,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction of the nested message is delegated to the Video adapter, and the unknown bytes
      // are cleared.
      public override fun redact(`value`: StopCaptureResp): StopCaptureResp = value.copy(
        video = value.video?.let(Video.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
