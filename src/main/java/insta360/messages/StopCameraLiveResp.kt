/*
 * Defines an empty proto3 response message with no declared fields, together with its Wire builder
 * and adapter; the message carries only whatever unrecognized fields arrived on the wire. Decoding
 * keeps every incoming field as unknown bytes, and encoding writes those bytes back unchanged, so
 * a round trip keeps the payload. Equality and hash depend only on those bytes.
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

public class StopCameraLiveResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopCameraLiveResp, StopCameraLiveResp.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder is seeded with the unknown bytes, so build() on it gives a message equal to this
   * one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopCameraLiveResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * This hash is not cached the way messages with fields cache theirs; it is recomputed from the
   * unknown bytes on each call.
   */
  public override fun hashCode(): Int {
    return unknownFields.hashCode()
  }

  /**
   * Unknown bytes are left out of the text form, so two unequal messages print the same string.
   */
  public override fun toString(): String = "StopCameraLiveResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): StopCameraLiveResp =
      StopCameraLiveResp(unknownFields)

  public class Builder : Message.Builder<StopCameraLiveResp, Builder>() {
    public override fun build(): StopCameraLiveResp = StopCameraLiveResp(buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopCameraLiveResp> = object :
        ProtoAdapter<StopCameraLiveResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopCameraLiveResp::class, 
      "type.googleapis.com/insta360.messages.StopCameraLiveResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_camera_live.proto"
    ) {
      // The size is exactly the stored unknown byte count, which matches what both encode
      // overloads write.
      public override fun encodedSize(`value`: StopCameraLiveResp): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopCameraLiveResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopCameraLiveResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag other than the end marker -1 is read as an unknown field and buffered by the
      // reader. endMessageAndGetUnknownFields then returns those bytes, so no input field is
      // dropped.
      public override fun decode(reader: ProtoReader): StopCameraLiveResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return StopCameraLiveResp(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction clears the only content the message holds, which leaves an instance equal to a
      // default one.
      public override fun redact(`value`: StopCameraLiveResp): StopCameraLiveResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
