/*
 * Defines an immutable proto3 message carrying a task id, an optional nested
 * RequestSendDataInformation, an error enum and a thumbnail name, together with the Wire adapter
 * that sizes, writes, reads and redacts it. encodedSize and both encode overloads skip any field
 * still at its default. decode rebuilds the object from tags 1 to 4 and keeps every other tag as
 * unknown fields. newBuilder, copy and Builder.build all go through the primary constructor, so
 * the four fields and unknownFields travel together however an instance is made.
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

class PerformAiPhotoPsTaskResponse(
    task_id: String = "",
    datainfo: RequestSendDataInformation? = null,
    error_code: PerformAiPhotoPsTaskResponseError = PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN,
    request_airetouch_thumbnailname: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PerformAiPhotoPsTaskResponse, PerformAiPhotoPsTaskResponse.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PerformAiPhotoPsTaskResponse> = object : ProtoAdapter<PerformAiPhotoPsTaskResponse>(
            FieldEncoding.LENGTH_DELIMITED,
            PerformAiPhotoPsTaskResponse::class,
            "type.googleapis.com/insta360.messages.PerformAiPhotoPsTaskResponse",
            Syntax.PROTO_3,
            null,
            "ai_retouch.proto"
        ) {
            // Must agree with what encode writes, because this size becomes the length prefix when
            // the message is nested. Example: task_id "ab" with everything else at its default
            // gives 1 key byte + 1 length byte + 2 data bytes = 4, plus unknownFields.size.
            override fun encodedSize(value: PerformAiPhotoPsTaskResponse): Int {
                var size = value.unknownFields.size
                if (value.task_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.task_id)
                if (value.datainfo != null) size += RequestSendDataInformation.ADAPTER.encodedSizeWithTag(2, value.datainfo)
                // A response whose code is PERFORM_AI_PHOTO_PS_TASK_UNKNOWN carries no tag 3, and
                // decode maps an absent tag 3 back to that same constant, so the value survives a
                // round trip.
                if (value.error_code != PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN)
                    size += PerformAiPhotoPsTaskResponseError.ADAPTER.encodedSizeWithTag(3, value.error_code)
                if (value.request_airetouch_thumbnailname != "")
                    size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.request_airetouch_thumbnailname)
                return size
            }

            // Fields go out in ascending tag order, and the retained unknown fields are appended
            // after all known tags.
            override fun encode(writer: ProtoWriter, value: PerformAiPhotoPsTaskResponse) {
                if (value.task_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.task_id)
                if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 2, value.datainfo)
                if (value.error_code != PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN)
                    PerformAiPhotoPsTaskResponseError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                if (value.request_airetouch_thumbnailname != "")
                    ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_airetouch_thumbnailname)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so these steps run in the mirror
            // order of the forward encode. The finished bytes match it: tags 1 to 4, then unknown
            // fields.
            override fun encode(writer: ReverseProtoWriter, value: PerformAiPhotoPsTaskResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.request_airetouch_thumbnailname != "")
                    ProtoAdapter.STRING.encodeWithTag(writer, 4, value.request_airetouch_thumbnailname)
                if (value.error_code != PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN)
                    PerformAiPhotoPsTaskResponseError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 2, value.datainfo)
                if (value.task_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.task_id)
            }

            // Locals start at the proto3 defaults, so an absent tag leaves its default. A tag seen
            // twice keeps the later value, and for datainfo the later message replaces the earlier
            // one.
            override fun decode(reader: ProtoReader): PerformAiPhotoPsTaskResponse {
                var task_id: String = ""
                var datainfo: RequestSendDataInformation? = null
                var error_code: PerformAiPhotoPsTaskResponseError = PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN
                var request_airetouch_thumbnailname: String = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> task_id = ProtoAdapter.STRING.decode(reader)
                        2 -> datainfo = RequestSendDataInformation.ADAPTER.decode(reader)
                        // An enum number with no matching constant throws. The raw number is
                        // stored as a varint unknown field instead, so error_code stays at
                        // PERFORM_AI_PHOTO_PS_TASK_UNKNOWN, but a later encode still emits the
                        // original number through unknownFields.
                        3 -> try { error_code = PerformAiPhotoPsTaskResponseError.ADAPTER.decode(reader) }
                             catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        4 -> request_airetouch_thumbnailname = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PerformAiPhotoPsTaskResponse(task_id, datainfo, error_code, request_airetouch_thumbnailname, reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction recurses into datainfo through its own adapter and drops unknownFields.
            // task_id, error_code and the thumbnail name are returned unchanged.
            override fun redact(value: PerformAiPhotoPsTaskResponse): PerformAiPhotoPsTaskResponse = value.copy(
                datainfo = value.datainfo?.let { RequestSendDataInformation.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }

    /**
     * OMIT_IDENTITY means the field is skipped on write while it equals its default. jsonName is
     * the camel-case key used by JSON adapters.
     */
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1, jsonName = "taskId")
    @JvmField
    val task_id: String = task_id

    @WireField(adapter = "insta360.messages.RequestSendDataInformation#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val datainfo: RequestSendDataInformation? = datainfo

    @WireField(adapter = "insta360.messages.PerformAiPhotoPsTaskResponseError#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3, jsonName = "errorCode")
    @JvmField
    val error_code: PerformAiPhotoPsTaskResponseError = error_code

    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4, jsonName = "requestAiretouchThumbnailname")
    @JvmField
    val request_airetouch_thumbnailname: String = request_airetouch_thumbnailname

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.task_id = task_id
        builder.datainfo = datainfo
        builder.error_code = error_code
        builder.request_airetouch_thumbnailname = request_airetouch_thumbnailname
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PerformAiPhotoPsTaskResponse) return false
        // unknownFields takes part in equality. Two responses with the same known fields but
        // different unrecognized tags, such as an unmatched error number, are therefore unequal.
        if (unknownFields != other.unknownFields) return false
        if (task_id != other.task_id) return false
        if (datainfo != other.datainfo) return false
        if (error_code != other.error_code) return false
        if (request_airetouch_thumbnailname != other.request_airetouch_thumbnailname) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is a cache inherited from Message, where 0 means not yet computed, so a
        // combination that really hashes to 0 is recomputed on every call. Fields are folded in
        // declaration order with multiplier 37, after unknownFields.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + task_id.hashCode()
            result = result * 37 + (datainfo?.hashCode() ?: 0)
            result = result * 37 + error_code.hashCode()
            result = result * 37 + request_airetouch_thumbnailname.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val parts = mutableListOf<String>()
        parts.add("task_id=${sanitize(task_id)}")
        // datainfo is left out when null, while empty strings and the default enum are still
        // printed.
        if (datainfo != null) parts.add("datainfo=$datainfo")
        parts.add("error_code=$error_code")
        parts.add("request_airetouch_thumbnailname=${sanitize(request_airetouch_thumbnailname)}")
        return parts.joinToString(prefix = "PerformAiPhotoPsTaskResponse{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps the current value; redact relies on this to replace only
     * datainfo and unknownFields.
     */
    fun copy(
        task_id: String = this.task_id,
        datainfo: RequestSendDataInformation? = this.datainfo,
        error_code: PerformAiPhotoPsTaskResponseError = this.error_code,
        request_airetouch_thumbnailname: String = this.request_airetouch_thumbnailname,
        unknownFields: ByteString = this.unknownFields
    ): PerformAiPhotoPsTaskResponse {
        return PerformAiPhotoPsTaskResponse(task_id, datainfo, error_code, request_airetouch_thumbnailname, unknownFields)
    }

    /**
     * Mutable staging area whose defaults match the message constructor; build gathers added
     * unknown fields through buildUnknownFields.
     */
    class Builder : Message.Builder<PerformAiPhotoPsTaskResponse, Builder>() {
        @JvmField var task_id: String = ""
        @JvmField var datainfo: RequestSendDataInformation? = null
        @JvmField var error_code: PerformAiPhotoPsTaskResponseError = PerformAiPhotoPsTaskResponseError.PERFORM_AI_PHOTO_PS_TASK_UNKNOWN
        @JvmField var request_airetouch_thumbnailname: String = ""

        override fun build(): PerformAiPhotoPsTaskResponse {
            return PerformAiPhotoPsTaskResponse(
                task_id = task_id,
                datainfo = datainfo,
                error_code = error_code,
                request_airetouch_thumbnailname = request_airetouch_thumbnailname,
                unknownFields = buildUnknownFields()
            )
        }
    }
}
