/*
 * Holds the single cancel_resp flag as a proto3 message, encoded and decoded by the companion
 * ADAPTER, which is built the same way as the one for CancelTimeRec and names the same .proto
 * source path. The flag sits under tag 1 and is omitted when false. Decode defaults it to false,
 * so an empty payload and an explicit false cannot be told apart. Unrecognized tags are retained
 * in unknownFields and written back after the flag.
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

class CancelTimeRecResp(
  @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      jsonName = "cancelResp",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  var cancel_resp: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelTimeRecResp, CancelTimeRecResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Returns a new instance; calling it with no arguments yields a message that is equal to this
   * one but is a separate object whose fields can change independently.
   */
  fun copy(cancel_resp: Boolean = this.cancel_resp,
      unknownFields: ByteString = this.unknownFields): CancelTimeRecResp =
      CancelTimeRecResp(cancel_resp, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelTimeRecResp) return false
    return unknownFields == other.unknownFields && cancel_resp == other.cancel_resp
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cancel_resp.hashCode()
      this.hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder names the field cancelResp, matching the annotation's jsonName, while the
    // message property keeps the snake_case name.
    builder.cancelResp = cancel_resp
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cancel_resp=$cancel_resp"""
    return result.joinToString(prefix = "CancelTimeRecResp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<CancelTimeRecResp, Builder>() {
    @JvmField
    var cancelResp: Boolean = false

    /**
     * buildUnknownFields returns whatever addUnknownFields put in, so a message rebuilt through
     * newBuilder keeps its unrecognized bytes.
     */
    override fun build(): CancelTimeRecResp = CancelTimeRecResp(cancelResp,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<CancelTimeRecResp> = object : ProtoAdapter<CancelTimeRecResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelTimeRecResp::class, 
      "type.googleapis.com/insta360.messages.CancelTimeRecResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_time_rec.proto"
    ) {
      override fun encodedSize(value: CancelTimeRecResp): Int {
        var size = value.unknownFields.size
        if (value.cancel_resp != false) {
          // Encoding true under tag 1 adds 2 bytes, so a message holding true with 3 unknown bytes
          // measures 5.
          size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.cancel_resp)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelTimeRecResp) {
        if (value.cancel_resp != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cancel_resp)
        }
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front, so the unknown fields come first.
      override fun encode(writer: ReverseProtoWriter, value: CancelTimeRecResp) {
        writer.writeBytes(value.unknownFields)
        if (value.cancel_resp != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cancel_resp)
        }
      }

      override fun decode(reader: ProtoReader): CancelTimeRecResp {
        var cancel_resp: Boolean = false
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Tag 1 is read as a varint boolean; every other tag is skipped and buffered as
            // unknown.
            1 -> cancel_resp = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelTimeRecResp(
          cancel_resp = cancel_resp,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps cancel_resp and discards only the unknown fields.
      override fun redact(value: CancelTimeRecResp): CancelTimeRecResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
