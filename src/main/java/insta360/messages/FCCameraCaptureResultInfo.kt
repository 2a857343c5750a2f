/*
 * Reports a capture task's id together with its current capture status as an immutable proto3
 * message handled through Wire. The companion ADAPTER sizes, writes, reads and redacts it. Each
 * path treats task_id 0 and the status CAPTURE_COMPLETED as defaults that are left off the wire,
 * so a message holding only those values encodes to just its unknown fields. Decoding starts from
 * the same defaults, so a missing tag 2 reads as CAPTURE_COMPLETED rather than as no status.
 * Unknown tags and status numbers the enum lacks are carried in unknownFields and written out
 * again on encode.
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
 * These Kotlin defaults must match the values the adapter checks, because encode drops exactly
 * these values and decode fills them back in.
 */
class FCCameraCaptureResultInfo(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "taskId",
        schemaIndex = 0)
    @JvmField
    val task_id: Long = 0L,
    @WireField(
        tag = 2,
        adapter = "insta360.messages.FCCameraCaptureResult#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentCaptureStatus",
        schemaIndex = 1)
    @JvmField
    val current_capture_status: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraCaptureResultInfo, FCCameraCaptureResultInfo.Builder>(ADAPTER, unknownFields) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraCaptureResultInfo> = object : ProtoAdapter<FCCameraCaptureResultInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCameraCaptureResultInfo::class, 
            "type.googleapis.com/insta360.messages.FCCameraCaptureResultInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            // task_id is a Long written as a UINT64 varint. An id of 300 costs 1 key byte plus 2
            // varint bytes, 3 in total. A negative id takes the full 10 varint bytes, 11 with its
            // key.
            override fun encodedSize(value: FCCameraCaptureResultInfo) = value.unknownFields.size + (value.task_id.takeIf { it != 0L }?.let { UINT64.encodedSizeWithTag(1, it) } ?: 0) + (value.current_capture_status.takeIf { it != FCCameraCaptureResult.CAPTURE_COMPLETED }?.let { FCCameraCaptureResult.ADAPTER.encodedSizeWithTag(2, it) } ?: 0)

            override fun encode(writer: ProtoWriter, value: FCCameraCaptureResultInfo) {
                value.task_id.takeIf { it != 0L }?.let { UINT64.encodeWithTag(writer, 1, it) }
                value.current_capture_status.takeIf { it != FCCameraCaptureResult.CAPTURE_COMPLETED }?.let { FCCameraCaptureResult.ADAPTER.encodeWithTag(writer, 2, it) }
                writer.writeBytes(value.unknownFields)
            }

            // Writes in reverse so that the finished bytes read tag 1, then tag 2, then the
            // unknown fields, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraCaptureResultInfo): Unit = with(writer) {
                writeBytes(value.unknownFields)
                value.current_capture_status.takeIf { it != FCCameraCaptureResult.CAPTURE_COMPLETED }?.let { FCCameraCaptureResult.ADAPTER.encodeWithTag(this, 2, it) }
                value.task_id.takeIf { it != 0L }?.let { UINT64.encodeWithTag(this, 1, it) }
            }

            override fun decode(reader: ProtoReader): FCCameraCaptureResultInfo {
                var task_id: Long = 0L
                var current_capture_status: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // UINT64 decodes into a Long, so ids above Long.MAX_VALUE come back as
                        // negative numbers with the same bits.
                        1 -> task_id = UINT64.decode(reader)
                        // an unrecognised enum value is kept as an unknown field
                        2 -> try { current_capture_status = FCCameraCaptureResult.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Gathers the bytes from tags other than 1 and 2, plus any status number the enum
                // lacks. In that case current_capture_status keeps its earlier value, by default
                // CAPTURE_COMPLETED.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraCaptureResultInfo(task_id, current_capture_status, unknownFields)
            }
            // Only unknownFields are cleared; task_id and the status stay as they are.
            override fun redact(value: FCCameraCaptureResultInfo) = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }

    fun copy(task_id: Long = this.task_id, current_capture_status: FCCameraCaptureResult = this.current_capture_status, unknownFields: ByteString = this.unknownFields): FCCameraCaptureResultInfo {
        return FCCameraCaptureResultInfo(task_id, current_capture_status, unknownFields)
    }

    /**
     * Copies both fields and the retained unknown bytes, so calling build() on an unchanged
     * builder gives an instance equal to this one.
     */
    override fun newBuilder() = Builder().also {
        it.task_id = task_id
        it.current_capture_status = current_capture_status
        it.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<FCCameraCaptureResultInfo, Builder>() {
        @JvmField var task_id: Long = 0L
        @JvmField var current_capture_status: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED
        override fun build() = FCCameraCaptureResultInfo(task_id, current_capture_status, buildUnknownFields())
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraCaptureResultInfo || unknownFields != other.unknownFields || task_id != other.task_id || current_capture_status != other.current_capture_status) return false
        return true
    }

    override fun hashCode(): Int {
        // Cached in the inherited hashCode field, where 0 marks it as not yet computed, so a hash
        // of exactly 0 is recomputed on every call. The form is (u * 37 + t) * 37 + s over the
        // unknown fields, task_id and the status.
        return hashCode.takeIf { it != 0 } ?: ((unknownFields.hashCode() * 37 + task_id.hashCode()) * 37 + current_capture_status.hashCode()).also { hashCode = it }
    }

    override fun toString() = mutableListOf<String>().apply {
        add("task_id=$task_id")
        add("current_capture_status=$current_capture_status")
    }.joinToString(", ", "FCCameraCaptureResultInfo{", "}")
}
