/*
 * Wraps one opaque byte payload in a proto3 message and converts it to and from the protobuf wire
 * format. Values come from the constructor, from copy or from the mutable Builder. All
 * serialization goes through the shared ADAPTER, which writes field 1 only when the payload is
 * non-empty and carries unrecognized fields through a decode and encode round trip unchanged.
 * Equality and hashing cover both the payload and those unknown fields.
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

public class UploadGps(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val gps: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UploadGps, UploadGps.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder = Builder().also {
    it.gps = gps
    it.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UploadGps) return false
    if (unknownFields != other.unknownFields) return false
    if (gps != other.gps) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 means not yet computed, so a message whose
   * computed hash happens to be 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + gps.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """gps=$gps"""
    return result.joinToString(prefix = "UploadGps{", separator = ", ", postfix = "}")
  }

  public fun copy(gps: ByteString = this.gps, unknownFields: ByteString = this.unknownFields):
      UploadGps = UploadGps(gps, unknownFields)

  public class Builder : Message.Builder<UploadGps, Builder>() {
    @JvmField
    public var gps: ByteString = ByteString.EMPTY

    public override fun build(): UploadGps = UploadGps(
      gps = gps,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<UploadGps> = object : ProtoAdapter<UploadGps>(
      FieldEncoding.LENGTH_DELIMITED,
      UploadGps::class,
      "type.googleapis.com/insta360.messages.UploadGps",
      Syntax.PROTO_3,
      null,
      "commands/upload_gps.proto"
    ) {
      public override fun encodedSize(`value`: UploadGps): Int {
        var size = value.unknownFields.size
        // An empty payload is the proto3 default and adds nothing to the size, which matches
        // encode, since encode skips it too.
        if (value.gps != ByteString.EMPTY) size +=
            ProtoAdapter.BYTES.encodedSizeWithTag(1, value.gps)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: UploadGps) {
        if (value.gps != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.gps)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits bytes back to front, so unknown fields are written first here and
      // land after field 1 in the output. This gives the same order that the forward encode
      // produces.
      public override fun encode(writer: ReverseProtoWriter, `value`: UploadGps) {
        writer.writeBytes(value.unknownFields)
        if (value.gps != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.gps)
      }

      public override fun decode(reader: ProtoReader): UploadGps {
        var gps: ByteString = ByteString.EMPTY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last occurrence wins, because each read
            // overwrites gps.
            1 -> gps = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UploadGps(
          gps = gps,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are stripped, and the gps payload is kept as it is.
      public override fun redact(`value`: UploadGps): UploadGps = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
