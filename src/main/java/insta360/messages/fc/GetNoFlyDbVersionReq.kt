/*
 * Models a protobuf request with an empty body, whose only state is the unknown-field bytes
 * captured on decode. The companion ADAPTER reads every tag into that buffer, and both encoders
 * copy it back unchanged, so extra fields from a newer schema survive a round trip. Builder, copy
 * and newBuilder just hand the buffer along.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

public class GetNoFlyDbVersionReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetNoFlyDbVersionReq, GetNoFlyDbVersionReq.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder starts with nothing but these unknown bytes, so building it again gives an equal
   * request.
   */
  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  public fun copy(unknown_fields: ByteString = unknownFields): GetNoFlyDbVersionReq =
      GetNoFlyDbVersionReq(unknown_fields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetNoFlyDbVersionReq) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages that have fields; it hashes only the unknown bytes, which is
   * all that equals compares.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "GetNoFlyDbVersionReq{}"

  public class Builder : Message.Builder<GetNoFlyDbVersionReq, Builder>() {
    public override fun build(): GetNoFlyDbVersionReq = GetNoFlyDbVersionReq(
      buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetNoFlyDbVersionReq> = object :
        ProtoAdapter<GetNoFlyDbVersionReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetNoFlyDbVersionReq::class, 
      "type.googleapis.com/insta360.messages.fc.GetNoFlyDbVersionReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/no_fly_db_update.proto"
    ) {
      public override fun encodedSize(value: GetNoFlyDbVersionReq): Int {
        // The size equals the retained unknown byte count, so a request with no extras encodes to
        // zero bytes.
        var size = 0
        size += value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GetNoFlyDbVersionReq) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: GetNoFlyDbVersionReq) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): GetNoFlyDbVersionReq {
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return GetNoFlyDbVersionReq(
          unknownFields = unknownFields
        )
      }

      // Redaction drops the unknown bytes, leaving a request equal to a freshly built one.
      public override fun redact(value: GetNoFlyDbVersionReq): GetNoFlyDbVersionReq =
          value.copy(
        unknown_fields = ByteString.EMPTY
      )
    }
  }
}
