/*
 * Defines a proto3 message that declares no fields, so its whole content is whatever unknown bytes
 * it carries. The companion ADAPTER's encodedSize and both encode overloads deal only with those
 * bytes. decode collects every incoming field into the same buffer and builds the instance from
 * it. As a result equals, hashCode, copy and redact all work on that single ByteString, and a
 * default instance is empty on the wire.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Calling the constructor with no arguments gives an instance whose encoding has zero bytes.
 */
class StartTrackAutoDetect(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTrackAutoDetect, StartTrackAutoDetect.StartTrackAutoDetectBuilder>(ADAPTER, unknownFields) {
  /**
   * The builder only receives the unknown bytes, because there are no declared fields to copy.
   */
  override fun newBuilder(): StartTrackAutoDetectBuilder {
    val builder = StartTrackAutoDetectBuilder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Once the type check passes, the result depends only on whether the unknown bytes match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartTrackAutoDetect) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The unknown bytes are not shown, so every instance prints the same text.
   */
  override fun toString(): String = "StartTrackAutoDetect{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartTrackAutoDetect =
    StartTrackAutoDetect(unknownFields)

  class StartTrackAutoDetectBuilder : Message.Builder<StartTrackAutoDetect, StartTrackAutoDetectBuilder>() {
    override fun build(): StartTrackAutoDetect = StartTrackAutoDetect(
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartTrackAutoDetect> = object : ProtoAdapter<StartTrackAutoDetect>(
      FieldEncoding.LENGTH_DELIMITED,
      StartTrackAutoDetect::class,
      "type.googleapis.com/insta360.messages.StartTrackAutoDetect",
      Syntax.PROTO_3,
      null,
      "commands/start_track_auto_detect.proto"
    ) {
      // The size equals the unknown byte count, since nothing else is written.
      override fun encodedSize(`value`: StartTrackAutoDetect): Int {
        var size = value.unknownFields.size
        return size
      }

      // Both encode overloads write the same single block, so field order does not matter here.
      override fun encode(writer: ReverseProtoWriter, `value`: StartTrackAutoDetect) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, `value`: StartTrackAutoDetect) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartTrackAutoDetect {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Every tag is handed to reader.readUnknownField because this message declares none. The loop stops
          // only when j() returns -1.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        // Builds the instance from the bytes collected between beginMessage and this call.
        return StartTrackAutoDetect(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clearing the unknown bytes leaves a message with no content at all.
      override fun redact(`value`: StartTrackAutoDetect): StartTrackAutoDetect = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
