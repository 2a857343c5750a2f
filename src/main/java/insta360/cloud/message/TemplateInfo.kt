/*
 * Models a proto3 message with one int32 field, templateId at tag 1, as an immutable Wire message.
 * It comes with a builder, copy, equality, a cached hash and a ProtoAdapter for the binary form.
 * Under the omit-identity rule, zero is never written: size and both encode paths skip the field
 * when templateId is 0, and decode starts from 0. A missing field and an explicit zero therefore
 * read back the same. Unrecognised tags are kept in unknownFields and written after the known
 * field.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class TemplateInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val templateId: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<TemplateInfo, TemplateInfo.Builder>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.templateId = templateId
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TemplateInfo) return false
        if (unknownFields != other.unknownFields) return false
        // Equal only when both the id and the preserved unknown bytes match.
        if (templateId != other.templateId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + templateId.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Unlike the omit-identity encoding, the id is always printed, so a default message shows
        // "TemplateInfo{templateId=0}".
        result += """templateId=$templateId"""
        return result.joinToString(
            prefix = "TemplateInfo{",
            separator = ", ",
            postfix = "}",
        )
    }

    /**
     * Any changed value goes through the constructor again, which leaves the original instance
     * untouched.
     */
    fun copy(
        templateId: Int = this.templateId,
        unknownFields: ByteString = this.unknownFields,
    ): TemplateInfo = TemplateInfo(templateId, unknownFields)

    class Builder : Message.Builder<TemplateInfo, Builder>() {
        @JvmField
        var templateId: Int = 0

        override fun build(): TemplateInfo =
            TemplateInfo(
                templateId = templateId,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TemplateInfo> =
            object : ProtoAdapter<TemplateInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                TemplateInfo::class,
                "type.googleapis.com/insta360.cloud.message.TemplateInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_data.proto",
            ) {
                override fun encodedSize(value: TemplateInfo): Int {
                    var size = value.unknownFields.size
                    // A non-zero id costs one tag byte plus its varint: 300 gives 1 + 2 = 3 bytes.
                    // A negative id is sign-extended to a ten-byte varint, so -1 gives 11.
                    if (value.templateId != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.templateId)
                    return size
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: TemplateInfo,
                ) {
                    // Reverse writer: unknown bytes go in first so that they end up after tag 1 in
                    // the output, matching the ProtoWriter overload below.
                    writer.writeBytes(value.unknownFields)
                    if (value.templateId != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.templateId)
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: TemplateInfo,
                ) {
                    if (value.templateId != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.templateId)
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): TemplateInfo {
                    var templateId = 0
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            // If tag 1 appears more than once, each read overwrites the last, so
                            // the final occurrence wins.
                            1 -> templateId = ProtoAdapter.INT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return TemplateInfo(
                        templateId = templateId,
                        unknownFields = reader.endMessageAndGetUnknownFields(token),
                    )
                }

                // Only unknown bytes are stripped; templateId passes through unchanged.
                override fun redact(value: TemplateInfo): TemplateInfo =
                    value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
            }

        private const val serialVersionUID: Long = 0L
    }
}
