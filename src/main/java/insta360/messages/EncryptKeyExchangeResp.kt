/*
 * Carries the answer to an encryption key exchange: an error code and a public key as raw bytes,
 * along with their protobuf wire encoding. The companion ADAPTER does all sizing, encoding and
 * decoding. The constructor, Builder, newBuilder and copy all pass unknownFields along, so tags
 * this schema does not know survive a decode and re-encode. Fields holding their proto3 default
 * (the ENCRYPT_ERROR_UNKNOWN code or empty bytes) are left off the wire, so a decoded message
 * cannot tell an absent field from a default one.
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

class EncryptKeyExchangeResp(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.EncryptErrorCode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errorCode",
    schemaIndex = 0
  )
  @JvmField
  val error_code: EncryptErrorCode = EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "publicKey",
    schemaIndex = 1
  )
  @JvmField
  val public_key: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<EncryptKeyExchangeResp, EncryptKeyExchangeResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the unknown fields, so build() on an unchanged builder yields a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.error_code = error_code
    builder.public_key = public_key
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EncryptKeyExchangeResp) return false
    if (unknownFields != other.unknownFields) return false
    if (error_code != other.error_code) return false
    if (public_key != other.public_key) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result and 0 means not yet computed, so a message whose hash works
    // out to 0 recomputes it on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + error_code.hashCode()
      result = result * 37 + public_key.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """error_code=$error_code"""
    result += """public_key=$public_key"""
    return result.joinToString(prefix = "EncryptKeyExchangeResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    error_code: EncryptErrorCode = this.error_code,
    public_key: ByteString = this.public_key,
    unknownFields: ByteString = this.unknownFields
  ): EncryptKeyExchangeResp = EncryptKeyExchangeResp(error_code, public_key, unknownFields)

  class Builder : Message.Builder<EncryptKeyExchangeResp, Builder>() {
    // Builder fields start at the same defaults as the constructor, so build() on a fresh builder
    // gives the all-default message, which encodes to zero bytes apart from any unknown fields
    // added.
    @JvmField
    var error_code: EncryptErrorCode = EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN

    @JvmField
    var public_key: ByteString = ByteString.EMPTY

    override fun build(): EncryptKeyExchangeResp {
      return EncryptKeyExchangeResp(
        error_code = error_code,
        public_key = public_key,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<EncryptKeyExchangeResp> = object :
        ProtoAdapter<EncryptKeyExchangeResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      EncryptKeyExchangeResp::class, 
      "type.googleapis.com/insta360.messages.EncryptKeyExchangeResp", 
      Syntax.PROTO_3, 
      null, 
      "encryption.proto" 
    ) {
      override fun encodedSize(value: EncryptKeyExchangeResp): Int {
        var size = value.unknownFields.size
        // This must match encode field for field. For example, a 32-byte key adds 1 tag byte, 1
        // length byte and 32 data bytes, 34 in all; a non-default code adds its own tag and varint
        // on top.
        if (value.error_code != EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN) size += EncryptErrorCode.ADAPTER.encodedSizeWithTag(1, value.error_code)
        if (value.public_key != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.public_key)
        return size
      }

      override fun encode(writer: ProtoWriter, value: EncryptKeyExchangeResp) {
        if (value.error_code != EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN) EncryptErrorCode.ADAPTER.encodeWithTag(writer, 1, value.error_code)
        if (value.public_key != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.public_key)
        // Unknown fields go last, after the known tags, as the same stored bytes.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: EncryptKeyExchangeResp) {
        writer.writeBytes(value.unknownFields)
        if (value.public_key != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.public_key)
        if (value.error_code != EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN) EncryptErrorCode.ADAPTER.encodeWithTag(writer, 1, value.error_code)
      }

      override fun decode(reader: ProtoReader): EncryptKeyExchangeResp {
        var error_code: EncryptErrorCode = EncryptErrorCode.ENCRYPT_ERROR_UNKNOWN
        var public_key: ByteString = ByteString.EMPTY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If the number on the wire has no EncryptErrorCode constant, it is kept as a varint
            // unknown field and error_code keeps its earlier value, so re-encoding still writes
            // the raw number.
            1 -> try {
              error_code = EncryptErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag simply overwrites the earlier value, so the last occurrence wins.
            2 -> public_key = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return EncryptKeyExchangeResp(
          error_code = error_code,
          public_key = public_key,
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown fields; the error code and the public key bytes stay as they are.
      override fun redact(value: EncryptKeyExchangeResp): EncryptKeyExchangeResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
