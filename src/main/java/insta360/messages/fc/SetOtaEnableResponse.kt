/*
 * Holds the reply to the flag request above, a signed status code plus the resulting on/off state,
 * and converts it to and from proto3 bytes. The constructor, copy and Builder create immutable
 * values, and the companion ADAPTER serves the base Message class for every encode, decode and
 * size calculation. Fields at their defaults, code 0 and false, are left out of the encoding and
 * come back as those defaults on decode, so an all-default response with no unknown fields encodes
 * to zero bytes. Unknown tags survive a decode and re-encode round trip.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * The code field keeps its snake_case property name, while JSON output uses returnCode as the key.
 */
public class SetOtaEnableResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "returnCode",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val return_code: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val enabled: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetOtaEnableResponse, SetOtaEnableResponse.Builder>(ADAPTER, unknownFields) {
  /**
   * Hidden from Kotlin in favour of copy; Java callers get a Builder holding both field values and
   * the unknown fields.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.return_code = return_code
    builder.enabled = enabled
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two responses with the same code and flag but
   * different extra bytes from the wire are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetOtaEnableResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (return_code != other.return_code) return false
    if (enabled != other.enabled) return false
    return true
  }

  /**
   * Cached in the base class with 0 meaning not yet computed; each field folds in with a
   * multiplier of 37, so the order of these lines fixes the hash value.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + return_code.hashCode()
      result = result * 37 + enabled.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """return_code=$return_code"""
    result += """enabled=$enabled"""
    return result.joinToString(prefix = "SetOtaEnableResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(
    return_code: Int = this.return_code,
    enabled: Boolean = this.enabled,
    unknownFields: ByteString = this.unknownFields,
  ): SetOtaEnableResponse = SetOtaEnableResponse(return_code, enabled, unknownFields)

  public class Builder : Message.Builder<SetOtaEnableResponse, Builder>() {
    @JvmField
    public var return_code: Int = 0

    public fun return_code(return_code: Int): Builder {
      this.return_code = return_code
      return this
    }

    @JvmField
    public var enabled: Boolean = false

    public fun enabled(enabled: Boolean): Builder {
      this.enabled = enabled
      return this
    }

    public override fun build(): SetOtaEnableResponse = SetOtaEnableResponse(
      return_code = return_code,
      enabled = enabled,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetOtaEnableResponse> = object :
        ProtoAdapter<SetOtaEnableResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetOtaEnableResponse::class, 
      "type.googleapis.com/insta360.messages.fc.SetOtaEnableResponse", 
      PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // Must agree exactly with both encoders. For example, code 3 with enabled true gives 2 bytes
      // for field 1 plus 2 for field 2, 4 in all; a negative code is sign-extended to a 10-byte
      // varint, so code -1 alone takes 11 bytes.
      public override fun encodedSize(`value`: SetOtaEnableResponse): Int {
        var size = value.unknownFields.size
        if (value.return_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1,
            value.return_code)
        if (value.enabled != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.enabled)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: SetOtaEnableResponse) {
        if (value.return_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.return_code)
        if (value.enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enabled)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter writes back to front, so the unknown fields and then field 2 are
      // emitted first to come out in the same order as the forward encoder: field 1, field 2,
      // unknown fields.
      public override fun encode(writer: ReverseProtoWriter, `value`: SetOtaEnableResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enabled)
        if (value.return_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.return_code)
      }

      // Fields are accepted in any order; a repeated tag overwrites the earlier value, and
      // unmatched tags are kept in the unknown-field bytes that forEachTag returns.
      public override fun decode(reader: ProtoReader): SetOtaEnableResponse {
        var return_code: Int = 0
        var enabled: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> return_code = ProtoAdapter.INT32.decode(reader)
            2 -> enabled = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetOtaEnableResponse(
          return_code = return_code,
          enabled = enabled,
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown fields; the status code and flag stay as they are.
      public override fun redact(`value`: SetOtaEnableResponse): SetOtaEnableResponse =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
