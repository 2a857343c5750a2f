/*
 * Wraps one enum-valued protobuf field, page (tag 1), in a message whose other tags are kept as
 * unknown fields. The ADAPTER writes page through APP_PAGE_TYPE.ADAPTER only when it is not
 * Page_None, so Page_None and an absent field read back alike. Decoding moves a page number the
 * enum lacks into unknown fields, so re-encoding sends it on. Builder, newBuilder() and copy()
 * carry page and unknownFields between instances.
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

class SyncAppPage(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.APP_PAGE_TYPE#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val page: APP_PAGE_TYPE = APP_PAGE_TYPE.Page_None,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SyncAppPage, SyncAppPage.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.page = page
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SyncAppPage) return false
        if (unknownFields != other.unknownFields) return false
        // page is compared with ===, so two messages match only when they hold the same constant
        // instance.
        return page === other.page
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // After the first non-zero sum the result is cached in the inherited hashCode field:
            // unknown-field hash times 37 plus the page hash.
            result = result * 37 + page.hashCode()
            hashCode = result
        }
        return result
    }


    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """page=$page"""
        return result.joinToString(prefix = "SyncAppPage{", separator = ", ", postfix = "}")
    }

    fun copy(
        page: APP_PAGE_TYPE = this.page,
        unknownFields: ByteString = this.unknownFields
    ): SyncAppPage = SyncAppPage(page, unknownFields)

    class Builder : Message.Builder<SyncAppPage, Builder>() {
        @JvmField
        var page: APP_PAGE_TYPE = APP_PAGE_TYPE.Page_None

        override fun build(): SyncAppPage = SyncAppPage(
            page = page,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SyncAppPage> = object : ProtoAdapter<SyncAppPage>(
            FieldEncoding.LENGTH_DELIMITED,
            SyncAppPage::class,
            "type.googleapis.com/insta360.messages.SyncAppPage",
            Syntax.PROTO_3,
            null,
            "app_page.proto"
        ) {
            override fun encodedSize(`value`: SyncAppPage): Int {
                var size = value.unknownFields.size
                // Skipping Page_None means a default message costs only its unknown fields.
                if (value.page != APP_PAGE_TYPE.Page_None) size += APP_PAGE_TYPE.ADAPTER.encodedSizeWithTag(1, value.page)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: SyncAppPage) {
                if (value.page != APP_PAGE_TYPE.Page_None) APP_PAGE_TYPE.ADAPTER.encodeWithTag(writer, 1, value.page)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: SyncAppPage) {
                writer.writeBytes(value.unknownFields)
                if (value.page != APP_PAGE_TYPE.Page_None) APP_PAGE_TYPE.ADAPTER.encodeWithTag(writer, 1, value.page)
            }

            override fun decode(reader: ProtoReader): SyncAppPage {
                // Starts at Page_None, the value kept when tag 1 never appears or carries only
                // numbers the enum lacks.
                var page: APP_PAGE_TYPE = APP_PAGE_TYPE.Page_None
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A later valid tag 1 replaces an earlier one. A number the enum lacks
                        // leaves page as it was and is stored as a VARINT unknown field under tag
                        // 1, so encode writes that number out again after the known fields.
                        1 -> try {
                            page = APP_PAGE_TYPE.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unknown enum value is kept as an unknown field.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SyncAppPage(
                    page = page,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clearing unknown fields also discards any unrecognised page numbers kept there,
            // while page itself is unchanged.
            override fun redact(`value`: SyncAppPage): SyncAppPage = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
