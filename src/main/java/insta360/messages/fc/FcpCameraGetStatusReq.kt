/*
 * Holds two proto3 integer fields, cameraUId at tag 1 as a signed INT32 and capture_type at tag 2
 * as a UINT32, in an immutable Wire message that also keeps any unrecognized bytes seen while
 * decoding. The companion ADAPTER does all byte work: decode builds an instance from a
 * ProtoReader, the two encode methods and encodedSize write it back, and redact strips the extras.
 * Since the message never changes, newBuilder, Builder and copy are the ways to derive an altered
 * one. equals and hashCode both cover the retained unknown bytes, so equal fields alone do not
 * make two messages equal.
 */
package insta360.messages.fc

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
 * Request camera status.
 */
class FcpCameraGetStatusReq(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val cameraUId: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureType",
    schemaIndex = 1
  )
  @JvmField
  val capture_type: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FcpCameraGetStatusReq, FcpCameraGetStatusReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cameraUId = cameraUId
    builder.capture_type = capture_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcpCameraGetStatusReq) return false
    if (unknownFields != other.unknownFields) return false
    return (cameraUId == other.cameraUId)
        && (capture_type == other.capture_type)
  }

  override fun hashCode(): Int {
    // The base class caches the hash in this field, and 0 means not yet computed; a message whose
    // hash really comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cameraUId.hashCode()
      result = result * 37 + capture_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out of the text, so two unequal messages can print the same.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "cameraUId=$cameraUId"
    result += "capture_type=$capture_type"
    return result.joinToString(prefix = "FcpCameraGetStatusReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    cameraUId: Int = this.cameraUId,
    capture_type: Int = this.capture_type,
    unknownFields: ByteString = this.unknownFields
  ): FcpCameraGetStatusReq = FcpCameraGetStatusReq(cameraUId, capture_type, unknownFields)

  class Builder : Message.Builder<FcpCameraGetStatusReq, Builder>() {
    @JvmField
    var cameraUId: Int = 0

    @JvmField
    var capture_type: Int = 0

    override fun build(): FcpCameraGetStatusReq = FcpCameraGetStatusReq(
        cameraUId,
        capture_type, buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcpCameraGetStatusReq> =
        object : ProtoAdapter<FcpCameraGetStatusReq>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraGetStatusReq::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraGetStatusReq",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto"
        ) {
          override fun encodedSize(value: FcpCameraGetStatusReq): Int {
            var size = value.unknownFields.size
            // Zero fields are skipped to match OMIT_IDENTITY. With cameraUId = 3 and capture_type
            // = 2, each field costs one key byte and one value byte, so the size is 4 plus the
            // unknown-field length. A negative cameraUId is sign-extended to a 10-byte varint, so
            // -1 costs 11.
            if (value.cameraUId != 0) size +=
                ProtoAdapter.INT32.encodedSizeWithTag(1, value.cameraUId)
            // capture_type is treated as unsigned, so a wire value above Int.MAX_VALUE shows as
            // negative here but still takes at most 5 value bytes.
            if (value.capture_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.capture_type)
            return size
          }

          // This must skip exactly the fields that encodedSize skips, because a length prefix
          // taken from encodedSize has to match the bytes written here.
          override fun encode(writer: ProtoWriter, value: FcpCameraGetStatusReq) {
            if (value.cameraUId != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                1,
                value.cameraUId
            )
            if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(
                writer,
                2,
                value.capture_type
            )
            // Retained unknown bytes go after the known fields, so a decoded message re-encodes
            // with its extras kept.
            writer.writeBytes(value.unknownFields)
          }

          // ReverseProtoWriter fills its buffer back to front, so the steps run in the opposite
          // order. The output still reads tag 1, then tag 2, then the unknown bytes, the same as
          // the forward encoder.
          override fun encode(writer: ReverseProtoWriter, value: FcpCameraGetStatusReq) {
            writer.writeBytes(value.unknownFields)
            if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(
                writer,
                2,
                value.capture_type
            )
            if (value.cameraUId != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                1,
                value.cameraUId
            )
          }

          override fun decode(reader: ProtoReader): FcpCameraGetStatusReq {
            // Locals start at 0, so an absent field decodes to the proto3 default and cannot be
            // told apart from an explicit 0.
            var cameraUId: Int = 0
            var captureType: Int = 0
            // forEachTag reads every field key until the message ends and returns the bytes of the
            // tags passed to readUnknownField. If a tag repeats, the later value overwrites the
            // earlier one.
            val unknownFields = reader.forEachTag { tag ->
              when (tag) {
                1 -> cameraUId = ProtoAdapter.INT32.decode(reader)
                2 -> captureType = ProtoAdapter.UINT32.decode(reader)
                else -> reader.readUnknownField(tag)
              }
            }
            return FcpCameraGetStatusReq(
                cameraUId = cameraUId,
                capture_type = captureType,
                unknownFields = unknownFields
            )
          }

          // Only the unknown bytes are dropped. Neither field is marked as redacted, so both
          // values stay.
          override fun redact(value: FcpCameraGetStatusReq): FcpCameraGetStatusReq =
              value.copy(
                  unknownFields = ByteString.EMPTY
              )
        }

    private const val serialVersionUID: Long = 0L
  }
}
