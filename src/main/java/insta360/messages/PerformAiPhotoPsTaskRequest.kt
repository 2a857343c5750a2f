/*
 * Wraps one string, task_id, as a proto3 message on the Wire runtime, with a Builder whose field
 * is called taskId and a companion ADAPTER that encodes and decodes it. The size method and both
 * encode paths leave out an empty task_id in the same way, and decode rebuilds an immutable
 * instance while keeping unrecognised tags as unknownFields, which newBuilder, copy, equals and
 * hashCode carry along.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class PerformAiPhotoPsTaskRequest(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "taskId",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val task_id: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PerformAiPhotoPsTaskRequest, PerformAiPhotoPsTaskRequest.Builder>(ADAPTER, unknownFields) {
    /**
     * Maps task_id onto the builder's taskId field and carries over the unknown bytes, so build()
     * on an untouched builder gives an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.taskId = task_id
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PerformAiPhotoPsTaskRequest) return false
        if (unknownFields != other.unknownFields) return false
        if (task_id != other.task_id) return false
        return true
    }

    override fun hashCode(): Int {
        // Cached in the inherited field; 0 means not computed yet.
        var result = hashCode
        // A hash that happens to come out as 0 matches the not-computed marker and is recomputed
        // on each call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + task_id.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * task_id goes through Wire's sanitize, which backslash-escapes characters such as commas and
     * braces so they cannot be mistaken for the surrounding layout.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """task_id=${sanitize(task_id)}"""
        return result.joinToString(prefix = "PerformAiPhotoPsTaskRequest{", separator = ", ", postfix = "}")
    }

    fun copy(task_id: String = this.task_id, unknownFields: ByteString =
            this.unknownFields): PerformAiPhotoPsTaskRequest = PerformAiPhotoPsTaskRequest(task_id =
            task_id, unknownFields = unknownFields)

    /**
     * Its property is named taskId while the message property is task_id; newBuilder and build
     * translate between the two.
     */
    class Builder : Message.Builder<PerformAiPhotoPsTaskRequest, PerformAiPhotoPsTaskRequest.Builder>() {
        @JvmField
        var taskId: String = ""

        override fun build(): PerformAiPhotoPsTaskRequest = PerformAiPhotoPsTaskRequest(task_id =
                taskId, unknownFields = buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<PerformAiPhotoPsTaskRequest> =
                object : ProtoAdapter<PerformAiPhotoPsTaskRequest>(
            FieldEncoding.LENGTH_DELIMITED, 
            PerformAiPhotoPsTaskRequest::class, 
            "type.googleapis.com/insta360.messages.PerformAiPhotoPsTaskRequest", 
            Syntax.PROTO_3, 
            null, 
            "ai_retouch.proto"
        ) {
            // Must match the encode checks exactly; e.g. task_id = "abc" gives 1 tag byte + 1
            // length byte + 3 UTF-8 bytes = 5, while an empty task_id adds nothing and only the
            // unknown bytes count.
            override fun encodedSize(value: PerformAiPhotoPsTaskRequest): Int {
                var size = value.unknownFields.size
                if (value.task_id != "")
                    size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.task_id)
                return size
            }

            // Writes field 1 before the unknown bytes, so retained unrecognised data follows the
            // known field.
            override fun encode(writer: ProtoWriter, value: PerformAiPhotoPsTaskRequest) {
                if (value.task_id != "")
                    ProtoAdapter.STRING.encodeWithTag(writer, 1, value.task_id)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer back to front, so unknown fields go in first.
            override fun encode(writer: ReverseProtoWriter, value: PerformAiPhotoPsTaskRequest) {
                writer.writeBytes(value.unknownFields)
                if (value.task_id != "")
                    ProtoAdapter.STRING.encodeWithTag(writer, 1, value.task_id)
            }

            override fun decode(reader: ProtoReader): PerformAiPhotoPsTaskRequest {
                // A missing field 1 leaves this default, and a repeated field 1 keeps only the
                // last string read.
                var task_id: String = ""
                // The token ties beginMessage to endMessageAndGetUnknownFields, which returns the
                // bytes skipped by readUnknownField.
                val token = reader.beginMessage()
                while (true) {
                    val tmpTag = reader.nextTag()
                    when (tmpTag) {
                        -1 -> break
                        1 -> task_id = STRING.decode(reader)
                        else -> reader.readUnknownField(tmpTag)
                    }
                }
                return PerformAiPhotoPsTaskRequest(
                    task_id = task_id,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // With no redacted field, redaction keeps task_id and strips only the unknown bytes.
            override fun redact(value: PerformAiPhotoPsTaskRequest):
                    PerformAiPhotoPsTaskRequest = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
