/*
 * Holds a background-music setting as a proto3 message: a list of SourceBGMClipsInfo entries under
 * tag 1, an optional weight under tag 2, and any unrecognised bytes. The companion ADAPTER does
 * all wire work: decode gathers tags into locals and calls the constructor, while encode and
 * encodedSize write or measure the same fields. Builder, newBuilder and copy move values between
 * the immutable message and a mutable form, and every path ends in the primary constructor.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class SourceBGMConfig(
    bgmclipsinfo: List<SourceBGMClipsInfo> = emptyList(),
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE_VALUE", schemaIndex = 1, tag = 2)
    @JvmField
    val bgmWeight: Double? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SourceBGMConfig, SourceBGMConfig.Builder>(ADAPTER, unknownFields) {
    /**
     * The constructor parameter is only input; this property holds immutableCopyOf of it, so a
     * mutable list passed in by decode cannot change the message later. Each tag-1 entry on the
     * wire becomes one element, in wire order.
     */
    @WireField(
        adapter = "insta360.cloud.message.SourceBGMClipsInfo#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val bgmclipsinfo: List<SourceBGMClipsInfo> = immutableCopyOf("bgmclipsinfo", bgmclipsinfo)

    /**
     * The builder gets the same list reference; build sends it back through the constructor.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.bgmclipsinfo = bgmclipsinfo
        it.bgmWeight = bgmWeight
        it.addUnknownFields(unknownFields)
    }

    /**
     * unknownFields take part in equality, so messages that differ only in unrecognised bytes are
     * not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SourceBGMConfig) return false
        if (unknownFields != other.unknownFields) return false
        if (bgmclipsinfo != other.bgmclipsinfo) return false
        if (bgmWeight != other.bgmWeight) return false
        return true
    }

    /**
     * The inherited hashCode field caches the result, with 0 meaning not yet computed, so a hash
     * that really is 0 is recomputed on every call; a null weight adds 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + bgmclipsinfo.hashCode()
            result = result * 37 + (bgmWeight?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * An empty list and a null weight are left out, so such a message prints as SourceBGMConfig{};
     * unknownFields are never printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (bgmclipsinfo.isNotEmpty()) result += """bgmclipsinfo=$bgmclipsinfo"""
        if (bgmWeight != null) result += """bgmWeight=$bgmWeight"""
        return result.joinToString(prefix = "SourceBGMConfig{", separator = ", ", postfix = "}")
    }

    fun copy(
        bgmclipsinfo: List<SourceBGMClipsInfo> = this.bgmclipsinfo,
        bgmWeight: Double? = this.bgmWeight,
        unknownFields: ByteString = this.unknownFields
    ): SourceBGMConfig = SourceBGMConfig(bgmclipsinfo, bgmWeight, unknownFields)

    class Builder : Message.Builder<SourceBGMConfig, Builder>() {
        @JvmField
        var bgmclipsinfo: List<SourceBGMClipsInfo> = emptyList()

        @JvmField
        var bgmWeight: Double? = null

        override fun build(): SourceBGMConfig =
            SourceBGMConfig(bgmclipsinfo = bgmclipsinfo, bgmWeight = bgmWeight, unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SourceBGMConfig> = object :
            ProtoAdapter<SourceBGMConfig>(
                FieldEncoding.LENGTH_DELIMITED,
                SourceBGMConfig::class,
                "type.googleapis.com/insta360.cloud.message.SourceBGMConfig",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_data.proto"
            ) {
            // A null weight adds nothing, but any non-null weight, 0.0 included, is counted as a
            // tag-2 DoubleValue wrapper, unlike fields that skip their default value.
            override fun encodedSize(value: SourceBGMConfig): Int {
                var size = value.unknownFields.size
                size += SourceBGMClipsInfo.ADAPTER.asRepeated()
                    .encodedSizeWithTag(1, value.bgmclipsinfo)
                size += value.bgmWeight?.let { DOUBLE_VALUE.encodedSizeWithTag(2, it) } ?: 0
                return size
            }

            // Known fields go out in tag order and unknownFields last, so a decode-then-encode
            // round trip keeps unrecognised data but moves it after the known fields.
            override fun encode(writer: ProtoWriter, value: SourceBGMConfig) {
                SourceBGMClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.bgmclipsinfo)
                value.bgmWeight?.let { DOUBLE_VALUE.encodeWithTag(writer, 2, it) }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: SourceBGMConfig) {
                // Writing unknownFields first puts them at the end of the final bytes, matching
                // the forward encode.
                writer.writeBytes(value.unknownFields)
                value.bgmWeight?.let { DOUBLE_VALUE.encodeWithTag(writer, 2, it) }
                SourceBGMClipsInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.bgmclipsinfo)
            }

            // Reads until nextTag returns -1; each tag 1 appends one clip, a repeated tag 2
            // overwrites so the last weight wins, and any other tag goes to unknownFields.
            override fun decode(reader: ProtoReader): SourceBGMConfig {
                val bgmclipsinfo = mutableListOf<SourceBGMClipsInfo>()
                var weight: Double? = null
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> bgmclipsinfo.add(SourceBGMClipsInfo.ADAPTER.decode(reader))
                        2 -> weight = DOUBLE_VALUE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SourceBGMConfig(bgmclipsinfo, weight, reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // Redacts each clip with its own adapter and drops unknownFields.
            override fun redact(value: SourceBGMConfig): SourceBGMConfig = value.copy(
                bgmclipsinfo = value.bgmclipsinfo.redactElements(SourceBGMClipsInfo.ADAPTER),
                bgmWeight = value.bgmWeight?.let { DOUBLE_VALUE.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
