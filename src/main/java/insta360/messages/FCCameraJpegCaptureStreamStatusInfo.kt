/*
 * Defines a proto3 message, handled with Wire, that carries a JPEG capture stream's status: a
 * stream status enum, two optional nested messages, an unsigned 32-bit count and an unsigned
 * 64-bit task id. Any field equal to its proto3 default (STREAM_STATUS_NULL, null or 0) is left
 * off the wire. encodedSize and both encode paths test the same conditions, so the computed size
 * always matches the bytes written. Decode starts from the defaults and overwrites them per tag.
 * Unrecognised tags and unrecognised enum numbers go into unknownFields, so re-encoding a decoded
 * message writes them back out.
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
 * Every constructor parameter defaults to its identity value, so an instance built with no
 * arguments encodes to nothing but its unknownFields bytes.
 */
class FCCameraJpegCaptureStreamStatusInfo(
    status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL,
    stream_info: FCCameraJpegCaptureStreamInfo? = null,
    capture_status_info: FCCameraCaptureResultInfo? = null,
    estimated_remaining_count: Int = 0,
    last_jpeg_task_id: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraJpegCaptureStreamStatusInfo, FCCameraJpegCaptureStreamStatusInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY means the field is skipped on the wire when it equals its identity value; for
     * status that is STREAM_STATUS_NULL, the value the adapter below tests for.
     */
    @field:WireField(
        adapter = "insta360.messages.FCCameraStreamStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    /**
     * The property is a var, so a message can be changed after it is built, and that change shows
     * up in later equals, hashCode and encode results.
     */
    @JvmField
    var status: FCCameraStreamStatus = status

    @field:WireField(
        adapter = "insta360.messages.FCCameraJpegCaptureStreamInfo#ADAPTER",
        jsonName = "streamInfo",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var stream_info: FCCameraJpegCaptureStreamInfo? = stream_info

    @field:WireField(
        adapter = "insta360.messages.FCCameraCaptureResultInfo#ADAPTER",
        jsonName = "captureStatusInfo",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    var capture_status_info: FCCameraCaptureResultInfo? = capture_status_info

    /**
     * UINT32 is carried in a signed Kotlin Int, so wire values above Int.MAX_VALUE read back as
     * negative numbers; for example, 4294967295 arrives as -1 and still encodes because it is not
     * 0.
     */
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "estimatedRemainingCount",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    var estimated_remaining_count: Int = estimated_remaining_count

    /**
     * UINT64 is carried in a signed Long, so wire values above Long.MAX_VALUE read back as
     * negative and still encode because they are not 0L.
     */
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "lastJpegTaskId",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    var last_jpeg_task_id: Long = last_jpeg_task_id

    /**
     * Each field is assigned by reference into a fresh Builder, so the builder shares nested
     * message objects with this instance rather than copying them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.streamInfo = stream_info
        builder.captureStatusInfo = capture_status_info
        builder.estimatedRemainingCount = estimated_remaining_count
        builder.lastJpegTaskId = last_jpeg_task_id
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Nested messages are compared with their own equals, and unknownFields are compared byte for
     * byte, so two messages that differ only in unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is FCCameraJpegCaptureStreamStatusInfo) {
            return false
        }
        return unknownFields == other.unknownFields &&
            status == other.status &&
            stream_info == other.stream_info &&
            capture_status_info == other.capture_status_info &&
            estimated_remaining_count == other.estimated_remaining_count &&
            last_jpeg_task_id == other.last_jpeg_task_id
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result != 0) {
            return result
        }
        // The terms are folded left to right, multiplying by 37 before each addition and letting
        // Int overflow wrap, and a null nested message adds 0; for example, with every term 0
        // except estimated_remaining_count = 3, the result is 3.
        result = (((((((((unknownFields.hashCode() * 37) + status.hashCode()) * 37) + (stream_info?.hashCode()
            ?: 0)) * 37) + (capture_status_info?.hashCode()
            ?: 0)) * 37) + estimated_remaining_count.hashCode()) * 37) + last_jpeg_task_id.hashCode()
        // The result is also written into the hashCode field inherited from Message.
        hashCode = result
        return result
    }

    /**
     * Null nested messages are left out of the text, but status and both numbers always appear,
     * even at their defaults; unknownFields are never printed.
     */
    override fun toString(): String {
        val values = ArrayList<String>()
        values.add("status=$status")
        if (stream_info != null) {
            values.add("stream_info=$stream_info")
        }
        if (capture_status_info != null) {
            values.add("capture_status_info=$capture_status_info")
        }
        values.add("estimated_remaining_count=$estimated_remaining_count")
        values.add("last_jpeg_task_id=$last_jpeg_task_id")
        return values.joinToString(", ", "FCCameraJpegCaptureStreamStatusInfo{", "}")
    }

    /**
     * Each parameter defaults to the current value, so copy(estimated_remaining_count = 0) returns
     * a new instance that differs only in that field and shares the same nested objects.
     */
    fun copy(
        status: FCCameraStreamStatus = this.status,
        stream_info: FCCameraJpegCaptureStreamInfo? = this.stream_info,
        capture_status_info: FCCameraCaptureResultInfo? = this.capture_status_info,
        estimated_remaining_count: Int = this.estimated_remaining_count,
        last_jpeg_task_id: Long = this.last_jpeg_task_id,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraJpegCaptureStreamStatusInfo {
        return FCCameraJpegCaptureStreamStatusInfo(
            status,
            stream_info,
            capture_status_info,
            estimated_remaining_count,
            last_jpeg_task_id,
            unknownFields
        )
    }

    /**
     * The builder uses camelCase names and starts from the same defaults as the constructor;
     * build() attaches whatever bytes were given to addUnknownFields.
     */
    class Builder : Message.Builder<FCCameraJpegCaptureStreamStatusInfo, Builder>() {
        @JvmField
        var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL

        @JvmField
        var streamInfo: FCCameraJpegCaptureStreamInfo? = null

        @JvmField
        var captureStatusInfo: FCCameraCaptureResultInfo? = null

        @JvmField
        var estimatedRemainingCount: Int = 0

        @JvmField
        var lastJpegTaskId: Long = 0L

        override fun build(): FCCameraJpegCaptureStreamStatusInfo {
            return FCCameraJpegCaptureStreamStatusInfo(
                status,
                streamInfo,
                captureStatusInfo,
                estimatedRemainingCount,
                lastJpegTaskId,
                buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The adapter is length-delimited because, when this message is embedded in another, it is
         * written as length-prefixed bytes; the annotation strings such as "...#ADAPTER" name
         * fields like this one.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<FCCameraJpegCaptureStreamStatusInfo> =
            object : ProtoAdapter<FCCameraJpegCaptureStreamStatusInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                FCCameraJpegCaptureStreamStatusInfo::class,
                "type.googleapis.com/insta360.messages.FCCameraJpegCaptureStreamStatusInfo",
                Syntax.PROTO_3,
                null,
                "camera_state_info.proto"
            ) {
                // The size is the unknown bytes plus each non-default field with its tag key; for
                // example, estimated_remaining_count = 5 alone gives 0 + 1 tag byte + 1 varint
                // byte = 2.
                override fun encodedSize(value: FCCameraJpegCaptureStreamStatusInfo): Int {
                    var size = value.unknownFields.size
                    if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) {
                        size += FCCameraStreamStatus.ADAPTER.encodedSizeWithTag(1, value.status)
                    }
                    val streamInfo = value.stream_info
                    if (streamInfo != null) {
                        size += FCCameraJpegCaptureStreamInfo.ADAPTER.encodedSizeWithTag(2, streamInfo)
                    }
                    val captureStatusInfo = value.capture_status_info
                    if (captureStatusInfo != null) {
                        size += FCCameraCaptureResultInfo.ADAPTER.encodedSizeWithTag(3, captureStatusInfo)
                    }
                    if (value.estimated_remaining_count != 0) {
                        size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.estimated_remaining_count)
                    }
                    if (value.last_jpeg_task_id != 0L) {
                        size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.last_jpeg_task_id)
                    }
                    return size
                }

                // The reverse writer takes the fields last to first.
                override fun encode(writer: ReverseProtoWriter, value: FCCameraJpegCaptureStreamStatusInfo) {
                    // Writing the unknown bytes first here puts them last in the output, the same
                    // layout the forward encode produces.
                    writer.writeBytes(value.unknownFields)
                    if (value.last_jpeg_task_id != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_jpeg_task_id)
                    }
                    if (value.estimated_remaining_count != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_count)
                    }
                    val captureStatusInfo = value.capture_status_info
                    if (captureStatusInfo != null) {
                        FCCameraCaptureResultInfo.ADAPTER.encodeWithTag(writer, 3, captureStatusInfo)
                    }
                    val streamInfo = value.stream_info
                    if (streamInfo != null) {
                        FCCameraJpegCaptureStreamInfo.ADAPTER.encodeWithTag(writer, 2, streamInfo)
                    }
                    if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) {
                        FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
                    }
                }

                // Fields are written in tag order 1 to 5, with the preserved unknown bytes last.
                override fun encode(writer: ProtoWriter, value: FCCameraJpegCaptureStreamStatusInfo) {
                    if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) {
                        FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
                    }
                    val streamInfo = value.stream_info
                    if (streamInfo != null) {
                        FCCameraJpegCaptureStreamInfo.ADAPTER.encodeWithTag(writer, 2, streamInfo)
                    }
                    val captureStatusInfo = value.capture_status_info
                    if (captureStatusInfo != null) {
                        FCCameraCaptureResultInfo.ADAPTER.encodeWithTag(writer, 3, captureStatusInfo)
                    }
                    if (value.estimated_remaining_count != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_count)
                    }
                    if (value.last_jpeg_task_id != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_jpeg_task_id)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                // The locals start at the proto3 defaults, so any field missing from the input
                // keeps its default. A tag that repeats replaces its earlier value, and this
                // includes the nested messages, which are assigned rather than merged.
                override fun decode(reader: ProtoReader): FCCameraJpegCaptureStreamStatusInfo {
                    var status = FCCameraStreamStatus.STREAM_STATUS_NULL
                    var streamInfo: FCCameraJpegCaptureStreamInfo? = null
                    var captureStatusInfo: FCCameraCaptureResultInfo? = null
                    var estimatedRemainingCount = 0
                    var lastJpegTaskId = 0L
                    // The token from beginMessage must be passed to endMessageAndGetUnknownFields,
                    // which returns the bytes gathered by addUnknownField and readUnknownField
                    // during the loop.
                    val token = reader.beginMessage()
                    var tag = reader.nextTag()
                    while (tag != -1) {
                        when (tag) {
                            // For an enum number with no matching constant, status keeps its
                            // earlier value and the raw number is saved as a VARINT unknown field
                            // under tag 1; for example, a wire 99 leaves STREAM_STATUS_NULL in
                            // place and re-encodes 99 later.
                            1 -> try {
                                status = FCCameraStreamStatus.ADAPTER.decode(reader)
                            } catch (exception: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, exception.value.toLong())
                            }

                            2 -> streamInfo = FCCameraJpegCaptureStreamInfo.ADAPTER.decode(reader)
                            3 -> captureStatusInfo = FCCameraCaptureResultInfo.ADAPTER.decode(reader)
                            4 -> estimatedRemainingCount = ProtoAdapter.UINT32.decode(reader)
                            5 -> lastJpegTaskId = ProtoAdapter.UINT64.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                        tag = reader.nextTag()
                    }
                    return FCCameraJpegCaptureStreamStatusInfo(
                        status,
                        streamInfo,
                        captureStatusInfo,
                        estimatedRemainingCount,
                        lastJpegTaskId,
                        reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // Redaction recurses into each nested message through its own adapter and drops
                // all unknown bytes, while status and both numbers pass through unchanged.
                override fun redact(value: FCCameraJpegCaptureStreamStatusInfo): FCCameraJpegCaptureStreamStatusInfo {
                    return value.copy(
                        stream_info = value.stream_info?.let { FCCameraJpegCaptureStreamInfo.ADAPTER.redact(it) },
                        capture_status_info = value.capture_status_info?.let { FCCameraCaptureResultInfo.ADAPTER.redact(it) },
                        unknownFields = ByteString.EMPTY
                    )
                }
            }
    }
}
