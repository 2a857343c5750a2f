/*
 * Defines the proto3 CancelAuthorization message as an immutable Wire Message with a mutable
 * Builder and a companion ProtoAdapter. The message holds a string id and a CancelStatus, and the
 * adapter is passed to the Message constructor, so sizing, encoding and decoding all go through
 * it. newBuilder, copy and Builder.build carry both fields plus any unknown field bytes kept from
 * decoding. Fields equal to their defaults, an empty id and CANCEL_AUTHORIZATION, are never
 * written, and absent fields decode back to those same defaults.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Cancel Authorization.
 */
class CancelAuthorization(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val id: String = "",
  @WireField(
    tag = 2,
    adapter = "insta360.messages.CancelStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cancelStatus",
    schemaIndex = 1
  )
  @JvmField
  val cancel_status: CancelStatus = CancelStatus.CANCEL_AUTHORIZATION,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelAuthorization, CancelAuthorization.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes into a fresh Builder, so building it
   * unchanged gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.id = id
    builder.cancel_status = cancel_status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelAuthorization) return false
    // Unknown field bytes count toward equality, so two messages with the same id and status but
    // different unread extra fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (id !=
        other.id) return false
    if (cancel_status !=
        other.cancel_status) return false
    return true
  }

  override fun hashCode(): Int {
    // Reads the cache kept in the Message base; 0 means not yet computed, so a hash that really is
    // 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + cancel_status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The id goes through Wire's sanitize, which escapes characters that would clash with the
    // comma and brace delimiters of this text form.
    result += """id=${sanitize(id)}"""
    result += """cancel_status=$cancel_status"""
    return result.joinToString(", ", "CancelAuthorization{", "}")
  }

  fun copy(
    id: String = this.id,
    cancel_status: CancelStatus = this.cancel_status,
    unknownFields: ByteString = this.unknownFields
  ): CancelAuthorization = CancelAuthorization(id, cancel_status, unknownFields)

  class Builder : Message.Builder<CancelAuthorization, Builder>() {
    @JvmField
    var id: String = ""

    @JvmField
    var cancel_status: CancelStatus = CancelStatus.CANCEL_AUTHORIZATION

    override fun build(): CancelAuthorization = CancelAuthorization(id, cancel_status,
        buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelAuthorization> = object :
        ProtoAdapter<CancelAuthorization>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelAuthorization::class, 
      "type.googleapis.com/insta360.messages.CancelAuthorization", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_authorization.proto"
    ) {
      // Must match what the encoders write: for example, id "ab" with the default status adds 1
      // key byte, 1 length byte and 2 data bytes, which is 4 bytes on top of the unknown bytes.
      override fun encodedSize(`value`: CancelAuthorization): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.cancel_status != CancelStatus.CANCEL_AUTHORIZATION) size +=
            CancelStatus.ADAPTER.encodedSizeWithTag(2, value.cancel_status)
        return size
      }

      // The reverse writer fills its buffer from the end, so writing unknown bytes, then tag 2,
      // then tag 1 leaves the output in the same order as the forward encoder below.
      override fun encode(writer: ReverseProtoWriter, `value`: CancelAuthorization) {
        writer.writeBytes(value.unknownFields)
        if (value.cancel_status != CancelStatus.CANCEL_AUTHORIZATION) 
            CancelStatus.ADAPTER.encodeWithTag(writer, 2, value.cancel_status)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun encode(writer: ProtoWriter, `value`: CancelAuthorization) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.cancel_status != CancelStatus.CANCEL_AUTHORIZATION) 
            CancelStatus.ADAPTER.encodeWithTag(writer, 2, value.cancel_status)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CancelAuthorization {
        var id: String = ""
        var cancel_status: CancelStatus = CancelStatus.CANCEL_AUTHORIZATION
        // forEachTag visits every field and returns the bytes of those passed to readUnknownField
        // or addUnknownField; a repeated tag simply overwrites the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> try {
              cancel_status = CancelStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number that CancelStatus lacks is kept as a raw varint unknown field, so
              // re-encoding preserves it, while cancel_status keeps its previous value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelAuthorization(
          id = id,
          cancel_status = cancel_status,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; id and cancel_status are kept as they are.
      override fun redact(`value`: CancelAuthorization): CancelAuthorization = value.copy(
      unknownFields = ByteString.EMPTY
    )
    }

    private const val serialVersionUID: Long = 0L
  }
}
