/*
 * Holds a protobuf message pairing an int32 template id with an optional
 * RequestSendDataInformation message and an error enum, and converts it to and from the wire
 * format through the Wire library. Objects are immutable and are changed only by building new ones
 * through newBuilder or copy. The companion ADAPTER encodes, decodes and redacts. encodedSize and
 * both encode methods must agree on the skipped fields: template_id at 0, datainfo when null, and
 * error_code at its UNKNOWN constant. Unrecognised tags survive a decode and re-encode in
 * unknownFields.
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
 * datainfo is the one nullable field, where null means the nested message was absent. The other
 * fields always hold a value, falling back to their defaults.
 */
class TemplateThumbnailInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "templateId",
        schemaIndex = 0
    )
    @JvmField
    val template_id: Int = 0,

    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.RequestSendDataInformation#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val datainfo: RequestSendDataInformation? = null,

    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.TemplateThumbnailInfoError#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "errorCode",
        schemaIndex = 2
    )
    @JvmField
    val error_code: TemplateThumbnailInfoError = TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<TemplateThumbnailInfo, TemplateThumbnailInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Defaults match the constructor, so an untouched Builder builds a message equal to
     * TemplateThumbnailInfo(). Its templateId, dataInfo and errorCode map to template_id, datainfo
     * and error_code.
     */
    class Builder : Message.Builder<TemplateThumbnailInfo, Builder>() {
        @JvmField var templateId: Int = 0
        @JvmField var dataInfo: RequestSendDataInformation? = null
        @JvmField var errorCode: TemplateThumbnailInfoError = TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN

        override fun build(): TemplateThumbnailInfo =
            TemplateThumbnailInfo(templateId, dataInfo, errorCode, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TemplateThumbnailInfo> =
            object : ProtoAdapter<TemplateThumbnailInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                TemplateThumbnailInfo::class,
                "type.googleapis.com/insta360.messages.TemplateThumbnailInfo",
                Syntax.PROTO_3,
                null,
                "ai_retouch.proto"
            ) {
                // Starts from the unknown bytes instead of adding them last. Because it is only a
                // sum, this order differs from encode without changing the result, as long as the
                // same three skips are kept.
                override fun encodedSize(value: TemplateThumbnailInfo): Int {
                    var size = value.unknownFields.size
                    if (value.template_id != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.template_id)
                    // The nested message's size comes from its own adapter through
                    // encodedSizeWithTag, which counts its tag and length prefix as well as its
                    // body.
                    if (value.datainfo != null) size += RequestSendDataInformation.ADAPTER.encodedSizeWithTag(2, value.datainfo)
                    if (value.error_code != TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN)
                        size += TemplateThumbnailInfoError.ADAPTER.encodedSizeWithTag(3, value.error_code)
                    return size
                }

                override fun encode(writer: ProtoWriter, value: TemplateThumbnailInfo) {
                    if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.template_id)
                    if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 2, value.datainfo)
                    if (value.error_code != TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN)
                        TemplateThumbnailInfoError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter writes from the end backwards, so tag 3 goes in before tag 1
                // here and the final bytes match the forward encode's order.
                override fun encode(writer: ReverseProtoWriter, value: TemplateThumbnailInfo) {
                    writer.writeBytes(value.unknownFields)
                    if (value.error_code != TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN)
                        TemplateThumbnailInfoError.ADAPTER.encodeWithTag(writer, 3, value.error_code)
                    if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 2, value.datainfo)
                    if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.template_id)
                }

                // Loops until nextTag returns -1, and a tag that appears twice replaces the
                // earlier value. A second tag-2 message therefore replaces the first rather than
                // merging into it. Other tags are kept by readUnknownField.
                override fun decode(reader: ProtoReader): TemplateThumbnailInfo {
                    var template_id = 0
                    var datainfo: RequestSendDataInformation? = null
                    var error_code = TemplateThumbnailInfoError.TEMPLATE_THUMBNAIL_INFO_UNKNOWN
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            1 -> template_id = ProtoAdapter.INT32.decode(reader)
                            2 -> datainfo = RequestSendDataInformation.ADAPTER.decode(reader)
                            // An undefined enum number leaves error_code at
                            // TEMPLATE_THUMBNAIL_INFO_UNKNOWN, while the number itself is kept for
                            // re-encoding.
                            3 -> try {
                                error_code = TemplateThumbnailInfoError.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // Keep an unrecognised enum value as an unknown field.
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return TemplateThumbnailInfo(template_id, datainfo, error_code, reader.endMessageAndGetUnknownFields(token))
                }

                // A present datainfo is redacted by its own adapter, and null stays null.
                // template_id and error_code are kept, and all unknown bytes are dropped.
                override fun redact(value: TemplateThumbnailInfo): TemplateThumbnailInfo =
                    value.copy(
                        datainfo = value.datainfo?.let { RequestSendDataInformation.ADAPTER.redact(it) },
                        unknownFields = ByteString.EMPTY
                    )
            }

        private const val serialVersionUID = 0L
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.templateId = template_id
        builder.dataInfo = datainfo
        builder.errorCode = error_code
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes are compared too. datainfo uses the nested message's equals, with two nulls
     * counting as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TemplateThumbnailInfo) return false
        return unknownFields == other.unknownFields &&
                template_id == other.template_id &&
                datainfo == other.datainfo &&
                error_code == other.error_code
    }

    /**
     * Cached in the base class field, with 0 meaning not yet computed. A null datainfo adds 0, so
     * a running value of 3 gives 3*37+0 = 111 at that step. template_id adds its own value, as an
     * Int hashes to itself.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + template_id.hashCode()
            result = result * 37 + (datainfo?.hashCode() ?: 0)
            result = result * 37 + error_code.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * datainfo is printed only when present, while template_id and error_code always appear, e.g.
     * TemplateThumbnailInfo{template_id=0, error_code=TEMPLATE_THUMBNAIL_INFO_UNKNOWN}.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("template_id=$template_id")
        if (datainfo != null) result.add("datainfo=$datainfo")
        result.add("error_code=$error_code")
        return result.joinToString(prefix = "TemplateThumbnailInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Defaults keep this object's values, which lets redact replace only datainfo and
     * unknownFields.
     */
    fun copy(
        template_id: Int = this.template_id,
        datainfo: RequestSendDataInformation? = this.datainfo,
        error_code: TemplateThumbnailInfoError = this.error_code,
        unknownFields: ByteString = this.unknownFields
    ): TemplateThumbnailInfo = TemplateThumbnailInfo(template_id, datainfo, error_code, unknownFields)
}
