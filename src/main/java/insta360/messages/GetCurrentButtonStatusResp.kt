/*
 * Models a reply with one optional ButtonStatus under tag 1 and converts it to and from protobuf
 * bytes through the Wire ProtoAdapter in its companion object. decode gathers unrecognized tags
 * into raw bytes that stay with the message, and the encoders, newBuilder, copy and Builder.build
 * all carry those bytes along. Equality and the cached hash cover both the status and those bytes.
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
 * Both arguments are optional; a reply made with no arguments encodes to zero bytes.
 */
class GetCurrentButtonStatusResp(
    status: ButtonStatus? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurrentButtonStatusResp, GetCurrentButtonStatusResp.Builder>(ADAPTER, unknownFields) {
  /**
   * OMIT_IDENTITY here means a null status is left out of the encoding entirely.
   */
  @WireField(
      tag = 1,
      adapter = "insta360.messages.ButtonStatus#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val status: ButtonStatus? = status

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCurrentButtonStatusResp) return false
    // Unrecognized tags are part of equality, so equal status values with different unknown bytes
    // are unequal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode field; 0 means not yet computed.
    var result = hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // The hash is the unknownFields hash times 37 plus the status hash, or plus 0 when status is
    // null.
    result = result * 37 + (this.status?.hashCode() ?: 0)
    hashCode = result
    return result
  }

  override fun toString(): String {
    val arrayList = ArrayList<String>()
    // An unset status prints as GetCurrentButtonStatusResp{}.
    if (status != null) arrayList += "status=$status"
    return arrayList.joinToString(", ", "GetCurrentButtonStatusResp{", "}")
  }

  fun copy(
      status: ButtonStatus? = this.status,
      unknownFields: ByteString = this.unknownFields
  ): GetCurrentButtonStatusResp = GetCurrentButtonStatusResp(status, unknownFields)

  class Builder : Message.Builder<GetCurrentButtonStatusResp, Builder>() {
    @JvmField
    var status: ButtonStatus? = null

    override fun build(): GetCurrentButtonStatusResp {
      return GetCurrentButtonStatusResp(status, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCurrentButtonStatusResp> = object :
        ProtoAdapter<GetCurrentButtonStatusResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetCurrentButtonStatusResp::class,
            "type.googleapis.com/insta360.messages.GetCurrentButtonStatusResp",
            Syntax.PROTO_3,
            null,
            "commands/get_current_button_status.proto"
        ) {
      // Size is the unknown byte count plus, when status is set, its tag, length prefix and body.
      override fun encodedSize(value: GetCurrentButtonStatusResp): Int {
        var size = value.unknownFields.size
        if (value.status != null) size += ButtonStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        return size
      }

      // The reverse writer gets unknown fields first, then the fields.
      override fun encode(writer: ReverseProtoWriter, value: GetCurrentButtonStatusResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != null) ButtonStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      override fun encode(writer: ProtoWriter, value: GetCurrentButtonStatusResp) {
        // Status is written first and the preserved unknown bytes follow it.
        if (value.status != null) ButtonStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The status is redacted by the ButtonStatus adapter and unknown bytes are discarded in the
      // returned copy.
      override fun redact(value: GetCurrentButtonStatusResp): GetCurrentButtonStatusResp =
          value.copy(
              status = value.status?.let(ButtonStatus.ADAPTER::redact),
              unknownFields = ByteString.EMPTY
          )

      override fun decode(reader: ProtoReader): GetCurrentButtonStatusResp {
        val token = reader.beginMessage()
        var status: ButtonStatus? = null
        while (true) {
          val tag = reader.nextTag()
          // nextTag gives -1 at the end of this message, which ends the loop.
          if (tag == -1) break
          when (tag) {
            // A repeated tag 1 overwrites the status read before it.
            1 -> status = ButtonStatus.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The token from beginMessage must be returned here; the result carries the tags skipped
        // in the loop as raw bytes.
        return GetCurrentButtonStatusResp(status, reader.endMessageAndGetUnknownFields(token))
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
