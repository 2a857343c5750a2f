/*
 * Defines a proto3 message that has no declared fields and exists only as an empty payload holding
 * any unknown bytes. Its companion ADAPTER writes those bytes verbatim in both writer directions.
 * When decoding, it sends every tag to reader.readUnknownField and builds the instance from the
 * collected buffer. Because all state lives in unknownFields, equality, hashing, copying, building
 * and redaction reduce to operations on that one ByteString.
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
 * With no argument the message is empty and encodes to zero bytes.
 */
class StartTrackAutoDetectResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTrackAutoDetectResp, StartTrackAutoDetectResp.StartTrackAutoDetectRespBuilder>(ADAPTER, unknownFields) {
  /**
   * There are no declared fields to carry over, so the new builder only receives the unknown
   * bytes.
   */
  override fun newBuilder(): StartTrackAutoDetectRespBuilder {
    val builder = StartTrackAutoDetectRespBuilder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The unknown bytes are the only thing compared, so a decoded instance that carries extra data
   * is not equal to a default one.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartTrackAutoDetectResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is recomputed from the unknown bytes each time instead of being cached.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartTrackAutoDetectResp{}"

  /**
   * Any replacement ByteString becomes the new instance's whole content.
   */
  fun copy(unknownFields: ByteString = this.unknownFields): StartTrackAutoDetectResp =
    StartTrackAutoDetectResp(unknownFields)

  class StartTrackAutoDetectRespBuilder : Message.Builder<StartTrackAutoDetectResp, StartTrackAutoDetectRespBuilder>() {
    override fun build(): StartTrackAutoDetectResp = StartTrackAutoDetectResp(
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartTrackAutoDetectResp> = object : ProtoAdapter<StartTrackAutoDetectResp>(
      FieldEncoding.LENGTH_DELIMITED,
      StartTrackAutoDetectResp::class,
      "type.googleapis.com/insta360.messages.StartTrackAutoDetectResp",
      Syntax.PROTO_3,
      null,
      "commands/start_track_auto_detect.proto"
    ) {
      // The result is 0 for a default instance and otherwise equals the number of preserved bytes.
      override fun encodedSize(`value`: StartTrackAutoDetectResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: StartTrackAutoDetectResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, `value`: StartTrackAutoDetectResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Whatever arrives, the result holds all of it as unknown bytes and nothing is dropped.
      override fun decode(reader: ProtoReader): StartTrackAutoDetectResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // With no tags declared, every field read goes to reader.readUnknownField until j() returns -1.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return StartTrackAutoDetectResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction always yields an instance equal to StartTrackAutoDetectResp().
      override fun redact(`value`: StartTrackAutoDetectResp): StartTrackAutoDetectResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
