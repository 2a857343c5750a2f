/*
 * Holds one snapshot of a DNG capture stream's state as a proto3 message: a status enum, two
 * optional nested messages, a uint32 count and a uint64 task id, plus any bytes the decoder did
 * not recognise. The companion ADAPTER does all wire work, and encodedSize, both encode overloads
 * and decode test the same defaults. A field left at its default (STREAM_STATUS_NULL, null or 0)
 * is therefore neither sized nor written, and reading it back yields that default again. Builder
 * and copy are two routes to a changed instance: newBuilder feeds Builder.build, and redact
 * rebuilds through copy.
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
 * Every field is a public var, so an instance can change after it is built or decoded; equals,
 * hashCode, toString and the encoders read the current values at each call.
 */
class FCCameraDngCaptureStreamStatusInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.FCCameraStreamStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FCCameraDngCaptureStreamInfo#ADAPTER",
    jsonName = "streamInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var stream_info: FCCameraDngCaptureStreamInfo? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.FCCameraCaptureResultInfo#ADAPTER",
    jsonName = "captureStatusInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var capture_status_info: FCCameraCaptureResultInfo? = null,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "estimatedRemainingCount",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  var estimated_remaining_count: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "lastDngTaskId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  var last_dng_task_id: Long = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FCCameraDngCaptureStreamStatusInfo,
    FCCameraDngCaptureStreamStatusInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Moves every field, including the unknown bytes, into a fresh Builder whose names are
   * camelCase, so build() on an untouched builder gives an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.streamInfo = stream_info
    builder.captureStatusInfo = capture_status_info
    builder.estimatedRemainingCount = estimated_remaining_count
    builder.lastDngTaskId = last_dng_task_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes are compared first, so two instances with the same five fields but different
   * unrecognised data are unequal; nested messages are compared through their own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCCameraDngCaptureStreamStatusInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (stream_info != other.stream_info) return false
    if (capture_status_info != other.capture_status_info) return false
    if (estimated_remaining_count != other.estimated_remaining_count) return false
    if (last_dng_task_id != other.last_dng_task_id) return false
    return true
  }

  override fun hashCode(): Int {
    // Not read back from the message, since the fields can be reassigned after a call
    var result = 0
    // The hash is recomputed from the current field values on every call.
    if (result == 0) {
      // Starts from the unknown bytes and folds in each field by multiplying by 37, with a null
      // nested message counting as 0, so instances that are equal under equals give the same hash.
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + (stream_info?.hashCode() ?: 0)
      result = result * 37 + (capture_status_info?.hashCode() ?: 0)
      result = result * 37 + estimated_remaining_count.hashCode()
      result = result * 37 + last_dng_task_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Status and both numbers are always listed, even at their defaults, while a null nested message
   * is left out; the unknown bytes never appear in the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "status=$status"
    if (stream_info != null) result += "stream_info=$stream_info"
    if (capture_status_info != null) result += "capture_status_info=$capture_status_info"
    result += "estimated_remaining_count=$estimated_remaining_count"
    result += "last_dng_task_id=$last_dng_task_id"
    return result.joinToString(prefix = "FCCameraDngCaptureStreamStatusInfo{", separator = ", ",
        postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; the nested messages are handed to the new
   * instance by reference, not cloned.
   */
  fun copy(
    status: FCCameraStreamStatus = this.status,
    stream_info: FCCameraDngCaptureStreamInfo? = this.stream_info,
    capture_status_info: FCCameraCaptureResultInfo? = this.capture_status_info,
    estimated_remaining_count: Int = this.estimated_remaining_count,
    last_dng_task_id: Long = this.last_dng_task_id,
    unknownFields: ByteString = this.unknownFields,
  ): FCCameraDngCaptureStreamStatusInfo = FCCameraDngCaptureStreamStatusInfo(status, stream_info,
      capture_status_info, estimated_remaining_count, last_dng_task_id, unknownFields)

  /**
   * Mutable staging for a new instance; its defaults match the message's, so any field never set
   * stays at the proto3 default.
   */
  class Builder : Message.Builder<FCCameraDngCaptureStreamStatusInfo, Builder>() {
    @JvmField
    var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL

    @JvmField
    var streamInfo: FCCameraDngCaptureStreamInfo? = null

    @JvmField
    var captureStatusInfo: FCCameraCaptureResultInfo? = null

    @JvmField
    var estimatedRemainingCount: Int = 0

    @JvmField
    var lastDngTaskId: Long = 0

    // buildUnknownFields gathers whatever was added through addUnknownFields, including the bytes
    // newBuilder carried over.
    override fun build(): FCCameraDngCaptureStreamStatusInfo = FCCameraDngCaptureStreamStatusInfo(
        status = status,
        stream_info = streamInfo,
        capture_status_info = captureStatusInfo,
        estimated_remaining_count = estimatedRemainingCount,
        last_dng_task_id = lastDngTaskId,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Passed to the Message superclass and named by string in the WireField annotations of
     * messages that embed this one; the type URL, PROTO_3 syntax and proto file name describe the
     * message to Wire.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<FCCameraDngCaptureStreamStatusInfo> = object :
        ProtoAdapter<FCCameraDngCaptureStreamStatusInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      FCCameraDngCaptureStreamStatusInfo::class,
      "type.googleapis.com/insta360.messages.FCCameraDngCaptureStreamStatusInfo",
      Syntax.PROTO_3,
      null,
      "camera_state_info.proto"
    ) {
      // Must apply exactly the conditions the encoders use, because the result becomes the length
      // prefix when this message is nested; a field that is sized but not written would misalign
      // the bytes that follow.
      override fun encodedSize(`value`: FCCameraDngCaptureStreamStatusInfo): Int {
        var size = value.unknownFields.size
        // Identity comparison against the single default constant decides whether status is on the
        // wire.
        if (value.status !== FCCameraStreamStatus.STREAM_STATUS_NULL) {
          size += FCCameraStreamStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        }
        if (value.stream_info != null) {
          size += FCCameraDngCaptureStreamInfo.ADAPTER.encodedSizeWithTag(2, value.stream_info)
        }
        if (value.capture_status_info != null) {
          size += FCCameraCaptureResultInfo.ADAPTER.encodedSizeWithTag(3,
              value.capture_status_info)
        }
        // Zero is the proto3 default and is skipped; since the uint32 count is held in an Int,
        // values above Int.MAX_VALUE show up here as negatives, which are nonzero and still
        // encoded.
        if (value.estimated_remaining_count != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.estimated_remaining_count)
        }
        if (value.last_dng_task_id != 0L) {
          size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.last_dng_task_id)
        }
        return size
      }

      // Writes tags 1 to 5 in ascending order and the unknown bytes last, so unrecognised fields
      // kept by decode survive a round trip.
      override fun encode(writer: ProtoWriter, `value`: FCCameraDngCaptureStreamStatusInfo) {
        if (value.status !== FCCameraStreamStatus.STREAM_STATUS_NULL) {
          FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        }
        if (value.stream_info != null) {
          FCCameraDngCaptureStreamInfo.ADAPTER.encodeWithTag(writer, 2, value.stream_info)
        }
        if (value.capture_status_info != null) {
          FCCameraCaptureResultInfo.ADAPTER.encodeWithTag(writer, 3, value.capture_status_info)
        }
        if (value.estimated_remaining_count != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_count)
        }
        if (value.last_dng_task_id != 0L) {
          ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_dng_task_id)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first
      override fun encode(writer: ReverseProtoWriter, `value`: FCCameraDngCaptureStreamStatusInfo) {
        // Each write lands in front of what is already written, so the finished bytes read tag 1
        // through 5 followed by the unknown bytes, the same as the forward encoder produces.
        writer.writeBytes(value.unknownFields)
        if (value.last_dng_task_id != 0L) {
          ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_dng_task_id)
        }
        if (value.estimated_remaining_count != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_count)
        }
        if (value.capture_status_info != null) {
          FCCameraCaptureResultInfo.ADAPTER.encodeWithTag(writer, 3, value.capture_status_info)
        }
        if (value.stream_info != null) {
          FCCameraDngCaptureStreamInfo.ADAPTER.encodeWithTag(writer, 2, value.stream_info)
        }
        if (value.status !== FCCameraStreamStatus.STREAM_STATUS_NULL) {
          FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        }
      }

      // Locals start at the defaults, so a tag absent from the input leaves its field at the
      // default; a tag seen twice keeps only its last value, and a repeated nested message
      // replaces the earlier one rather than merging with it.
      override fun decode(reader: ProtoReader): FCCameraDngCaptureStreamStatusInfo {
        var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL
        var streamInfo: FCCameraDngCaptureStreamInfo? = null
        var captureStatusInfo: FCCameraCaptureResultInfo? = null
        var estimatedRemainingCount: Int = 0
        var lastDngTaskId: Long = 0
        // The token must go back to endMessageAndGetUnknownFields once nextTag returns -1; that
        // call returns the bytes of every tag that readUnknownField or the enum fallback stored.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              status = FCCameraStreamStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> streamInfo = FCCameraDngCaptureStreamInfo.ADAPTER.decode(reader)
            3 -> captureStatusInfo = FCCameraCaptureResultInfo.ADAPTER.decode(reader)
            4 -> estimatedRemainingCount = ProtoAdapter.UINT32.decode(reader)
            5 -> lastDngTaskId = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FCCameraDngCaptureStreamStatusInfo(
          status = status,
          stream_info = streamInfo,
          capture_status_info = captureStatusInfo,
          estimated_remaining_count = estimatedRemainingCount,
          last_dng_task_id = lastDngTaskId,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Nested messages are redacted through their own adapters and unknown bytes are dropped,
      // while status and both numbers pass through unchanged.
      override fun redact(`value`: FCCameraDngCaptureStreamStatusInfo):
          FCCameraDngCaptureStreamStatusInfo = value.copy(
        stream_info = value.stream_info?.let(FCCameraDngCaptureStreamInfo.ADAPTER::redact),
        capture_status_info = value.capture_status_info?.let(FCCameraCaptureResultInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
