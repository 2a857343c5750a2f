/*
 * Carries a proto3 message with a nested RequestSendDataInformation at tag 1 and two int32 sizes,
 * actualWidth at tag 2 and actualHeight at tag 3, and converts it to and from bytes through the
 * companion ADAPTER. The nested message is null when absent and is written only when set, and each
 * int is written only when nonzero. Decoding collects the fields in whatever order their tags
 * arrive and keeps any other tag in unknownFields, which encoding appends after the known fields.
 * Redaction reaches into datainfo by calling that type's own adapter.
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
 * A width or height of 0 cannot be told apart from one that was never sent, since 0 is both the
 * default and the value that encoding leaves off the wire.
 */
class AiPhotoPsTemplateListRequest(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.RequestSendDataInformation#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val datainfo: RequestSendDataInformation? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val actualWidth: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    val actualHeight: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiPhotoPsTemplateListRequest, AiPhotoPsTemplateListRequest.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.datainfo = datainfo
        builder.actualWidth = actualWidth
        builder.actualHeight = actualHeight
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * datainfo is compared with its own equals, so two nulls match and a null never matches a set
     * message.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AiPhotoPsTemplateListRequest) return false
        if (unknownFields != other.unknownFields) return false
        if (datainfo != other.datainfo) return false
        if (actualWidth != other.actualWidth) return false
        if (actualHeight != other.actualHeight) return false
        return true
    }

    /**
     * The result is cached with 0 meaning unset. A null datainfo contributes 0, and the hash folds
     * in the unknown bytes, datainfo, width and height in that order, multiplying by 37 at each
     * step.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (datainfo?.hashCode() ?: 0)
            result = result * 37 + actualWidth.hashCode()
            result = result * 37 + actualHeight.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * datainfo is listed only when present, while both sizes are always listed, even at 0.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (datainfo != null) result += "datainfo=$datainfo"
        result += "actualWidth=$actualWidth"
        result += "actualHeight=$actualHeight"
        return result.joinToString(prefix = "AiPhotoPsTemplateListRequest{", separator = ", ", postfix = "}")
    }

    /**
     * Arguments left out keep this instance's values, so copy(actualWidth = 0) changes only the
     * width and keeps datainfo, the height and the unknown bytes.
     */
    fun copy(
        datainfo: RequestSendDataInformation? = this.datainfo,
        actualWidth: Int = this.actualWidth,
        actualHeight: Int = this.actualHeight,
        unknownFields: ByteString = this.unknownFields,
    ): AiPhotoPsTemplateListRequest = AiPhotoPsTemplateListRequest(datainfo, actualWidth, actualHeight, unknownFields)

    class Builder : Message.Builder<AiPhotoPsTemplateListRequest, Builder>() {
        @JvmField
        var datainfo: RequestSendDataInformation? = null

        @JvmField
        var actualWidth: Int = 0

        @JvmField
        var actualHeight: Int = 0

        // buildUnknownFields returns the bytes added through addUnknownFields, which is empty when
        // none were added.
        override fun build(): AiPhotoPsTemplateListRequest {
            return AiPhotoPsTemplateListRequest(
                datainfo = datainfo,
                actualWidth = actualWidth,
                actualHeight = actualHeight,
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AiPhotoPsTemplateListRequest> = object : ProtoAdapter<AiPhotoPsTemplateListRequest>(
            FieldEncoding.LENGTH_DELIMITED,
            AiPhotoPsTemplateListRequest::class,
            "type.googleapis.com/insta360.messages.AiPhotoPsTemplateListRequest",
            Syntax.PROTO_3,
            null,
            "ai_retouch.proto"
        ) {
            // Sums exactly what encode writes. For the nested message, encodedSizeWithTag counts
            // the tag, the length prefix and the inner bytes. For example, actualWidth = 1920
            // costs one tag byte plus a two-byte varint, 3 bytes, and actualHeight = 0 adds
            // nothing.
            override fun encodedSize(value: AiPhotoPsTemplateListRequest): Int {
                var size = value.unknownFields.size
                if (value.datainfo != null) {
                    size += RequestSendDataInformation.ADAPTER.encodedSizeWithTag(1, value.datainfo)
                }
                if (value.actualWidth != 0) {
                    size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.actualWidth)
                }
                if (value.actualHeight != 0) {
                    size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.actualHeight)
                }
                return size
            }

            // Writes in ascending tag order, 1 then 2 then 3, and puts the unknown bytes last.
            override fun encode(writer: ProtoWriter, value: AiPhotoPsTemplateListRequest) {
                if (value.datainfo != null) {
                    RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 1, value.datainfo)
                }
                if (value.actualWidth != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.actualWidth)
                }
                if (value.actualHeight != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 3, value.actualHeight)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Each part is prepended, so the order here is reversed (unknown bytes, height, width,
            // datainfo) to produce the same bytes as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: AiPhotoPsTemplateListRequest) {
                writer.writeBytes(value.unknownFields)
                if (value.actualHeight != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 3, value.actualHeight)
                }
                if (value.actualWidth != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.actualWidth)
                }
                if (value.datainfo != null) {
                    RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 1, value.datainfo)
                }
            }

            override fun decode(reader: ProtoReader): AiPhotoPsTemplateListRequest {
                val token = reader.beginMessage()
                var datainfo: RequestSendDataInformation? = null
                var actualWidth: Int = 0
                var actualHeight: Int = 0
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // The nested adapter reads the length-delimited payload; if tag 1 appears
                        // twice, the second message replaces the first instead of being merged
                        // with it.
                        1 -> datainfo = RequestSendDataInformation.ADAPTER.decode(reader)
                        2 -> actualWidth = ProtoAdapter.INT32.decode(reader)
                        3 -> actualHeight = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the message begun with token and hands back the bytes of every tag that
                // reached readUnknownField.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return AiPhotoPsTemplateListRequest(
                    datainfo = datainfo,
                    actualWidth = actualWidth,
                    actualHeight = actualHeight,
                    unknownFields = unknownFields,
                )
            }

            // Besides dropping the unknown bytes, passes datainfo through the nested adapter's
            // redact when it is set; a null datainfo stays null.
            override fun redact(value: AiPhotoPsTemplateListRequest): AiPhotoPsTemplateListRequest = value.copy(
                datainfo = value.datainfo?.let(RequestSendDataInformation.ADAPTER::redact),
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
