/*
 * Defines a proto3 message with no declared fields, so all of its content lives in unknownFields.
 * Encoding writes those bytes as they are, and decoding sends every tag into them, so any fields a
 * peer sends are kept and can be re-sent without change. Equality and hashing depend on those
 * bytes alone.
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

class LiveCtrlResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LiveCtrlResp, LiveCtrlResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LiveCtrlResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike messages with fields, this hash is not cached and is recomputed from unknownFields on
   * each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The text is fixed and shows nothing of any unknown fields the message carries.
   */
  override fun toString(): String = "LiveCtrlResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): LiveCtrlResp =
      LiveCtrlResp(unknownFields)

  class Builder : Message.Builder<LiveCtrlResp, Builder>() {
    override fun build(): LiveCtrlResp = LiveCtrlResp(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveCtrlResp> = object : ProtoAdapter<LiveCtrlResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      LiveCtrlResp::class, 
      "type.googleapis.com/insta360.messages.LiveCtrlResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/live_ctrl.proto"
    ) {
      override fun encodedSize(value: LiveCtrlResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: LiveCtrlResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: LiveCtrlResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): LiveCtrlResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Every tag counts as unknown for this type, so each one is read and kept.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return LiveCtrlResp(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // With unknownFields cleared, the result is equal to a freshly built LiveCtrlResp().
      override fun redact(value: LiveCtrlResp): LiveCtrlResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
