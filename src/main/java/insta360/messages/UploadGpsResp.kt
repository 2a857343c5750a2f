/*
 * Represents a proto3 message that declares no fields, so the ADAPTER keeps every byte it reads as
 * unknown fields and writes those bytes back verbatim. Equality, hashing and encoded size depend
 * only on those retained bytes.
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

public class UploadGpsResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UploadGpsResp, UploadGpsResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UploadGpsResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike the messages that have fields, this hash is not cached and is recomputed from the
   * unknown fields on every call.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The text form is fixed and never shows the retained unknown bytes, so two unequal instances
   * can print the same text.
   */
  public override fun toString(): String = "UploadGpsResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): UploadGpsResp =
      UploadGpsResp(unknownFields)

  public class Builder : Message.Builder<UploadGpsResp, Builder>() {
    public override fun build(): UploadGpsResp = UploadGpsResp(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<UploadGpsResp> = object : ProtoAdapter<UploadGpsResp>(
      FieldEncoding.LENGTH_DELIMITED,
      UploadGpsResp::class,
      "type.googleapis.com/insta360.messages.UploadGpsResp",
      Syntax.PROTO_3,
      null,
      "commands/upload_gps.proto"
    ) {
      public override fun encodedSize(`value`: UploadGpsResp): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: UploadGpsResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: UploadGpsResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): UploadGpsResp {
        // Every tag, whatever its number, is routed to readUnknownField, so an empty input yields
        // an instance with empty unknown fields.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return UploadGpsResp(
          unknownFields = unknownFields
        )
      }

      // Redacting leaves an instance equal to one built with no arguments.
      public override fun redact(`value`: UploadGpsResp): UploadGpsResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
