/*
 * Holds one proto3 record-stream snapshot: a stream status enum, optional codec and record-result
 * sub-messages, an estimated remaining duration and a last record task id, plus any unknown fields
 * kept from decoding. Instances are immutable, so changes go through copy() or through
 * newBuilder() and Builder.build(). Those two paths map the snake_case properties to camelCase
 * builder fields and back. The companion ADAPTER sizes, encodes, decodes and redacts the message,
 * skipping every field that holds its default and handing the two nested messages to their own
 * adapters. equals and hashCode cover all five fields plus the unknown fields.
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

class FCCameraMainRecordStreamInfo(

    @WireField(
        tag = 1,
        adapter = "insta360.messages.FCCameraStreamStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL,

    @WireField(
        tag = 2,
        adapter = "insta360.messages.FCCameraStreamCodecInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "codecInfo",
        schemaIndex = 1
    )
    @JvmField
    val codec_info: FCCameraStreamCodecInfo? = null,

    @WireField(
        tag = 3,
        adapter = "insta360.messages.FCCameraRecordResultInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "recordStatusInfo",
        schemaIndex = 2
    )
    @JvmField
    val record_status_info: FCCameraRecordResultInfo? = null,

    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "estimatedRemainingDuration",
        schemaIndex = 3
    )
    @JvmField
    val estimated_remaining_duration: Int = 0,

    @WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "lastRecordTaskId",
        schemaIndex = 4
    )
    @JvmField
    val last_record_task_id: Long = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraMainRecordStreamInfo, FCCameraMainRecordStreamInfo.Builder>(ADAPTER, unknownFields) {
    // Copies every field and the unknown fields into a fresh Builder, so calling build() on an
    // unchanged builder gives a message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.codecInfo = codec_info
        builder.recordStatusInfo = record_status_info
        builder.estimatedRemainingDuration = estimated_remaining_duration
        builder.lastRecordTaskId = last_record_task_id
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Unknown fields count toward equality, so two messages with the same known values but
    // different retained unknown bytes are not equal; nested messages are compared through their
    // own equals.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraMainRecordStreamInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        if (codec_info != other.codec_info) return false
        if (record_status_info != other.record_status_info) return false
        if (estimated_remaining_duration != other.estimated_remaining_duration) return false
        if (last_record_task_id != other.last_record_task_id) return false
        return true
    }

    // The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
    // message whose hash really is 0 is recomputed on every call; each step multiplies by 37 and
    // adds the next field's hash, with a null nested message counting as 0.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + (codec_info?.hashCode() ?: 0)
            result = result * 37 + (record_status_info?.hashCode() ?: 0)
            result = result * 37 + estimated_remaining_duration.hashCode()
            result = result * 37 + last_record_task_id.hashCode()
            hashCode = result
        }
        return result
    }

    // Null nested messages are left out, while status and both numbers always appear, so a default
    // instance prints as FCCameraMainRecordStreamInfo{status=STREAM_STATUS_NULL,
    // estimated_remaining_duration=0, last_record_task_id=0}; unknown fields are never printed.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        if (codec_info != null) result += """codec_info=$codec_info"""
        if (record_status_info != null) result += """record_status_info=$record_status_info"""
        result += """estimated_remaining_duration=$estimated_remaining_duration"""
        result += """last_record_task_id=$last_record_task_id"""
        return result.joinToString(prefix="FCCameraMainRecordStreamInfo{", separator=", ", postfix="}")
    }

    // Every argument defaults to this instance's value, so unknown fields carry over unless a new
    // ByteString is passed.
    fun copy(
        status: FCCameraStreamStatus = this.status,
        codec_info: FCCameraStreamCodecInfo? = this.codec_info,
        record_status_info: FCCameraRecordResultInfo? = this.record_status_info,
        estimated_remaining_duration: Int = this.estimated_remaining_duration,
        last_record_task_id: Long = this.last_record_task_id,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraMainRecordStreamInfo = FCCameraMainRecordStreamInfo(status, codec_info, record_status_info,
        estimated_remaining_duration, last_record_task_id, unknownFields)

    // Mutable counterpart of the message; its fields start at the same defaults as the constructor
    // parameters.
    class Builder : Message.Builder<FCCameraMainRecordStreamInfo, Builder>() {
        @JvmField
        var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL
        @JvmField
        var codecInfo: FCCameraStreamCodecInfo? = null
        @JvmField
        var recordStatusInfo: FCCameraRecordResultInfo? = null
        // Carries a UINT32, so a wire value above Int.MAX_VALUE is held here as a negative Int.
        @JvmField
        var estimatedRemainingDuration: Int = 0
        @JvmField
        var lastRecordTaskId: Long = 0L

        // Builds the message; buildUnknownFields() hands over the collected unknown fields.
        override fun build(): FCCameraMainRecordStreamInfo = FCCameraMainRecordStreamInfo(
            status = status,
            codec_info = codecInfo,
            record_status_info = recordStatusInfo,
            estimated_remaining_duration = estimatedRemainingDuration,
            last_record_task_id = lastRecordTaskId,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0

        /**
         * Registered with proto3 syntax and the type URL used when the message is packed by name;
         * nested fields of this type go through this adapter.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraMainRecordStreamInfo> = object : ProtoAdapter<FCCameraMainRecordStreamInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FCCameraMainRecordStreamInfo::class,
            "type.googleapis.com/insta360.messages.FCCameraMainRecordStreamInfo",
            Syntax.PROTO_3,
            null,
            "camera_state_info.proto"
        ) {

            // Must skip exactly the fields that encode skips, because a length-delimited parent
            // writes this number as the length prefix. For example, with only
            // estimated_remaining_duration = 300 set, the tag-4 varint key takes 1 byte and 300
            // takes 2 varint bytes, giving 3 plus the unknown-field bytes.
            override fun encodedSize(value: FCCameraMainRecordStreamInfo): Int {
                var size = value.unknownFields.size
                if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) size += FCCameraStreamStatus.ADAPTER.encodedSizeWithTag(1, value.status)
                if (value.codec_info != null) size += FCCameraStreamCodecInfo.ADAPTER.encodedSizeWithTag(2, value.codec_info)
                if (value.record_status_info != null) size += FCCameraRecordResultInfo.ADAPTER.encodedSizeWithTag(3, value.record_status_info)
                if (value.estimated_remaining_duration != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.estimated_remaining_duration)
                if (value.last_record_task_id != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.last_record_task_id)
                return size
            }

            // Writes fields in ascending tag order, omits each one that holds its default, and
            // then appends the unknown bytes unchanged.
            override fun encode(writer: ProtoWriter, value: FCCameraMainRecordStreamInfo) {
                if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
                if (value.codec_info != null) FCCameraStreamCodecInfo.ADAPTER.encodeWithTag(writer, 2, value.codec_info)
                if (value.record_status_info != null) FCCameraRecordResultInfo.ADAPTER.encodeWithTag(writer, 3, value.record_status_info)
                if (value.estimated_remaining_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_duration)
                if (value.last_record_task_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_record_task_id)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer gets unknown fields first, then the fields from the last tag down.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraMainRecordStreamInfo) {
                // ReverseProtoWriter prepends each write, so putting the unknown bytes down first
                // and then tags 5 to 1 gives the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.last_record_task_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.last_record_task_id)
                if (value.estimated_remaining_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.estimated_remaining_duration)
                if (value.record_status_info != null) FCCameraRecordResultInfo.ADAPTER.encodeWithTag(writer, 3, value.record_status_info)
                if (value.codec_info != null) FCCameraStreamCodecInfo.ADAPTER.encodeWithTag(writer, 2, value.codec_info)
                if (value.status != FCCameraStreamStatus.STREAM_STATUS_NULL) FCCameraStreamStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
            }

            // Locals start at the defaults, so any tag missing from the input leaves its field at
            // that default.
            override fun decode(reader: ProtoReader): FCCameraMainRecordStreamInfo {
                var status: FCCameraStreamStatus = FCCameraStreamStatus.STREAM_STATUS_NULL
                var codecInfo: FCCameraStreamCodecInfo? = null
                var recordStatusInfo: FCCameraRecordResultInfo? = null
                var estimatedRemainingDuration: Int = 0
                var lastRecordTaskId: Long = 0L
                // The token must be handed back to endMessageAndGetUnknownFields, which closes
                // this nested message on the shared reader.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up; if a tag repeats,
                    // the later value replaces the earlier one, and nested messages are not
                    // merged.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // An unknown enum value is kept as an unknown varint field.
                        1 -> try { status = FCCameraStreamStatus.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        // The nested adapter reads only the length-delimited bytes of this field.
                        2 -> codecInfo = FCCameraStreamCodecInfo.ADAPTER.decode(reader)
                        3 -> recordStatusInfo = FCCameraRecordResultInfo.ADAPTER.decode(reader)
                        4 -> estimatedRemainingDuration = ProtoAdapter.UINT32.decode(reader)
                        // A UINT64 above Long.MAX_VALUE ends up as a negative Long.
                        5 -> lastRecordTaskId = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Gathers every byte sequence passed to readUnknownField and addUnknownField
                // during the loop.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraMainRecordStreamInfo(status, codecInfo, recordStatusInfo, estimatedRemainingDuration, lastRecordTaskId, unknownFields)
            }

            // Nested messages are redacted by their own adapters and unknown bytes are dropped;
            // status and both numbers stay unchanged because no field here is marked redacted.
            override fun redact(value: FCCameraMainRecordStreamInfo): FCCameraMainRecordStreamInfo = value.copy(
                codec_info = value.codec_info?.let { FCCameraStreamCodecInfo.ADAPTER.redact(it) },
                record_status_info = value.record_status_info?.let { FCCameraRecordResultInfo.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
