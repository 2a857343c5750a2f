/*
 * Defines the proto3 CancelCaptureResp message, which holds one Boolean cancel_resp, as an
 * immutable Wire Message with a mutable Builder and a companion ProtoAdapter passed to the Message
 * constructor. The adapter handles sizing, both encoders and decoding, while newBuilder, copy and
 * Builder.build carry the flag plus any unknown field bytes kept from decoding. Because false is
 * the proto3 default, it is never written, and a missing field decodes to false.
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
 * cancel capture responds
 */
class CancelCaptureResp(
  /**
   * cancel capture response.
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cancelResp",
    schemaIndex = 0
  )
  @JvmField
  val cancel_resp: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelCaptureResp, CancelCaptureResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cancel_resp = cancel_resp
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelCaptureResp) return false
    // Unknown bytes count toward equality, so two responses with the same flag can still be
    // unequal.
    if (unknownFields != other.unknownFields) return false
    if (cancel_resp !=
        other.cancel_resp) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The cached hash is built from the unknown bytes, then mixed with the flag by multiplying
      // by 37.
      result = result * 37 + cancel_resp.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cancel_resp=$cancel_resp"""
    return result.joinToString(", ", "CancelCaptureResp{", "}")
  }

  fun copy(
    cancel_resp: Boolean = this.cancel_resp,
    unknownFields: ByteString = this.unknownFields
  ): CancelCaptureResp = CancelCaptureResp(cancel_resp, unknownFields)

  class Builder : Message.Builder<CancelCaptureResp, Builder>() {
    @JvmField
    var cancel_resp: Boolean = false

    override fun build(): CancelCaptureResp = CancelCaptureResp(cancel_resp, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelCaptureResp> = object : ProtoAdapter<CancelCaptureResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelCaptureResp::class, 
      "type.googleapis.com/insta360.messages.CancelCaptureResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_capture.proto"
    ) {
      override fun encodedSize(`value`: CancelCaptureResp): Int {
        var size = value.unknownFields.size
        // A true flag adds 2 bytes, one key byte for tag 1 and a one-byte varint; false adds
        // nothing, so a false response with no unknown bytes has size 0.
        if (value.cancel_resp != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.cancel_resp)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: CancelCaptureResp) {
        // The reverse writer builds its output back to front, so writing unknown bytes first here
        // makes them come out after field 1.
        writer.writeBytes(value.unknownFields)
        if (value.cancel_resp != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.cancel_resp)
      }

      override fun encode(writer: ProtoWriter, `value`: CancelCaptureResp) {
        if (value.cancel_resp != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.cancel_resp)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CancelCaptureResp {
        var cancel_resp: Boolean = false
        // Each tag 1 overwrites the flag, so the last one wins; all other tags go into the
        // returned unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> cancel_resp = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelCaptureResp(
          cancel_resp = cancel_resp,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; cancel_resp is kept.
      override fun redact(`value`: CancelCaptureResp): CancelCaptureResp = value.copy(
      unknownFields = ByteString.EMPTY
    )
    }

    private const val serialVersionUID: Long = 0L
  }
}
