/*
 * Models one proto3 dashboard record as an immutable Wire message and supplies its binary codec.
 * Callers build instances through the constructor, through copy or through the Builder. The
 * companion ADAPTER sizes, encodes, decodes and redacts them, and hands the nested parts to the
 * DashboardUrlParam and DashboardRefreshData adapters. Every field except the repeated refreshData
 * is left off the wire while it holds its default, so encodedSize and both encode overloads must
 * test the same conditions. Bytes with tags the decoder does not know travel in unknownFields and
 * are written back after the known fields.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import com.squareup.wire.`internal`.sanitize

class DashboardInfo(
    @WireField(
        tag = 1,
        adapter = "insta360.cloud.message.DashboardUrlParam#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val urlParam: DashboardUrlParam? = null,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val location: String = "",
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val updateConfig: String = "",
    refreshData: List<DashboardRefreshData> = listOf(),
    @WireField(
        tag = 5,
        adapter = "insta360.cloud.message.DashBoardDataSource#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val source: DashBoardDataSource = DashBoardDataSource.kNaitve,
    @WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val clipindex: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<DashboardInfo, DashboardInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * refreshData comes in as a bare constructor parameter, so this body property can hold an
     * immutable copy of it. Later changes to the caller's list therefore never show through. The
     * Wire annotation sits here because this is where the property is declared.
     */
    @WireField(
        tag = 4,
        adapter = "insta360.cloud.message.DashboardRefreshData#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 3
    )
    @JvmField
    val refreshData: List<DashboardRefreshData> = immutableCopyOf("refreshData", refreshData)

    /**
     * Every field and the unknown bytes are copied, so calling build() on the unchanged builder
     * gives a message equal to this one. The list reference is shared rather than copied, which is
     * harmless because the list is already immutable.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.urlParam = urlParam
        builder.location = location
        builder.updateConfig = updateConfig
        builder.refreshData = refreshData
        builder.source = source
        builder.clipindex = clipindex
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * copy goes through the constructor, so a passed refreshData list is copied again into an
     * immutable list. unknownFields are kept unless replaced, and redact relies on that to drop
     * them.
     */
    fun copy(
        urlParam: DashboardUrlParam? = this.urlParam,
        location: String = this.location,
        updateConfig: String = this.updateConfig,
        refreshData: List<DashboardRefreshData> = this.refreshData,
        source: DashBoardDataSource = this.source,
        clipindex: Int = this.clipindex,
        unknownFields: ByteString = this.unknownFields
    ): DashboardInfo = DashboardInfo(urlParam, location, updateConfig, refreshData, source,
        clipindex, unknownFields)

    /**
     * unknownFields are compared first, so two messages with identical known fields but different
     * unknown bytes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DashboardInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (urlParam != other.urlParam) return false
        if (location != other.location) return false
        if (updateConfig != other.updateConfig) return false
        if (refreshData != other.refreshData) return false
        if (source != other.source) return false
        if (clipindex != other.clipindex) return false
        return true
    }

    /**
     * The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
     * message whose hash works out to exactly 0 is recomputed on every call. Each step multiplies
     * by 37 and adds the next field: a running value of 2 and a clipindex of 5 give 79. Overflow
     * wraps silently, and a null urlParam adds 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (urlParam?.hashCode() ?: 0)
            result = result * 37 + location.hashCode()
            result = result * 37 + updateConfig.hashCode()
            result = result * 37 + refreshData.hashCode()
            result = result * 37 + source.hashCode()
            result = result * 37 + clipindex.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * A null urlParam and an empty refreshData are skipped, but the strings (passed through
     * sanitize), source and clipindex are always printed, even at their defaults.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (urlParam != null) result += """urlParam=$urlParam"""
        result += """location=${sanitize(location)}"""
        result += """updateConfig=${sanitize(updateConfig)}"""
        if (refreshData.isNotEmpty()) result += """refreshData=$refreshData"""
        result += """source=$source"""
        result += """clipindex=$clipindex"""
        return result.joinToString(prefix = "DashboardInfo{", separator = ", ", postfix = "}")
    }

    /**
     * The builder starts at the same defaults as the constructor. build() passes refreshData
     * through the constructor, so the built message gets its own immutable copy.
     */
    class Builder : Message.Builder<DashboardInfo, Builder>() {
        @JvmField
        var urlParam: DashboardUrlParam? = null

        @JvmField
        var location: String = ""

        @JvmField
        var updateConfig: String = ""

        @JvmField
        var refreshData: List<DashboardRefreshData> = listOf()

        @JvmField
        var source: DashBoardDataSource = DashBoardDataSource.kNaitve

        @JvmField
        var clipindex: Int = 0

        override fun build(): DashboardInfo = DashboardInfo(urlParam, location, updateConfig, refreshData,
            source, clipindex, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DashboardInfo> = object : ProtoAdapter<DashboardInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            DashboardInfo::class, 
            "type.googleapis.com/insta360.cloud.message.DashboardInfo", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_export_dashboard.proto"
        ) {
            // This must equal the byte count encode writes, because the size is used as the length
            // prefix when the message is nested. For example, clipindex 1 adds 2 bytes (a tag byte
            // and a varint byte), and location "ab" adds 4 (tag, length, two bytes). clipindex -1
            // adds 11, because a negative int32 is sign-extended to a ten-byte varint. An empty
            // refreshData adds 0.
            override fun encodedSize(value: DashboardInfo): Int {
                var size = value.unknownFields.size
                if (value.urlParam != null) size += DashboardUrlParam.ADAPTER.encodedSizeWithTag(1, value.urlParam)
                if (value.location != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.location)
                if (value.updateConfig != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.updateConfig)
                size += DashboardRefreshData.ADAPTER.asRepeated().encodedSizeWithTag(4, value.refreshData)
                if (value.source != DashBoardDataSource.kNaitve) size += DashBoardDataSource.ADAPTER.encodedSizeWithTag(5, value.source)
                if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.clipindex)
                return size
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: DashboardInfo) {
                // Unknown bytes are written first here, so they land last in the output, giving
                // the same layout as the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.clipindex)
                if (value.source != DashBoardDataSource.kNaitve) DashBoardDataSource.ADAPTER.encodeWithTag(writer, 5, value.source)
                DashboardRefreshData.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.refreshData)
                if (value.updateConfig != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.updateConfig)
                if (value.location != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.location)
                if (value.urlParam != null) DashboardUrlParam.ADAPTER.encodeWithTag(writer, 1, value.urlParam)
            }

            // Fields are written in tag order, each default-valued one is skipped, and the unknown
            // bytes follow. This must test the same conditions as encodedSize.
            override fun encode(writer: ProtoWriter, value: DashboardInfo) {
                if (value.urlParam != null) DashboardUrlParam.ADAPTER.encodeWithTag(writer, 1, value.urlParam)
                if (value.location != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.location)
                if (value.updateConfig != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.updateConfig)
                DashboardRefreshData.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.refreshData)
                if (value.source != DashBoardDataSource.kNaitve) DashBoardDataSource.ADAPTER.encodeWithTag(writer, 5, value.source)
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.clipindex)
                writer.writeBytes(value.unknownFields)
            }

            // The locals start at the field defaults, so absent tags keep those defaults. A scalar
            // tag seen twice keeps its last value, while each tag-4 record is appended to the
            // list.
            override fun decode(reader: ProtoReader): DashboardInfo {
                var urlParam: DashboardUrlParam? = null
                var location: String = ""
                var updateConfig: String = ""
                val refreshData = mutableListOf<DashboardRefreshData>()
                var source: DashBoardDataSource = DashBoardDataSource.kNaitve
                var clipindex: Int = 0
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message, which breaks the loop. Any
                    // tag not listed is kept by readUnknownField.
                    val tag = reader.nextTag()
                    when (tag) {
                        1 -> urlParam = DashboardUrlParam.ADAPTER.decode(reader)
                        2 -> location = ProtoAdapter.STRING.decode(reader)
                        3 -> updateConfig = ProtoAdapter.STRING.decode(reader)
                        4 -> refreshData.add(DashboardRefreshData.ADAPTER.decode(reader))
                        // An enum number that DashBoardDataSource does not know leaves source at
                        // its default. The raw number is kept as a VARINT unknown field, so
                        // re-encoding writes it back.
                        5 -> try {
                            source = DashBoardDataSource.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        6 -> clipindex = ProtoAdapter.INT32.decode(reader)
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be passed here to close this message's scope
                // and collect the unknown bytes gathered in it.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return DashboardInfo(urlParam, location, updateConfig, refreshData, source, clipindex, unknownFields)
            }

            // Nested messages are redacted and unknown bytes dropped. location, updateConfig,
            // source and clipindex are copied unchanged.
            override fun redact(value: DashboardInfo): DashboardInfo = value.copy(
                urlParam = value.urlParam?.let(DashboardUrlParam.ADAPTER::redact),
                refreshData = value.refreshData.redactElements(DashboardRefreshData.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
