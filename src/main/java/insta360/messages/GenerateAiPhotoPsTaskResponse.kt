/*
 * Holds a task id string and a GenerateAiPhotoPsTaskResponseError code as a proto3 message, with
 * the companion ADAPTER turning it into bytes and back. Messages come from the constructor, from
 * Builder, or from copy, and newBuilder plus build carry both fields and any retained
 * unknown-field bytes across unchanged. On encoding, a field equal to its default (empty string or
 * GENERATE_AI_PHOTO_PS_TASK_UNKNOWN) is skipped. Decoding starts from those same defaults, so a
 * skipped field comes back with its original value.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Both properties are public var fields and can change after construction, so equals, hashCode,
 * toString and the adapter read whatever values they hold at the time of the call.
 */
class GenerateAiPhotoPsTaskResponse(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "taskId",
        schemaIndex = 0
    )
    @JvmField
    var task_id: String = "",
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.GenerateAiPhotoPsTaskResponseError#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "errorCode",
        schemaIndex = 1
    )
    @JvmField
    var error_code: GenerateAiPhotoPsTaskResponseError = GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GenerateAiPhotoPsTaskResponse, GenerateAiPhotoPsTaskResponse.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder uses camelCase names for the same two fields, and unknown bytes are appended so
     * that build() returns a message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.taskId = this.task_id
        it.errorCode = this.error_code
        it.addUnknownFields(this.unknownFields)
    }

    /**
     * Each parameter defaults to the current value, so copy(taskId = "x") changes only the id and
     * keeps the error code and unknown bytes.
     */
    fun copy(
        taskId: String = this.task_id,
        errorCode: GenerateAiPhotoPsTaskResponseError = this.error_code,
        unknownFields: ByteString = this.unknownFields
    ): GenerateAiPhotoPsTaskResponse = GenerateAiPhotoPsTaskResponse(taskId, errorCode, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GenerateAiPhotoPsTaskResponse) return false
        // Unknown bytes count toward equality, so two messages with the same id and code but
        // different retained unknown fields are not equal.
        if (this.unknownFields != other.unknownFields) return false
        if (this.task_id != other.task_id) return false
        return this.error_code == other.error_code
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            // This mixes the same three parts that equals compares, in a fixed order:
            // unknown*37*37 + taskId*37 + errorCode, with Int overflow wrapping silently.
            result = unknownFields.hashCode()
            result = result * 37 + this.task_id.hashCode()
            result = result * 37 + this.error_code.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // The id is passed through sanitize before it is placed in the text, while unknown fields
        // are left out of the output entirely.
        result.add("task_id=${sanitize(this.task_id)}")
        result.add("error_code=${this.error_code}")
        return result.joinToString(prefix = "GenerateAiPhotoPsTaskResponse{", separator = ", ", postfix = "}")
    }

    /**
     * The Builder's defaults match the constructor defaults, so build() on a fresh Builder gives a
     * message equal to GenerateAiPhotoPsTaskResponse().
     */
    class Builder : Message.Builder<GenerateAiPhotoPsTaskResponse, Builder>() {
        @JvmField
        var taskId: String = ""

        @JvmField
        var errorCode: GenerateAiPhotoPsTaskResponseError = GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN

        override fun build(): GenerateAiPhotoPsTaskResponse = GenerateAiPhotoPsTaskResponse(
            task_id = this.taskId,
            error_code = this.errorCode,
            unknownFields = this.buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0

        @JvmField
        var ADAPTER: ProtoAdapter<GenerateAiPhotoPsTaskResponse> = object :
            ProtoAdapter<GenerateAiPhotoPsTaskResponse>(
                FieldEncoding.LENGTH_DELIMITED,
                GenerateAiPhotoPsTaskResponse::class,
                "type.googleapis.com/insta360.messages.GenerateAiPhotoPsTaskResponse",
                Syntax.PROTO_3,
                null,
                "ai_retouch.proto"
            ) {
            // Redaction removes only the unknown bytes, so the task id and error code remain in
            // the result.
            override fun redact(value: GenerateAiPhotoPsTaskResponse): GenerateAiPhotoPsTaskResponse = value.copy(
                unknownFields = ByteString.EMPTY
            )

            // ReverseProtoWriter fills its buffer from the end toward the front, so the unknown
            // bytes, tag 2 and tag 1 are written in reverse to get the same byte order as the
            // forward encode.
            override fun encode(writer: ReverseProtoWriter, value: GenerateAiPhotoPsTaskResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.error_code != GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN) {
                    GenerateAiPhotoPsTaskResponseError.ADAPTER.encodeWithTag(
                        writer,
                        2,
                        value.error_code
                    )
                }
                if (value.task_id != "") {
                    STRING.encodeWithTag(writer, 1, value.task_id)
                }
            }

            // Tags are written in ascending order, followed by the retained unknown bytes.
            override fun encode(writer: ProtoWriter, value: GenerateAiPhotoPsTaskResponse) {
                if (value.task_id != "") {
                    STRING.encodeWithTag(writer, 1, value.task_id)
                }
                if (value.error_code != GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN) {
                    GenerateAiPhotoPsTaskResponseError.ADAPTER.encodeWithTag(
                        writer,
                        2,
                        value.error_code
                    )
                }
                writer.writeBytes(value.unknownFields)
            }

            // Each size term uses the same skip test as encode, so the total matches the bytes
            // actually written. For example, task_id "abc" adds 1 key byte, 1 length byte and 3
            // data bytes, for 5 in total.
            override fun encodedSize(value: GenerateAiPhotoPsTaskResponse): Int {
                var result = value.unknownFields.size
                if (value.task_id != "") {
                    result += STRING.encodedSizeWithTag(1, value.task_id)
                }
                if (value.error_code != GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN) {
                    result += GenerateAiPhotoPsTaskResponseError.ADAPTER.encodedSizeWithTag(
                        2,
                        value.error_code
                    )
                }
                return result
            }

            override fun decode(reader: ProtoReader): GenerateAiPhotoPsTaskResponse {
                var taskId = ""
                var errorCode = GenerateAiPhotoPsTaskResponseError.GENERATE_AI_PHOTO_PS_TASK_UNKNOWN
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the enclosing message is used up.
                    if (tag == -1) break
                    when (tag) {
                        1 -> taskId = STRING.decode(reader)
                        // If the wire holds an enum number with no matching constant, errorCode
                        // keeps its earlier value. The raw number is saved as a varint unknown
                        // field under tag 2, so it is written back out on re-encoding.
                        2 -> try {
                            errorCode = GenerateAiPhotoPsTaskResponseError.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown bytes returned here hold every tag the switch skipped, plus any enum
                // numbers saved by the catch above.
                return GenerateAiPhotoPsTaskResponse(
                    task_id = taskId,
                    error_code = errorCode,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }
        }
    }
}
