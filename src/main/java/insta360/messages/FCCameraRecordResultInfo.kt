/*
 * Holds one proto3 record result: a task id, the current record status enum and a record duration,
 * plus unknown fields kept from decoding. The message is immutable and is changed through copy()
 * or through newBuilder() and Builder.build(). The companion ADAPTER omits the defaults, which are
 * 0 for both numbers and RECORD_COMPLETED for the status, so a completed result with zero id and
 * zero duration encodes to nothing beyond its unknown bytes.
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
 * The code treats RECORD_COMPLETED as the status default: it is never written, and a missing tag 2
 * decodes to it.
 */
class FCCameraRecordResultInfo(

    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "taskId",
        schemaIndex = 0
    )
    @JvmField
    val task_id: Long = 0,

    @WireField(
        tag = 2,
        adapter = "insta360.messages.FCCameraRecordResult#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentRecordStatus",
        schemaIndex = 1
    )
    @JvmField
    val current_record_status: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED,

    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "recordDuration",
        schemaIndex = 2
    )
    @JvmField
    val record_duration: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraRecordResultInfo, FCCameraRecordResultInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Moves each snake_case property into its camelCase builder field and carries the unknown
     * fields along.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.taskId = task_id
        builder.currentRecordStatus = current_record_status
        builder.recordDuration = record_duration
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The unknown fields take part in the comparison, so equal known values alone are not enough.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraRecordResultInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (task_id != other.task_id) return false
        if (current_record_status != other.current_record_status) return false
        if (record_duration != other.record_duration) return false
        return true
    }

    /**
     * Cached in the inherited hashCode field, where 0 means not yet computed; each field's hash is
     * folded in with the multiplier 37, starting from the hash of the unknown fields.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + task_id.hashCode()
            result = result * 37 + current_record_status.hashCode()
            result = result * 37 + record_duration.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All three fields are always printed, even at their defaults, and unknown fields never are.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """task_id=$task_id"""
        result += """current_record_status=$current_record_status"""
        result += """record_duration=$record_duration"""
        return result.joinToString(prefix="FCCameraRecordResultInfo{", separator=", ", postfix="}")
    }

    /**
     * Any argument left out keeps this instance's value, unknown fields included.
     */
    fun copy(
        task_id: Long = this.task_id,
        current_record_status: FCCameraRecordResult = this.current_record_status,
        record_duration: Int = this.record_duration,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraRecordResultInfo = FCCameraRecordResultInfo(task_id, current_record_status, record_duration,
        unknownFields)

    /**
     * The fields start at the same defaults the constructor uses, so build() on a fresh builder
     * equals FCCameraRecordResultInfo().
     */
    class Builder : Message.Builder<FCCameraRecordResultInfo, Builder>() {
        @JvmField
        var taskId: Long = 0L
        @JvmField
        var currentRecordStatus: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED
        // Carries a UINT32, so a wire value above Int.MAX_VALUE shows up negative.
        @JvmField
        var recordDuration: Int = 0

        // Builds the message; buildUnknownFields() hands over the collected unknown fields.
        override fun build(): FCCameraRecordResultInfo = FCCameraRecordResultInfo(
            task_id = taskId,
            current_record_status = currentRecordStatus,
            record_duration = recordDuration,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0

        /**
         * Proto3 adapter with its type URL, used wherever this result is nested, such as the
         * record-status field of FCCameraMainRecordStreamInfo.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraRecordResultInfo> = object : ProtoAdapter<FCCameraRecordResultInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FCCameraRecordResultInfo::class,
            "type.googleapis.com/insta360.messages.FCCameraRecordResultInfo",
            Syntax.PROTO_3,
            null,
            "camera_state_info.proto"
        ) {

            // For example, task_id = 1 alone gives 2 bytes, one for the tag-1 key and one for the
            // varint; a status of RECORD_COMPLETED adds nothing.
            override fun encodedSize(value: FCCameraRecordResultInfo): Int {
                var size = value.unknownFields.size
                if (value.task_id != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.task_id)
                if (value.current_record_status != FCCameraRecordResult.RECORD_COMPLETED) size += FCCameraRecordResult.ADAPTER.encodedSizeWithTag(2, value.current_record_status)
                if (value.record_duration != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.record_duration)
                return size
            }

            // The fields go out in ascending tag order, each skipped at its default, followed by
            // the unknown bytes.
            override fun encode(writer: ProtoWriter, value: FCCameraRecordResultInfo) {
                if (value.task_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.task_id)
                if (value.current_record_status != FCCameraRecordResult.RECORD_COMPLETED) FCCameraRecordResult.ADAPTER.encodeWithTag(writer, 2, value.current_record_status)
                if (value.record_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.record_duration)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer gets unknown fields first, then the fields from the last tag down.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraRecordResultInfo) {
                // Because the writer prepends, this order reproduces the forward layout: tags 1 to
                // 3 first, then the unknown bytes.
                writer.writeBytes(value.unknownFields)
                if (value.record_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.record_duration)
                if (value.current_record_status != FCCameraRecordResult.RECORD_COMPLETED) FCCameraRecordResult.ADAPTER.encodeWithTag(writer, 2, value.current_record_status)
                if (value.task_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.task_id)
            }

            // Absent tags leave these locals at the defaults the encoder skips, so encoding and
            // then decoding a default message returns an equal one.
            override fun decode(reader: ProtoReader): FCCameraRecordResultInfo {
                var taskId: Long = 0L
                var currentRecordStatus: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED
                var recordDuration: Int = 0
                val token = reader.beginMessage()
                while (true) {
                    // The loop ends when nextTag signals the end of this message with -1; a
                    // repeated tag keeps only its last value.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A UINT64 value above Long.MAX_VALUE is stored as a negative Long.
                        1 -> taskId = ProtoAdapter.UINT64.decode(reader)
                        // An unknown enum value is kept as an unknown varint field.
                        2 -> try { currentRecordStatus = FCCameraRecordResult.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        // A negative Int read here still gets encoded, since only 0 is skipped.
                        3 -> recordDuration = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the message begun with the token and returns the bytes of every
                // unrecognised field and unknown enum value.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraRecordResultInfo(taskId, currentRecordStatus, recordDuration, unknownFields)
            }

            // No field here is marked redacted, so only the unknown bytes are removed and all
            // three values stay.
            override fun redact(value: FCCameraRecordResultInfo): FCCameraRecordResultInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
