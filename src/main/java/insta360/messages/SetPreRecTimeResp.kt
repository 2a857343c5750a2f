/*
 * Defines a proto3 message with no declared fields, so everything it carries is the unknownFields
 * bytes. Decoding treats every tag as unknown, and encoding writes those same bytes back, so a
 * decode-then-encode round trip returns the input's fields unchanged. Empty input gives an empty
 * message, which encodes to zero bytes. Builder, newBuilder and copy only move the unknown bytes
 * between instances.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetPreRecTimeResp(
    unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<SetPreRecTimeResp, SetPreRecTimeResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPreRecTimeResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is not cached here; it is computed from unknownFields on every call, which keeps it
    // consistent with equals.
    return unknownFields.hashCode()
  }

  override fun toString(): String {
    // The output is fixed and never shows retained unknown bytes, so two unequal messages can
    // print the same text.
    return "SetPreRecTimeResp{}"
  }

  fun copy(unknownFields: ByteString = this.unknownFields): SetPreRecTimeResp = SetPreRecTimeResp(unknownFields)

  class Builder : com.squareup.wire.Message.Builder<SetPreRecTimeResp, Builder>() {

    override fun build(): SetPreRecTimeResp = SetPreRecTimeResp(
        unknownFields = buildUnknownFields()
    )

  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetPreRecTimeResp> = object : ProtoAdapter<SetPreRecTimeResp>(
        FieldEncoding.LENGTH_DELIMITED,
        SetPreRecTimeResp::class,
        "type.googleapis.com/insta360.messages.SetPreRecTimeResp",
        Syntax.PROTO_3,
        null,
        "commands/start_pre_rec.proto"
    ) {
      override fun encodedSize(value: SetPreRecTimeResp): Int {
        // The size is just the length of the retained bytes, since no field adds anything.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPreRecTimeResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetPreRecTimeResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetPreRecTimeResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Every tag, whatever its number, is stored as an unknown field.
          reader.readUnknownField(tag)
        }
        return SetPreRecTimeResp(
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clearing the only content leaves an empty message, which is equal to a default instance
      // and encodes to zero bytes.
      override fun redact(value: SetPreRecTimeResp): SetPreRecTimeResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
