/*
 * Models a proto3 message that pairs an int32 index with two optional nested messages, ViewData
 * and AspectRatio, and holds the Wire adapter that converts it to and from bytes. Sizing and
 * writing skip clipindex when it is 0 and skip each nested message when it is null. Nested sizing,
 * writing, reading and redaction are handed to ViewData.ADAPTER and AspectRatio.ADAPTER. Unknown
 * tags seen while decoding are kept and written back after the known fields, and copy and
 * newBuilder both carry them, so a round trip does not lose them.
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

/**
 * A null nested field and an absent tag are the same state: encode writes nothing for null, and
 * decode leaves null when the tag is missing.
 */
class ClipDefaultViewData(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val clipindex: Int = 0,
    @field:WireField(adapter = "insta360.cloud.message.ViewData#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val defaultViewData: ViewData? = null,
    @field:WireField(adapter = "insta360.cloud.message.AspectRatio#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val defaultAspect: AspectRatio? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ClipDefaultViewData, ClipDefaultViewData.Builder>(
    ADAPTER, unknownFields
) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ClipDefaultViewData> = object : ProtoAdapter<ClipDefaultViewData>(
            FieldEncoding.LENGTH_DELIMITED,
            ClipDefaultViewData::class,
            "type.googleapis.com/insta360.cloud.message.ClipDefaultViewData",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            override fun encodedSize(value: ClipDefaultViewData): Int {
                var size = value.unknownFields.size
                // A small non-negative clipindex such as 5 costs 2 bytes, one for the key and one
                // for the varint. A negative index is sign-extended to a 10-byte varint, which
                // gives 11.
                if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipindex)
                // A nested message costs its key, a varint length prefix and its own encoded size,
                // so this figure relies on ViewData.ADAPTER sizing the same bytes it later writes.
                if (value.defaultViewData != null) size += ViewData.ADAPTER.encodedSizeWithTag(
                    2, value.defaultViewData
                )
                if (value.defaultAspect != null) size += AspectRatio.ADAPTER.encodedSizeWithTag(
                    3, value.defaultAspect
                )
                return size
            }

            // Fields are written in tag order 1, 2, 3, followed by the preserved unknown bytes,
            // and each condition must match the one in encodedSize.
            override fun encode(writer: ProtoWriter, value: ClipDefaultViewData) {
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
                if (value.defaultViewData != null) ViewData.ADAPTER.encodeWithTag(
                    writer, 2, value.defaultViewData
                )
                if (value.defaultAspect != null) AspectRatio.ADAPTER.encodeWithTag(
                    writer, 3, value.defaultAspect
                )
                writer.writeBytes(value.unknownFields)
            }

            // Produces the same layout as the forward overload by emitting the pieces in the
            // opposite order: unknown bytes, then tags 3, 2 and 1.
            override fun encode(writer: ReverseProtoWriter, value: ClipDefaultViewData) {
                writer.writeBytes(value.unknownFields)
                if (value.defaultAspect != null) AspectRatio.ADAPTER.encodeWithTag(writer, 3, value.defaultAspect)
                if (value.defaultViewData != null) ViewData.ADAPTER.encodeWithTag(
                    writer, 2, value.defaultViewData
                )
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
            }

            // Each nested message is read with its own adapter. A repeated tag 2 or 3 replaces the
            // earlier value instead of being merged into it.
            override fun decode(reader: ProtoReader): ClipDefaultViewData {
                val token = reader.beginMessage()
                var clipindex = 0
                var defaultViewData: ViewData? = null
                var defaultAspect: AspectRatio? = null
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> clipindex = ProtoAdapter.INT32.decode(
                            reader
                        )
                        2 -> defaultViewData = ViewData.ADAPTER.decode(
                            reader
                        )
                        3 -> defaultAspect = AspectRatio.ADAPTER.decode(
                            reader
                        )
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Every tag that fell through to readUnknownField comes back here as bytes, and
                // these become the new instance's unknown fields.
                return ClipDefaultViewData(clipindex, defaultViewData, defaultAspect, reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction recurses: each non-null nested message goes through its own adapter's
            // redact, this message's unknown bytes are cleared, and clipindex is kept unchanged.
            override fun redact(value: ClipDefaultViewData): ClipDefaultViewData = value.copy(
                defaultViewData = value.defaultViewData?.let(ViewData.ADAPTER::redact),
                defaultAspect = value.defaultAspect?.let(AspectRatio.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
    /**
     * The nested messages are passed by reference, not deep-copied, so the Builder and this
     * instance share the same ViewData and AspectRatio objects.
     */
    override fun newBuilder() = Builder().apply {
        this.clipindex = this@ClipDefaultViewData.clipindex
        this.defaultViewData = this@ClipDefaultViewData.defaultViewData
        this.defaultAspect = this@ClipDefaultViewData.defaultAspect
        this.addUnknownFields(this@ClipDefaultViewData.unknownFields)
    }

    /**
     * The Builder's defaults match the constructor's, so build() on a fresh Builder equals
     * ClipDefaultViewData().
     */
    class Builder : Message.Builder<ClipDefaultViewData, Builder>() {
        @JvmField
        var clipindex: Int = 0

        @JvmField
        var defaultViewData: ViewData? = null

        @JvmField
        var defaultAspect: AspectRatio? = null

        override fun build(): ClipDefaultViewData = ClipDefaultViewData(clipindex,
            defaultViewData,
            defaultAspect,
            this.buildUnknownFields()
        )
    }

    fun copy(
        clipindex: Int = this.clipindex,
        defaultViewData: ViewData? = this.defaultViewData,
        defaultAspect: AspectRatio? = this.defaultAspect,
        unknownFields: ByteString = this.unknownFields
    ): ClipDefaultViewData = ClipDefaultViewData(clipindex, defaultViewData, defaultAspect, unknownFields)

    /**
     * Nested messages are compared with their own equals, and two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ClipDefaultViewData) return false
        if (this.unknownFields != other.unknownFields) return false
        if (clipindex != other.clipindex) return false
        if (defaultViewData != other.defaultViewData) return false
        if (defaultAspect != other.defaultAspect) return false
        return true
    }

    /**
     * Folds each field into the running value with multiplier 37, and a null nested message adds
     * 0. The result is cached unless it comes out as 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipindex.hashCode()
            result = result * 37 + (defaultViewData?.hashCode() ?: 0)
            result = result * 37 + (defaultAspect?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * clipindex is always printed, while each nested message is printed only when it is set.
     */
    override fun toString(): String = ArrayList<String>().apply {
        add("clipindex=$clipindex")
        if (defaultViewData != null) add("defaultViewData=${defaultViewData}")
        if (defaultAspect != null) add("defaultAspect=${defaultAspect}")
    }.joinToString(", ", "ClipDefaultViewData{", "}")
}
