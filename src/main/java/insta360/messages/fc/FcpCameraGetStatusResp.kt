/*
 * Wraps one proto3 signed INT32, runningStatus at tag 1, in an immutable Wire message that also
 * keeps unrecognized bytes seen while decoding. The companion ADAPTER turns bytes into an instance
 * through decode and back through either encode method, and encodedSize gives the length the
 * forward encoder writes. newBuilder, Builder and copy are how a changed instance is produced.
 * equals and hashCode include the retained unknown bytes, so those bytes decide equality together
 * with runningStatus.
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
 * Camera status response.
 */
class FcpCameraGetStatusResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val runningStatus: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FcpCameraGetStatusResp, FcpCameraGetStatusResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.runningStatus = runningStatus
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcpCameraGetStatusResp) return false
    if (unknownFields != other.unknownFields) return false
    return (runningStatus == other.runningStatus)
  }

  override fun hashCode(): Int {
    // The hash is cached in the base-class field, and 0 there means uncomputed. The unknown-field
    // hash is multiplied by 37 before runningStatus is added.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + runningStatus.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unknown bytes are not printed, so the text can hide a difference that equals would detect.
    result += "runningStatus=$runningStatus"
    return result.joinToString(prefix = "FcpCameraGetStatusResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    runningStatus: Int = this.runningStatus,
    unknownFields: ByteString = this.unknownFields
  ): FcpCameraGetStatusResp = FcpCameraGetStatusResp(runningStatus, unknownFields)

  class Builder : Message.Builder<FcpCameraGetStatusResp, Builder>() {
    @JvmField
    var runningStatus: Int = 0

    override fun build(): FcpCameraGetStatusResp = FcpCameraGetStatusResp(
        runningStatus, buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcpCameraGetStatusResp> =
        object : ProtoAdapter<FcpCameraGetStatusResp>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraGetStatusResp::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraGetStatusResp",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto"
        ) {
          override fun encodedSize(value: FcpCameraGetStatusResp): Int {
            var size = value.unknownFields.size
            // A zero runningStatus costs nothing. A value of 7 costs 2 bytes: key 0x08, then value
            // 0x07. A negative value costs 11 bytes, because INT32 sign-extends it to a 10-byte
            // varint.
            if (value.runningStatus != 0) size +=
                ProtoAdapter.INT32.encodedSizeWithTag(1, value.runningStatus)
            return size
          }

          // The zero check has to stay in step with encodedSize, or the length computed for this
          // message will not match the bytes written.
          override fun encode(writer: ProtoWriter, value: FcpCameraGetStatusResp) {
            if (value.runningStatus != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                1,
                value.runningStatus
            )
            writer.writeBytes(value.unknownFields)
          }

          override fun encode(writer: ReverseProtoWriter, value: FcpCameraGetStatusResp) {
            // The reverse writer prepends, so the unknown bytes are written first and end up last
            // in the output, as they do with the forward encode.
            writer.writeBytes(value.unknownFields)
            if (value.runningStatus != 0) ProtoAdapter.INT32.encodeWithTag(
                writer,
                1,
                value.runningStatus
            )
          }

          override fun decode(reader: ProtoReader): FcpCameraGetStatusResp {
            // A missing field leaves this at 0, the same result as an explicit 0, which is never
            // written anyway.
            var runningStatus: Int = 0
            // Every tag other than 1 is kept through readUnknownField, and a repeated tag 1 keeps
            // its last value.
            val unknownFields = reader.forEachTag { tag ->
              when (tag) {
                1 -> runningStatus = ProtoAdapter.INT32.decode(reader)
                else -> reader.readUnknownField(tag)
              }
            }
            return FcpCameraGetStatusResp(
                runningStatus = runningStatus,
                unknownFields = unknownFields
            )
          }

          // Redaction keeps runningStatus and clears only the unknown bytes.
          override fun redact(value: FcpCameraGetStatusResp): FcpCameraGetStatusResp =
              value.copy(
                  unknownFields = ByteString.EMPTY
              )
        }

    private const val serialVersionUID: Long = 0L
  }
}
