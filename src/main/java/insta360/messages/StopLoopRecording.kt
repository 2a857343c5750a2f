/*
 * A Wire proto3 message whose one declared field is an optional nested ExtraMetadata at tag 1,
 * while tags it does not declare are kept as raw bytes in unknownFields. The companion ADAPTER
 * does all byte work: it writes tag 1 only when non-null, then the raw bytes. Builder and copy
 * both end in the constructor.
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
 * With OMIT_IDENTITY a null extra_metadata is left out of the bytes entirely and decodes back as
 * null.
 */
class StopLoopRecording(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    adapter =
        "insta360.messages.ExtraMetadata#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "extraMetadata"
  )
  @JvmField
  val extra_metadata: ExtraMetadata? = null,
  unknownFields: ByteString = ByteString.EMPTY
) :
    Message<StopLoopRecording, StopLoopRecording.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder = Builder().also {
    it.extraMetadata = extra_metadata
    // Carrying unknownFields into the builder keeps undeclared fields through a
    // newBuilder().build() round trip.
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    other !is StopLoopRecording -> false
    unknownFields != other.unknownFields -> false
    extra_metadata != other.extra_metadata -> false
    else -> true
  }

  override fun hashCode(): Int {
    // hashCode is the cache inherited from Message, and 0 means not yet computed, so a result that
    // is itself 0 is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode() * 37 + (extra_metadata?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String = ArrayList<String>().apply {
    if (extra_metadata != null) add("extra_metadata=$extra_metadata")
  }.joinToString(prefix = "StopLoopRecording{", separator = ", ", postfix = "}")

  fun copy(
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    unknownFields: ByteString = this.unknownFields
  ): StopLoopRecording = StopLoopRecording(extra_metadata, unknownFields)

  class Builder : Message.Builder<StopLoopRecording, Builder>() {
    @JvmField
    var extraMetadata: ExtraMetadata? = null

    override fun build(): StopLoopRecording = StopLoopRecording(
        extraMetadata,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopLoopRecording> = object : ProtoAdapter<StopLoopRecording>(
        FieldEncoding.LENGTH_DELIMITED,
        StopLoopRecording::class,
        "type.googleapis.com/insta360.messages.StopLoopRecording",
        Syntax.PROTO_3,
        null,
        "commands/stop_looprecording.proto"
    ) {
      override fun encodedSize(value: StopLoopRecording): Int {
        var size = value.unknownFields.size
        if (value.extra_metadata != null) {
          // The size counts the tag, the length prefix and the nested body, and it must equal what
          // encode writes byte for byte.
          size += ExtraMetadata.ADAPTER.encodedSizeWithTag(1, value.extra_metadata)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: StopLoopRecording) {
        if (value.extra_metadata != null) {
          ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
        }
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so writing unknownFields first puts them
      // after tag 1 in the output. This matches the order of the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: StopLoopRecording) {
        writer.writeBytes(value.unknownFields)
        if (value.extra_metadata != null) {
          ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
        }
      }

      override fun decode(reader: ProtoReader): StopLoopRecording {
        var messageFlatTag: Int
        val token = reader.beginMessage()
        var extra_metadata: ExtraMetadata? = null
        while (true) {
          // nextTag returns -1 once this message's bytes are used up, which ends the loop.
          messageFlatTag = reader.nextTag()
          when (messageFlatTag) {
            -1 -> break
            // A repeated tag 1 replaces the earlier value instead of merging with it.
            1 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            else -> reader.readUnknownField(messageFlatTag)
          }
        }
        // This returns the bytes of every tag passed to readUnknownField and closes the message
        // opened by beginMessage, so it must run after the loop.
        return StopLoopRecording(
            extra_metadata = extra_metadata,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // A null field stays null; otherwise ExtraMetadata's own adapter redacts the nested value,
      // and the raw bytes are dropped.
      override fun redact(value: StopLoopRecording): StopLoopRecording = value.copy(
          extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
