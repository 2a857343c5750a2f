/*
 * Defines a protobuf message for export options: three boolean flags, an optional wrapped int32
 * render format and a repeated list of DashboardInfo messages, along with any unrecognized wire
 * bytes. The immutable message, its mutable Builder and the companion ADAPTER work as a cycle:
 * newBuilder copies every field into a Builder, build() makes a fresh message, and ADAPTER sizes,
 * encodes, decodes and redacts instances. Fields still at their proto3 defaults (false, null or an
 * empty list) are left off the wire, so decoding such bytes restores the same defaults. Unknown
 * fields captured while decoding are written back out on encode, so they survive a round trip.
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

/**
 * ins_export_information.proto
 */
class ExportInfoOtherInfoOption(
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val tailClear: Boolean = false,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val enableStarrySky: Boolean = false,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val enableDashboard: Boolean = false,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val renderFormat: Int? = null,
    dashBoardInfo: List<DashboardInfo> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoOtherInfoOption, ExportInfoOtherInfoOption.Builder>(ADAPTER, unknownFields) {
    /**
     * Declared in the class body rather than as a constructor val so the constructor argument can
     * go through immutableCopyOf before it is stored.
     */
    @WireField(
        adapter = "insta360.cloud.message.DashboardInfo#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val dashBoardInfo: List<DashboardInfo> = immutableCopyOf("dashBoardInfo", dashBoardInfo)

    /**
     * Unknown fields are copied too, so a newBuilder().build() round trip keeps bytes this schema
     * does not recognize.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.tailClear = tailClear
        builder.enableStarrySky = enableStarrySky
        builder.enableDashboard = enableDashboard
        builder.renderFormat = renderFormat
        builder.dashBoardInfo = dashBoardInfo
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes take part in equality, so two messages with identical known fields but
     * different unrecognized data are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ExportInfoOtherInfoOption) return false
        if (unknownFields != other.unknownFields) return false
        if (tailClear != other.tailClear) return false
        if (enableStarrySky != other.enableStarrySky) return false
        if (enableDashboard != other.enableDashboard) return false
        if (renderFormat != other.renderFormat) return false
        if (dashBoardInfo != other.dashBoardInfo) return false
        return true
    }

    /**
     * The result is cached in the base class's hashCode slot, where 0 means "not yet computed"; a
     * hash that really comes out as 0 is recomputed on every call. Each field is folded in with
     * multiplier 37, starting from the unknown-field hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + tailClear.hashCode()
            result = result * 37 + enableStarrySky.hashCode()
            result = result * 37 + enableDashboard.hashCode()
            result = result * 37 + (renderFormat?.hashCode() ?: 0)
            result = result * 37 + dashBoardInfo.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The flags are always printed, while renderFormat and dashBoardInfo appear only when set; a
     * default instance prints as ExportInfoOtherInfoOption{tailClear=false, enableStarrySky=false,
     * enableDashboard=false}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "tailClear=$tailClear"
        result += "enableStarrySky=$enableStarrySky"
        result += "enableDashboard=$enableDashboard"
        if (renderFormat != null) result += "renderFormat=$renderFormat"
        if (dashBoardInfo.isNotEmpty()) result += "dashBoardInfo=$dashBoardInfo"
        return result.joinToString(prefix = "ExportInfoOtherInfoOption{", separator = ", ", postfix = "}")
    }

    /**
     * Goes through the primary constructor, so the list passes through immutableCopyOf again.
     */
    fun copy(
        tailClear: Boolean = this.tailClear,
        enableStarrySky: Boolean = this.enableStarrySky,
        enableDashboard: Boolean = this.enableDashboard,
        renderFormat: Int? = this.renderFormat,
        dashBoardInfo: List<DashboardInfo> = this.dashBoardInfo,
        unknownFields: ByteString = this.unknownFields
    ): ExportInfoOtherInfoOption =
        ExportInfoOtherInfoOption(
            tailClear,
            enableStarrySky,
            enableDashboard,
            renderFormat,
            dashBoardInfo,
            unknownFields
        )

    /**
     * Starts from the same defaults as the message, so build() on an untouched Builder gives a
     * message equal to a default instance.
     */
    class Builder : Message.Builder<ExportInfoOtherInfoOption, Builder>() {
        @JvmField
        var tailClear: Boolean = false

        @JvmField
        var enableStarrySky: Boolean = false

        @JvmField
        var enableDashboard: Boolean = false

        @JvmField
        var renderFormat: Int? = null

        @JvmField
        var dashBoardInfo: List<DashboardInfo> = emptyList()

        override fun build(): ExportInfoOtherInfoOption =
            ExportInfoOtherInfoOption(
                tailClear,
                enableStarrySky,
                enableDashboard,
                renderFormat,
                dashBoardInfo,
                buildUnknownFields()
            )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ExportInfoOtherInfoOption> = object : ProtoAdapter<ExportInfoOtherInfoOption>(
            FieldEncoding.LENGTH_DELIMITED,
            ExportInfoOtherInfoOption::class,
            "type.googleapis.com/insta360.cloud.message.ExportInfoOtherInfoOption",
            Syntax.PROTO_3,
            null,
            "ins_export_information.proto"
        ) {
            // Must apply the same skip rules as both encode methods, because the size it returns
            // is used as the length prefix when this message is nested in another.
            override fun encodedSize(value: ExportInfoOtherInfoOption): Int {
                var size = value.unknownFields.size
                if (value.tailClear != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.tailClear)
                if (value.enableStarrySky != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.enableStarrySky)
                if (value.enableDashboard != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.enableDashboard)
                // renderFormat uses the Int32Value wrapper, so presence is decided by null rather
                // than by zero; renderFormat = 0 is still written under tag 4, unlike a false
                // flag, which is skipped.
                if (value.renderFormat != null) size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(4, value.renderFormat)
                size += DashboardInfo.ADAPTER.asRepeated().encodedSizeWithTag(5, value.dashBoardInfo)
                return size
            }

            // Writes the known fields in ascending tag order, then appends the preserved unknown
            // bytes.
            override fun encode(writer: ProtoWriter, value: ExportInfoOtherInfoOption) {
                if (value.tailClear != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.tailClear)
                if (value.enableStarrySky != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enableStarrySky)
                if (value.enableDashboard != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.enableDashboard)
                if (value.renderFormat != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.renderFormat)
                DashboardInfo.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.dashBoardInfo)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so the fields are emitted in the
            // opposite order (unknown bytes first, tag 1 last) to produce the same byte layout as
            // the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ExportInfoOtherInfoOption) {
                writer.writeBytes(value.unknownFields)
                DashboardInfo.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.dashBoardInfo)
                if (value.renderFormat != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.renderFormat)
                if (value.enableDashboard != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.enableDashboard)
                if (value.enableStarrySky != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enableStarrySky)
                if (value.tailClear != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.tailClear)
            }

            // Starts from the proto3 defaults. For tags 1 to 4, a tag seen more than once keeps
            // its last value, while each tag 5 record is appended to the list. Unrecognized tags
            // are read through readUnknownField, and forEachTag returns them as the unknownFields
            // bytes.
            override fun decode(reader: ProtoReader): ExportInfoOtherInfoOption {
                var tailClear: Boolean = false
                var enableStarrySky: Boolean = false
                var enableDashboard: Boolean = false
                var renderFormat: Int? = null
                val dashBoardInfo = mutableListOf<DashboardInfo>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> tailClear = ProtoAdapter.BOOL.decode(reader)
                        2 -> enableStarrySky = ProtoAdapter.BOOL.decode(reader)
                        3 -> enableDashboard = ProtoAdapter.BOOL.decode(reader)
                        4 -> renderFormat = ProtoAdapter.INT32_VALUE.decode(reader)
                        5 -> dashBoardInfo.add(DashboardInfo.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ExportInfoOtherInfoOption(
                    tailClear = tailClear,
                    enableStarrySky = enableStarrySky,
                    enableDashboard = enableDashboard,
                    renderFormat = renderFormat,
                    dashBoardInfo = dashBoardInfo,
                    unknownFields = unknownFields
                )
            }

            // The three flags are kept as they are, renderFormat and each DashboardInfo element go
            // through their own adapters' redact, and the unknown bytes are dropped.
            override fun redact(value: ExportInfoOtherInfoOption): ExportInfoOtherInfoOption = value.copy(
                renderFormat = value.renderFormat?.let(ProtoAdapter.INT32_VALUE::redact),
                dashBoardInfo = value.dashBoardInfo.redactElements(DashboardInfo.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed at zero, so the serialized form is treated as a single version.
         */
        private const val serialVersionUID: Long = 0L
    }
}
