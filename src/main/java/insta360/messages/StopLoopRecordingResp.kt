/*
 * A Wire proto3 message holding an optional nested Video at tag 1, with every other tag kept as
 * raw bytes in unknownFields. Its companion ADAPTER sizes, writes and reads those bytes. redact
 * hands the Video to Video's adapter and discards the raw bytes.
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
 * OMIT_IDENTITY keeps a null video out of the encoded bytes, so such a message encodes to its
 * unknownFields alone.
 */
class StopLoopRecordingResp(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    adapter =
        "insta360.messages.Video#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val video: Video? = null,
  unknownFields: ByteString = ByteString.EMPTY
) :
    Message<StopLoopRecordingResp, StopLoopRecordingResp.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder = Builder().also {
    it.video = video
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    other !is StopLoopRecordingResp -> false
    unknownFields != other.unknownFields -> false
    // Equality also compares the raw unknown bytes, so two messages with equal video but different
    // undeclared fields are not equal.
    video != other.video -> false
    else -> true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      // A null video adds 0. The result is stored in Message's cached hashCode field, so later
      // calls skip this step.
      result = unknownFields.hashCode() * 37 + (video?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String = ArrayList<String>().apply {
    // When video is null, nothing is added and the output is StopLoopRecordingResp{}.
    if (video != null) add("video=$video")
  }.joinToString(prefix = "StopLoopRecordingResp{", separator = ", ", postfix = "}")

  fun copy(
    video: Video? = this.video,
    unknownFields: ByteString = this.unknownFields
  ): StopLoopRecordingResp = StopLoopRecordingResp(video, unknownFields)

  class Builder : Message.Builder<StopLoopRecordingResp, Builder>() {
    @JvmField
    var video: Video? = null

    override fun build(): StopLoopRecordingResp = StopLoopRecordingResp(
        video,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopLoopRecordingResp> = object :
        ProtoAdapter<StopLoopRecordingResp>(
        FieldEncoding.LENGTH_DELIMITED,
        StopLoopRecordingResp::class,
        "type.googleapis.com/insta360.messages.StopLoopRecordingResp",
        Syntax.PROTO_3,
        null,
        "commands/stop_looprecording.proto"
    ) {
      override fun encodedSize(value: StopLoopRecordingResp): Int {
        var size = value.unknownFields.size
        if (value.video != null) {
          // The size includes video only when it is non-null. This mirrors the check in both
          // encode methods, so size and output agree.
          size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: StopLoopRecordingResp) {
        if (value.video != null) {
          Video.ADAPTER.encodeWithTag(writer, 1, value.video)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The unknown bytes go first because the reverse writer prepends, which leaves video ahead
      // of them in the final buffer.
      override fun encode(writer: ReverseProtoWriter, value: StopLoopRecordingResp) {
        writer.writeBytes(value.unknownFields)
        if (value.video != null) {
          Video.ADAPTER.encodeWithTag(writer, 1, value.video)
        }
      }

      override fun decode(reader: ProtoReader): StopLoopRecordingResp {
        var messageFlatTag: Int
        val token = reader.beginMessage()
        var video: Video? = null
        while (true) {
          // -1 marks the end of this message's bytes.
          messageFlatTag = reader.nextTag()
          when (messageFlatTag) {
            -1 -> break
            // Only the last tag 1 read survives, since each one overwrites video.
            1 -> video = Video.ADAPTER.decode(reader)
            else -> reader.readUnknownField(messageFlatTag)
          }
        }
        // endMessageAndGetUnknownFields returns the tags collected by readUnknownField and needs
        // the token from beginMessage.
        return StopLoopRecordingResp(
            video = video,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      override fun redact(value: StopLoopRecordingResp): StopLoopRecordingResp = value.copy(
          video = value.video?.let(Video.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
