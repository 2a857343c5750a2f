/*
 * Holds a protobuf response made of a repeated list of TemplateInfo entries, an int32 diamond
 * value and an error enum, and converts it to and from the wire format with the Wire library.
 * Instances are immutable, and newBuilder and copy are the ways to get a changed one. The
 * companion ADAPTER does all encoding, decoding and redaction. Its size method and both encode
 * methods must skip the same default values, so the computed size matches the bytes written. Tags
 * the decoder does not know are kept in unknownFields and written back out.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class TemplateListResponse(
    templates: kotlin.collections.List<TemplateInfo> = emptyList(),

    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val diamond: Int = 0,

    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.TemplateListResponseError#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "errorCode",
        schemaIndex = 2
    )
    @JvmField
    val error_code: TemplateListResponseError = TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<TemplateListResponse, TemplateListResponse.Builder>(ADAPTER, unknownFields) {

    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.TemplateInfo#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 0
    )
    /**
     * Stored through immutableCopyOf, which yields an unmodifiable list. Each element is its own
     * tag-1 record, so an empty list is written as no bytes at all.
     */
    @JvmField
    val templates: kotlin.collections.List<TemplateInfo> = immutableCopyOf("templates", templates)

    /**
     * Its defaults equal the constructor defaults, so an untouched Builder builds a message equal
     * to TemplateListResponse(). Its errorCode maps to error_code on the message.
     */
    class Builder : Message.Builder<TemplateListResponse, Builder>() {
        @JvmField var templates: kotlin.collections.List<TemplateInfo> = emptyList()
        @JvmField var diamond: Int = 0
        @JvmField var errorCode: TemplateListResponseError = TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN

        override fun build(): TemplateListResponse =
            TemplateListResponse(templates, diamond, errorCode, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TemplateListResponse> =
            object : ProtoAdapter<TemplateListResponse>(
                FieldEncoding.LENGTH_DELIMITED,
                TemplateListResponse::class,
                "type.googleapis.com/insta360.messages.TemplateListResponse",
                Syntax.PROTO_3,
                null,
                "ai_retouch.proto"
            ) {
                // Must add exactly what encode writes. diamond is left out at 0 and error_code at
                // TEMPLATE_LIST_RESPONSE_UNKNOWN, following the proto3 rule that default scalars
                // are not sent, and the raw unknown bytes are added as they stand.
                override fun encodedSize(value: TemplateListResponse): Int {
                    var size = TemplateInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.templates)
                    if (value.diamond != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.diamond)
                    if (value.error_code != TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN)
                        size += TemplateListResponseError.ADAPTER.encodedSizeWithTag(3, value.error_code)
                    size += value.unknownFields.size
                    return size
                }

                override fun encode(writer: ProtoWriter, value: TemplateListResponse) {
                    TemplateInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.templates)
                    if (value.diamond != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.diamond)
                    if (value.error_code != TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN)
                        TemplateListResponseError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter fills its buffer from the end, so these steps run opposite to
                // the forward encode. The bytes still come out as tags 1, 2, 3 and then the
                // unknown fields.
                override fun encode(writer: ReverseProtoWriter, value: TemplateListResponse) {
                    writer.writeBytes(value.unknownFields)
                    if (value.error_code != TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN)
                        TemplateListResponseError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                    if (value.diamond != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.diamond)
                    TemplateInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.templates)
                }

                // Loops until nextTag returns -1. Each tag-1 record appends one TemplateInfo,
                // while a repeated tag 2 or 3 replaces the earlier value, so the last one wins.
                // Any other tag goes through readUnknownField into the returned unknownFields.
                override fun decode(reader: ProtoReader): TemplateListResponse {
                    var templates = mutableListOf<TemplateInfo>()
                    var diamond = 0
                    var errorCode = TemplateListResponseError.TEMPLATE_LIST_RESPONSE_UNKNOWN
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            1 -> templates.add(TemplateInfo.ADAPTER.decode(reader))
                            2 -> diamond = ProtoAdapter.INT32.decode(reader)
                            // For an undefined enum number, errorCode keeps its default, and the
                            // number is emitted again on encode through the unknown bytes.
                            3 -> try {
                                errorCode = TemplateListResponseError.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // Keep an unrecognised enum value as an unknown field.
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return TemplateListResponse(templates, diamond, errorCode, reader.endMessageAndGetUnknownFields(token))
                }

                // diamond and error_code stay as they are. Every TemplateInfo is redacted by its
                // own adapter, and all unknown bytes are dropped.
                override fun redact(value: TemplateListResponse): TemplateListResponse =
                    value.copy(
                        templates = value.templates.redactElements(TemplateInfo.ADAPTER),
                        unknownFields = ByteString.EMPTY
                    )
            }

        private const val serialVersionUID = 0L
    }

    /**
     * Hands over the same templates list, not a copy, and carries unknownFields over so build()
     * returns an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.templates = templates
        builder.diamond = diamond
        builder.errorCode = error_code
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields takes part in the comparison, so responses that differ only in unrecognised
     * bytes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TemplateListResponse) return false
        return unknownFields == other.unknownFields &&
                templates == other.templates &&
                diamond == other.diamond &&
                error_code == other.error_code
    }

    /**
     * Caches the result in the base class field, where 0 means not yet computed, so a hash that
     * really is 0 is recomputed on each call. Each step is the running value times 37 plus the
     * next field's hash. An Int hashes to itself, so a running value of 2 with diamond 5 gives
     * 2*37+5 = 79.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + templates.hashCode()
            result = result * 37 + diamond.hashCode()
            result = result * 37 + error_code.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * templates is left out when empty, but diamond and error_code always print, e.g.
     * TemplateListResponse{diamond=0, error_code=TEMPLATE_LIST_RESPONSE_UNKNOWN}.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        if (templates.isNotEmpty()) result.add("templates=$templates")
        result.add("diamond=$diamond")
        result.add("error_code=$error_code")
        return result.joinToString(prefix = "TemplateListResponse{", separator = ", ", postfix = "}")
    }

    /**
     * Omitted arguments keep this message's values, and redact relies on that to change only
     * templates and unknownFields.
     */
    fun copy(
        templates: kotlin.collections.List<TemplateInfo> = this.templates,
        diamond: Int = this.diamond,
        error_code: TemplateListResponseError = this.error_code,
        unknownFields: ByteString = this.unknownFields
    ): TemplateListResponse = TemplateListResponse(templates, diamond, error_code, unknownFields)
}
