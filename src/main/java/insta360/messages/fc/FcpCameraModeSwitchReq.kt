/*
 * Holds two proto3 integers as an immutable Wire message: cameraMode at tag 1 as a UINT32 and
 * cameraUId at tag 2 as a signed INT32, plus any unrecognized bytes met while decoding. The
 * companion ADAPTER owns the wire format. decode fills locals from a ProtoReader, the two encode
 * methods write the same bytes in opposite build directions, and encodedSize must agree with them.
 * Changes go through newBuilder, Builder or copy, which all carry the unknown bytes along. equals
 * and hashCode compare those bytes as well as both fields.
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
 * Camera mode switching.
 */
class FcpCameraModeSwitchReq(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val cameraMode: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val cameraUId: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FcpCameraModeSwitchReq, FcpCameraModeSwitchReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cameraMode = cameraMode
    builder.cameraUId = cameraUId
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcpCameraModeSwitchReq) return false
    if (unknownFields != other.unknownFields) return false
    return (cameraMode == other.cameraMode)
        && (cameraUId == other.cameraUId)
  }

  override fun hashCode(): Int {
    // Fields are folded in declaration order after the unknown-field hash, so swapping the values
    // of cameraMode and cameraUId usually changes the result. A computed 0 is not cached and is
    // recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cameraMode.hashCode()
      result = result * 37 + cameraUId.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "cameraMode=$cameraMode"
    result += "cameraUId=$cameraUId"
    return result.joinToString(prefix = "FcpCameraModeSwitchReq{", separator = ", ", postfix = "}")
  }

  /**
   * Arguments left out keep this instance's values, including unknown bytes, and a new message is
   * returned.
   */
  fun copy(
    cameraMode: Int = this.cameraMode,
    cameraUId: Int = this.cameraUId,
    unknownFields: ByteString = this.unknownFields
  ): FcpCameraModeSwitchReq = FcpCameraModeSwitchReq(cameraMode, cameraUId, unknownFields)

  /**
   * Both fields start at 0, so build on a fresh Builder yields a message that encodes to no bytes
   * at all.
   */
  class Builder : Message.Builder<FcpCameraModeSwitchReq, Builder>() {
    @JvmField
    var cameraMode: Int = 0

    @JvmField
    var cameraUId: Int = 0

    override fun build(): FcpCameraModeSwitchReq = FcpCameraModeSwitchReq(
        cameraMode,
        cameraUId, buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcpCameraModeSwitchReq> =
        object : ProtoAdapter<FcpCameraModeSwitchReq>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraModeSwitchReq::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraModeSwitchReq",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto"
        ) {
          override fun encodedSize(value: FcpCameraModeSwitchReq): Int {
            var size = value.unknownFields.size
            // Here cameraUId is tag 2, not tag 1 as in FcpCameraGetStatusReq. With cameraMode = 1
            // and cameraUId = 4 the bytes are 08 01 10 04, four in all. A negative cameraUId grows
            // to 11 bytes, while cameraMode, being unsigned, never exceeds 6.
            if (value.cameraMode != 0) size +=
                ProtoAdapter.UINT32.encodedSizeWithTag(1, value.cameraMode)
            if (value.cameraUId != 0) size +=
                ProtoAdapter.INT32.encodedSizeWithTag(2, value.cameraUId)
            return size
          }

          // Fields are written in tag order and zero fields are skipped, exactly as encodedSize
          // assumes.
          override fun encode(writer: ProtoWriter, value: FcpCameraModeSwitchReq) {
            if (value.cameraMode != 0) ProtoAdapter.UINT32.encodeWithTag(
                writer,
                1,
                value.cameraMode
            )
            if (value.cameraUId != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                2,
                value.cameraUId
            )
            writer.writeBytes(value.unknownFields)
          }

          // The reverse writer builds from the end, so unknown bytes come first, then tag 2, then
          // tag 1. This yields the same byte order as the forward encoder.
          override fun encode(writer: ReverseProtoWriter, value: FcpCameraModeSwitchReq) {
            writer.writeBytes(value.unknownFields)
            if (value.cameraUId != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                2,
                value.cameraUId
            )
            if (value.cameraMode != 0) ProtoAdapter.UINT32.encodeWithTag(
                writer,
                1,
                value.cameraMode
            )
          }

          override fun decode(reader: ProtoReader): FcpCameraModeSwitchReq {
            var cameraMode: Int = 0
            var cameraUId: Int = 0
            // Tags are read in whatever order they arrive, and a repeated tag keeps its last
            // value. Any tag other than 1 or 2 is kept through readUnknownField, and its bytes are
            // returned as unknownFields.
            val unknownFields = reader.forEachTag { tag ->
              when (tag) {
                1 -> cameraMode = ProtoAdapter.UINT32.decode(reader)
                2 -> cameraUId = ProtoAdapter.INT32.decode(reader)
                else -> reader.readUnknownField(tag)
              }
            }
            return FcpCameraModeSwitchReq(
                cameraMode = cameraMode,
                cameraUId = cameraUId,
                unknownFields = unknownFields
            )
          }

          // Both numeric fields survive redaction, and only the retained unknown bytes are
          // cleared.
          override fun redact(value: FcpCameraModeSwitchReq): FcpCameraModeSwitchReq =
              value.copy(
                  unknownFields = ByteString.EMPTY
              )
        }

    private const val serialVersionUID: Long = 0L
  }
}
