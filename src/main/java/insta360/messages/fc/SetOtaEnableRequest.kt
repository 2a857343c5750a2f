/*
 * Carries a single on/off flag as a proto3 message and converts it to and from protobuf bytes.
 * Instances are immutable and come from the constructor, copy or the Builder, while the companion
 * ADAPTER does all sizing, encoding, decoding and redaction for the base Message class. A false
 * flag is never written, so a false request encodes to nothing but its unknown fields, and
 * decoding bytes without field 1 yields false. Unknown fields read from the wire are kept and
 * written back unchanged.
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

public class SetOtaEnableRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val enable: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetOtaEnableRequest, SetOtaEnableRequest.Builder>(ADAPTER, unknownFields) {
  /**
   * Hidden from Kotlin, where copy is used instead; Java callers get a Builder preloaded with the
   * flag and unknown fields, so building it unchanged returns an equal message.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.enable = enable
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetOtaEnableRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (enable != other.enable) return false
    return true
  }

  /**
   * The hash is cached in the base class, where 0 means not yet computed; a result that itself
   * comes out as 0 is simply recomputed on each call.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + enable.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """enable=$enable"""
    return result.joinToString(prefix = "SetOtaEnableRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(enable: Boolean = this.enable, unknownFields: ByteString = this.unknownFields):
      SetOtaEnableRequest = SetOtaEnableRequest(enable, unknownFields)

  public class Builder : Message.Builder<SetOtaEnableRequest, Builder>() {
    @JvmField
    public var enable: Boolean = false

    public fun enable(enable: Boolean): Builder {
      this.enable = enable
      return this
    }

    public override fun build(): SetOtaEnableRequest = SetOtaEnableRequest(
      enable = enable,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetOtaEnableRequest> = object :
        ProtoAdapter<SetOtaEnableRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetOtaEnableRequest::class, 
      "type.googleapis.com/insta360.messages.fc.SetOtaEnableRequest", 
      PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // Must match both encode methods byte for byte: with enable true the field adds one tag byte
      // (field 1, varint type) and one value byte, so a request without unknown fields is 2 bytes
      // long, and with false it is 0 bytes.
      public override fun encodedSize(`value`: SetOtaEnableRequest): Int {
        var size = value.unknownFields.size
        if (value.enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.enable)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: SetOtaEnableRequest) {
        if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so the unknown fields go first
      // here to end up after field 1, the same layout the forward encoder produces.
      public override fun encode(writer: ReverseProtoWriter, `value`: SetOtaEnableRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
      }

      // Field 1 may appear more than once and each occurrence overwrites the last; every other tag
      // is copied into the unknown-field bytes that forEachTag returns.
      public override fun decode(reader: ProtoReader): SetOtaEnableRequest {
        var enable: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> enable = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetOtaEnableRequest(
          enable = enable,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; the flag value is kept.
      public override fun redact(`value`: SetOtaEnableRequest): SetOtaEnableRequest =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
