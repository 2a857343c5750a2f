/*
 * Models a reply with one optional CameraCaptureStatus under tag 1 and converts it to and from
 * protobuf bytes through the Wire ProtoAdapter in its companion object. decode keeps unrecognized
 * tags as raw bytes, and newBuilder, copy, Builder.build and both encoders carry those bytes with
 * the status. Equality and the cached hash include them as well.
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
 * With both arguments left out the reply holds no status and no unknown bytes, and its encoded
 * size is 0.
 */
class GetCurrentCaptureStatusResp(
    status: CameraCaptureStatus? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurrentCaptureStatusResp, GetCurrentCaptureStatusResp.Builder>(ADAPTER, unknownFields) {
  /**
   * OMIT_IDENTITY means a null status is not written at all rather than written as an empty
   * message.
   */
  @WireField(
      tag = 1,
      adapter = "insta360.messages.CameraCaptureStatus#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val status: CameraCaptureStatus? = status

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCurrentCaptureStatusResp) return false
    // Unknown bytes are compared first, so replies that differ only in unrecognized tags are
    // unequal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode field; 0 means not yet computed.
    var result = hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // Combines as unknownFields hash times 37 plus the status hash, using 0 when status is null.
    result = result * 37 + (this.status?.hashCode() ?: 0)
    hashCode = result
    return result
  }

  override fun toString(): String {
    val arrayList = ArrayList<String>()
    // A null status is left out, giving GetCurrentCaptureStatusResp{} for an empty reply.
    if (status != null) arrayList += "status=$status"
    return arrayList.joinToString(", ", "GetCurrentCaptureStatusResp{", "}")
  }

  /**
   * Omitted parameters keep this instance's values, so copy() alone yields an equal but separate
   * object.
   */
  fun copy(
      status: CameraCaptureStatus? = this.status,
      unknownFields: ByteString = this.unknownFields
  ): GetCurrentCaptureStatusResp = GetCurrentCaptureStatusResp(status, unknownFields)

  class Builder : Message.Builder<GetCurrentCaptureStatusResp, Builder>() {
    @JvmField
    var status: CameraCaptureStatus? = null

    override fun build(): GetCurrentCaptureStatusResp {
      return GetCurrentCaptureStatusResp(status, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCurrentCaptureStatusResp> = object :
        ProtoAdapter<GetCurrentCaptureStatusResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetCurrentCaptureStatusResp::class,
            "type.googleapis.com/insta360.messages.GetCurrentCaptureStatusResp",
            Syntax.PROTO_3,
            null,
            "commands/get_current_capture_status.proto"
        ) {
      override fun encodedSize(value: GetCurrentCaptureStatusResp): Int {
        var size = value.unknownFields.size
        // A set status adds its tag, length prefix and body to the unknown byte count; a null one
        // adds nothing.
        if (value.status != null) size +=
            CameraCaptureStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        return size
      }

      // The reverse writer gets unknown fields first, then the fields.
      override fun encode(writer: ReverseProtoWriter, value: GetCurrentCaptureStatusResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != null) CameraCaptureStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      override fun encode(writer: ProtoWriter, value: GetCurrentCaptureStatusResp) {
        // Tag 1 is written before the preserved unknown bytes, matching the order the reverse
        // writer produces.
        if (value.status != null) CameraCaptureStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // Redacts the nested status with its own adapter and drops unknown bytes in the new copy.
      override fun redact(value: GetCurrentCaptureStatusResp): GetCurrentCaptureStatusResp =
          value.copy(
              status = value.status?.let(CameraCaptureStatus.ADAPTER::redact),
              unknownFields = ByteString.EMPTY
          )

      override fun decode(reader: ProtoReader): GetCurrentCaptureStatusResp {
        val token = reader.beginMessage()
        var status: CameraCaptureStatus? = null
        while (true) {
          val tag = reader.nextTag()
          // -1 from nextTag means this message has no more fields.
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, the last decoded status is kept.
            1 -> status = CameraCaptureStatus.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Passing back the beginMessage token returns the skipped tags as bytes, which the new
        // reply keeps.
        return GetCurrentCaptureStatusResp(status, reader.endMessageAndGetUnknownFields(token))
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
