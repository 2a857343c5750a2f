/*
 * Models a proto3 message that holds one opaque byte payload in result, plus any unknown wire
 * fields. Instances come from the constructor, copy or Builder.build, and newBuilder turns an
 * instance back into a Builder. ADAPTER writes the payload as length-delimited field 1 only when
 * it is non-empty and decodes a missing field as empty, so an empty payload and an absent one
 * cannot be told apart.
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

class GetSfrResult(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var result: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetSfrResult, GetSfrResult.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.result = result
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetSfrResult) return false
    if (unknownFields != other.unknownFields) return false
    // okio ByteString compares by content, so two messages holding separate but byte-identical
    // payloads are equal.
    if (result != other.result) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // this.result is required because the local var result shadows the payload field inside this
      // method.
      result = result * 37 + this.result.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "result=${this.result}"
    return result.joinToString(prefix = "GetSfrResult{", separator = ", ", postfix = "}")
  }

  fun copy(
    result: ByteString = this.result,
    unknownFields: ByteString = this.unknownFields
  ): GetSfrResult =
    GetSfrResult(result, unknownFields)

  class Builder : Message.Builder<GetSfrResult, Builder>() {
    @JvmField
    var result: ByteString = ByteString.EMPTY

    override fun build(): GetSfrResult {
      return GetSfrResult(result, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetSfrResult> = object : ProtoAdapter<GetSfrResult>(
      FieldEncoding.LENGTH_DELIMITED,
      GetSfrResult::class,
      "type.googleapis.com/insta360.messages.GetSfrResult",
      Syntax.PROTO_3,
      null,
      "commands/get_sfr_result.proto"
    ) {
      override fun encodedSize(value: GetSfrResult): Int {
        var size = value.unknownFields.size
        // A bytes field costs one key byte, a length varint and the payload; a 10-byte payload
        // adds 1+1+10=12.
        if (value.result != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(1,
          value.result)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetSfrResult) {
        writer.writeBytes(value.unknownFields)
        // The non-empty check must stay in step with encodedSize and the forward encoder, or the
        // computed size and the bytes written would differ.
        if (value.result != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1,
          value.result)
      }

      override fun encode(writer: ProtoWriter, value: GetSfrResult) {
        if (value.result != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1,
          value.result)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetSfrResult {
        var result: ByteString = ByteString.EMPTY
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A repeated tag 1 replaces the earlier payload; the last one read wins.
            1 -> result = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetSfrResult(
          result = result,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // The payload is kept as it is; only the retained unknown bytes are removed.
      override fun redact(value: GetSfrResult): GetSfrResult = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
