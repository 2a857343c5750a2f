/*
 * Holds the reply to a stop-timelapse command as one optional nested Video message plus any
 * unrecognized fields, and converts it to and from protobuf bytes through the companion ADAPTER.
 * Decoding reads tags until the reader reports the end, fills video from tag 1 and keeps every
 * other tag as unknown bytes. Both encode paths write video only when it is non-null and copy the
 * unknown bytes back out, so unrecognized data survives a decode and re-encode. The Builder,
 * newBuilder, copy and redact all rebuild the message from the same two values.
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

@Suppress(
  "Deprecation",
  "EXPERIMENTAL_API_USAGE",
  "INAPPLICABLE_JVM_NAME",
  "PropertyName",
  "EXPERIMENTAL_IS_NOT_ENABLED"
)
public class StopTimelapseResp(
  @WireField(
    schemaIndex = 0,
    tag = 1,
    adapter = "insta360.messages.Video#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public var video: Video? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopTimelapseResp, StopTimelapseResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.video = video
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopTimelapseResp) return false
    if (unknownFields != other.unknownFields) return false
    if (video != other.video) return false
    return true
  }

  public override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (video?.hashCode() ?: 0)
      // The result is still saved into the inherited hashCode field, which this method never reads
      // back.
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (video != null) result += """video=$video"""
    return result.joinToString(prefix = "StopTimelapseResp{", separator = ", ", postfix = "}")
  }

  public fun copy(video: Video? = this.video, unknownFields: ByteString = this.unknownFields):
      StopTimelapseResp = StopTimelapseResp(video, unknownFields)

  public class Builder : Message.Builder<StopTimelapseResp, Builder>() {
    @JvmField
    public var video: Video? = null

    public override fun build(): StopTimelapseResp = StopTimelapseResp(
      video = video,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public var ADAPTER: ProtoAdapter<StopTimelapseResp> = object : ProtoAdapter<StopTimelapseResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopTimelapseResp::class, 
      "type.googleapis.com/insta360.messages.StopTimelapseResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_timelapse.proto"
    ) {
      // Must agree with both encode methods: it counts the same field under the same non-null
      // check, plus the unknown bytes.
      public override fun encodedSize(`value`: StopTimelapseResp): Int {
        var size = value.unknownFields.size
        if (value.video != null) size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopTimelapseResp) {
        // Unknown bytes go in first because the reverse writer places them last in the output, the
        // same position the forward encoder below gives them.
        writer.writeBytes(value.unknownFields)
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
      }

      public override fun encode(writer: ProtoWriter, `value`: StopTimelapseResp) {
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): StopTimelapseResp {
        var video: Video? = null
        var hasNext0 = true
        val token = reader.beginMessage()
        while (hasNext0) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> hasNext0 = false
            // A second tag-1 entry replaces the video decoded earlier rather than merging with it.
            1 -> video = Video.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StopTimelapseResp(
          video = video,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // The nested video is redacted through its own adapter, a null video stays null, and all
      // unknown bytes are dropped.
      public override fun redact(`value`: StopTimelapseResp): StopTimelapseResp = value.copy(
        video = value.video?.let(Video.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: kotlin.Long = 0L
  }
}
