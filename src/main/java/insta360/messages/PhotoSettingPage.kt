/*
 * Defines a proto3 message with a boolean at tag 1 and a PageType enum at tag 2, plus the Wire
 * adapter that encodes and decodes it. Instances are immutable: Builder, copy and the build lambda
 * create new ones, and newBuilder feeds an instance back into a Builder. Every encode and decode
 * goes through the companion ADAPTER. The adapter leaves default-valued fields off the wire and
 * carries unrecognized bytes in unknownFields, so they survive a decode and re-encode.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

class PhotoSettingPage(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        jsonName = "isEnter",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val is_enter: Boolean = false,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.PhotoSettingPage${'$'}PageType#ADAPTER",
        jsonName = "pageType",
        schemaIndex = 1,
        label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val page_type: PageType = PageType.PAGE_TYPE_UNSPECIFIED,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PhotoSettingPage, PhotoSettingPage.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies unknownFields as well, so a message rebuilt from this builder re-encodes the bytes it
     * was decoded from.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.is_enter = is_enter
        builder.page_type = page_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields count here, so messages with equal known fields but different unrecognized
     * bytes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PhotoSettingPage) return false
        if (unknownFields != other.unknownFields) return false
        if (is_enter != other.is_enter) return false
        if (page_type != other.page_type) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not computed yet, so a
     * hash that works out to 0 is recomputed on every call. Each field is folded in with
     * multiplier 37: start from the unknownFields hash h, then h*37 + is_enter hash, then that *37
     * + page_type hash.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + is_enter.hashCode()
            result = result * 37 + page_type.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints both fields even at defaults and omits unknown fields, e.g.
     * PhotoSettingPage{is_enter=true, page_type=PAGE_TYPE_LUT}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """is_enter=$is_enter"""
        result += """page_type=$page_type"""
        return result.joinToString(prefix = "PhotoSettingPage{", separator = ", ", postfix = "}")
    }

    fun copy(
        is_enter: Boolean = this.is_enter,
        page_type: PageType = this.page_type,
        unknownFields: ByteString = this.unknownFields
    ): PhotoSettingPage = PhotoSettingPage(is_enter, page_type, unknownFields)

    class Builder : Message.Builder<PhotoSettingPage, Builder>() {
        @JvmField
        var is_enter: Boolean = false

        @JvmField
        var page_type: PageType = PageType.PAGE_TYPE_UNSPECIFIED

        fun is_enter(is_enter: Boolean) = apply { this.is_enter = is_enter }

        fun page_type(page_type: PageType) = apply { this.page_type = page_type }
        override fun build(): PhotoSettingPage {
            return PhotoSettingPage(
                is_enter = is_enter,
                page_type = page_type,
                unknownFields = buildUnknownFields()
            )
        }
    }

    /**
     * PAGE_TYPE_UNSPECIFIED at 0 is the proto3 default, which the encoders never write.
     */
    enum class PageType(
        override val value: Int
    ) : WireEnum {
        PAGE_TYPE_UNSPECIFIED(0),
        PAGE_TYPE_BEAUTY(1),
        PAGE_TYPE_LUT(2);

        companion object {
            /**
             * A number that fromValue maps to null makes decoding throw
             * EnumConstantNotFoundException, which PhotoSettingPage's decode catches.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<PageType> = object : EnumAdapter<PageType>(
                PageType::class,
                Syntax.PROTO_3,
                PAGE_TYPE_UNSPECIFIED
            ) {
                override fun fromValue(value: Int): PageType? = PageType.fromValue(value)
            }

            /**
             * Returns null for any number outside 0 to 2, such as 3 or -1; a new constant needs a
             * branch here or it cannot be decoded.
             */
            @JvmStatic
            fun fromValue(value: Int): PageType? = when (value) {
                0 -> PAGE_TYPE_UNSPECIFIED
                1 -> PAGE_TYPE_BEAUTY
                2 -> PAGE_TYPE_LUT
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PhotoSettingPage> = object : ProtoAdapter<PhotoSettingPage>(
            FieldEncoding.LENGTH_DELIMITED,
            PhotoSettingPage::class,
            "type.googleapis.com/insta360.messages.PhotoSettingPage",
            Syntax.PROTO_3,
            null,
            "photo_setting_page.proto"
        ) {
            // Must match what the encode methods write, as this count becomes the length prefix
            // when the message is nested. Example: is_enter true and PAGE_TYPE_LUT give 2 bytes
            // for tag 1 (key, one-byte varint) and 2 for tag 2 (key, varint 2), 4 in all plus
            // unknown bytes.
            override fun encodedSize(value: PhotoSettingPage): Int {
                var size = value.unknownFields.size
                if (value.is_enter != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.is_enter)
                if (value.page_type != PageType.PAGE_TYPE_UNSPECIFIED) size += PageType.ADAPTER.encodedSizeWithTag(2, value.page_type)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PhotoSettingPage) {
                if (value.is_enter != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.is_enter)
                if (value.page_type != PageType.PAGE_TYPE_UNSPECIFIED) PageType.ADAPTER.encodeWithTag(
                    writer,
                    2,
                    value.page_type
                )
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills from the end, so steps run opposite to the forward encoder
            // to produce the same bytes.
            override fun encode(writer: ReverseProtoWriter, `value`: PhotoSettingPage) {
                writer.writeBytes(value.unknownFields)
                if (value.page_type != PageType.PAGE_TYPE_UNSPECIFIED) PageType.ADAPTER.encodeWithTag(
                    writer,
                    2,
                    value.page_type
                )
                if (value.is_enter != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.is_enter)
            }

            // Absent fields keep their defaults; a repeated tag keeps the last value read.
            override fun decode(reader: ProtoReader): PhotoSettingPage {
                var is_enter: Boolean = false
                var page_type: PageType = PageType.PAGE_TYPE_UNSPECIFIED
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> is_enter = ProtoAdapter.BOOL.decode(reader)
                        // An unrecognized enum number is kept as a varint unknown field rather
                        // than failing, so it is written back on re-encode while page_type stays
                        // at its default.
                        2 -> try {
                            page_type = PageType.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PhotoSettingPage(
                    is_enter = is_enter,
                    page_type = page_type,
                    unknownFields = unknownFields
                )
            }

            // No field is marked for redaction, so only unknown fields are dropped.
            override fun redact(`value`: PhotoSettingPage): PhotoSettingPage = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        fun build(body: Builder.() -> Unit): PhotoSettingPage = Builder().apply(body).build()
    }
}
