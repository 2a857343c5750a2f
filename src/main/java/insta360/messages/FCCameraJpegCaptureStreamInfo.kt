/*
 * Describes one JPEG capture stream as a proto3 message: an optional resolution message and a
 * megapixel float, plus any unrecognised bytes. The companion ADAPTER sizes, writes and reads it,
 * and omits either field when it holds its default. Builder, newBuilder and copy are the ways to
 * derive a changed instance. redact passes the resolution through its own adapter and drops the
 * unknown bytes.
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
 * A default instance, with no resolution and megapixels 0.0f, encodes to zero bytes.
 */
class FCCameraJpegCaptureStreamInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.FCCameraResolutionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var resolution: FCCameraResolutionInfo? = null,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var megapixels: Float = 0.0f,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FCCameraJpegCaptureStreamInfo, FCCameraJpegCaptureStreamInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries both fields and the unknown bytes into the Builder, so build() without changes yields
   * an equal instance.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.resolution = resolution
    builder.megapixels = megapixels
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCCameraJpegCaptureStreamInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (resolution != other.resolution) return false
    if (megapixels != other.megapixels) return false
    return true
  }

  override fun hashCode(): Int {
    // Computed on each call, since resolution and megapixels can be reassigned
    var result = unknownFields.hashCode()
    // Same fold as the other messages: the unknown bytes seed the hash, and a null resolution adds
    // 0 before the multiply by 37.
    result = result * 37 + (resolution?.hashCode() ?: 0)
    result = result * 37 + megapixels.hashCode()
    return result
  }

  /**
   * resolution is listed only when set; megapixels is always shown, even at 0.0.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (resolution != null) result += "resolution=$resolution"
    result += "megapixels=$megapixels"
    return result.joinToString(prefix = "FCCameraJpegCaptureStreamInfo{", separator = ", ",
        postfix = "}")
  }

  /**
   * Omitted arguments keep current values; the resolution message is passed on by reference.
   */
  fun copy(
    resolution: FCCameraResolutionInfo? = this.resolution,
    megapixels: Float = this.megapixels,
    unknownFields: ByteString = this.unknownFields,
  ): FCCameraJpegCaptureStreamInfo = FCCameraJpegCaptureStreamInfo(resolution, megapixels,
      unknownFields)

  class Builder : Message.Builder<FCCameraJpegCaptureStreamInfo, Builder>() {
    @JvmField
    var resolution: FCCameraResolutionInfo? = null

    @JvmField
    var megapixels: Float = 0.0f

    // Unknown bytes added to the builder are carried into the built instance.
    override fun build(): FCCameraJpegCaptureStreamInfo = FCCameraJpegCaptureStreamInfo(
        resolution = resolution,
        megapixels = megapixels,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<FCCameraJpegCaptureStreamInfo> = object :
        ProtoAdapter<FCCameraJpegCaptureStreamInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      FCCameraJpegCaptureStreamInfo::class,
      "type.googleapis.com/insta360.messages.FCCameraJpegCaptureStreamInfo",
      Syntax.PROTO_3,
      null,
      "camera_state_info.proto"
    ) {
      // equals distinguishes -0.0f from 0f, so -0.0f is sized and written while only 0.0f is
      // omitted; NaN also counts as nonzero. Both encoders use the same test, so the size always
      // matches the bytes written.
      override fun encodedSize(`value`: FCCameraJpegCaptureStreamInfo): Int {
        var size = value.unknownFields.size
        if (value.resolution != null) {
          size += FCCameraResolutionInfo.ADAPTER.encodedSizeWithTag(1, value.resolution)
        }
        if (!value.megapixels.equals(0f)) {
          size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.megapixels)
        }
        return size
      }

      // Writes resolution then megapixels, followed by the unknown bytes kept from decoding.
      override fun encode(writer: ProtoWriter, `value`: FCCameraJpegCaptureStreamInfo) {
        if (value.resolution != null) {
          FCCameraResolutionInfo.ADAPTER.encodeWithTag(writer, 1, value.resolution)
        }
        if (!value.megapixels.equals(0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.megapixels)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first
      override fun encode(writer: ReverseProtoWriter, `value`: FCCameraJpegCaptureStreamInfo) {
        // Written back to front so the output matches the forward encoder: tag 1, tag 2, then
        // unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (!value.megapixels.equals(0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.megapixels)
        }
        if (value.resolution != null) {
          FCCameraResolutionInfo.ADAPTER.encodeWithTag(writer, 1, value.resolution)
        }
      }

      // Fields missing from the input keep their defaults; if a tag repeats, the later value
      // overwrites the earlier, and unrecognised tags are stored for
      // endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): FCCameraJpegCaptureStreamInfo {
        var resolution: FCCameraResolutionInfo? = null
        var megapixels: Float = 0.0f
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> resolution = FCCameraResolutionInfo.ADAPTER.decode(reader)
            2 -> megapixels = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FCCameraJpegCaptureStreamInfo(
          resolution = resolution,
          megapixels = megapixels,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only resolution is redacted, through its own adapter; megapixels stays as is and the
      // unknown bytes are cleared.
      override fun redact(`value`: FCCameraJpegCaptureStreamInfo): FCCameraJpegCaptureStreamInfo =
          value.copy(
        resolution = value.resolution?.let(FCCameraResolutionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
