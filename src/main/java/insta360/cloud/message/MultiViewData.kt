/*
 * Defines a protobuf 3 message that holds a clip index, a repeated list of MultiViewInfo entries
 * and an optional ViewData sub-view, along with any unknown fields read from the wire. The class
 * is created directly, through copy, or through Builder, where newBuilder and build pass the same
 * four values back and forth. Serialization, size calculation, parsing and redaction all go
 * through the companion ADAPTER. That adapter hands the nested fields to the MultiViewInfo and
 * ViewData adapters.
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
 * The primary constructor passes unknownFields and ADAPTER to Message. It stores clipIndex
 * directly, while the other two fields are set by the property initializers below.
 */
class MultiViewData (
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    var clipIndex: Int = 0,
    multiViewInfo: List<MultiViewInfo> = emptyList(),
    defaultSubView: ViewData? = null,
    unknownFields: ByteString = ByteString.EMPTY):
    Message<MultiViewData, MultiViewData.Builder>(ADAPTER, unknownFields) {

    /**
     * The value is built with immutableCopyOf at construction, but the property is a public var,
     * so callers can still assign a different list later.
     */
    @JvmField
    @WireField(tag = 2, adapter = "insta360.cloud.message.MultiViewInfo#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 1)
    var multiViewInfo: List<MultiViewInfo> = immutableCopyOf("multiViewInfo", multiViewInfo)

    /**
     * A null value means the sub-view is absent; the encoders then write no tag 3.
     */
    @JvmField
    @WireField(tag = 3, adapter = "insta360.cloud.message.ViewData#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)

    var defaultSubView: ViewData? = defaultSubView

    /**
     * Each argument defaults to the current value, so a call like copy(clipIndex = 2) changes only
     * that field.
     */
    fun copy(
        clipIndex: Int = this.clipIndex,
        multiViewInfo: List<MultiViewInfo> = this.multiViewInfo,
        defaultSubView: ViewData? = this.defaultSubView,
        unknownFields: ByteString = this.unknownFields
    ): MultiViewData = MultiViewData(clipIndex, multiViewInfo, defaultSubView, unknownFields)

    /**
     * Equality covers all three fields plus the unknown bytes, so two messages that differ only in
     * fields this class does not know are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MultiViewData) return false
        if (unknownFields != other.unknownFields) return false
        if (clipIndex != other.clipIndex) return false
        if (multiViewInfo != other.multiViewInfo) return false
        if (defaultSubView != other.defaultSubView) return false
        return true
    }

    /**
     * Uses the multiplier 37 over unknownFields, clipIndex, the list and the sub-view, with 0
     * standing in for a null sub-view. It also stores the result in the inherited hashCode field.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipIndex.hashCode()
            result = result * 37 + multiViewInfo.hashCode()
            result = result * 37 + (defaultSubView?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * The builder is given the same list reference as this message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.clipIndex = this.clipIndex
        builder.multiViewInfo = this.multiViewInfo
        builder.defaultSubView = this.defaultSubView
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * clipIndex is always printed, even when it is 0, so an empty message prints
     * MultiViewData{clipIndex=0}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """clipIndex=$clipIndex"""
        if (multiViewInfo.isNotEmpty()) result += """multiViewInfo=$multiViewInfo"""
        if (defaultSubView != null) result += """defaultSubView=$defaultSubView"""
        return result.joinToString(prefix = "MultiViewData{", separator = ", ", postfix = "}")
    }

    /**
     * A mutable holder whose fields start at the proto3 defaults: 0, an empty list and null.
     */
    class Builder : Message.Builder<MultiViewData, Builder>() {


        @JvmField
        var clipIndex: Int = 0
        @JvmField
        var multiViewInfo: List<MultiViewInfo> = emptyList()

        @JvmField
        var defaultSubView: ViewData? = null

        /**
         * Unknown fields gathered by addUnknownFields are collected through buildUnknownFields.
         */
        override fun build(): MultiViewData {
            return MultiViewData(
                clipIndex = this.clipIndex,
                multiViewInfo = this.multiViewInfo,
                defaultSubView = this.defaultSubView,
                unknownFields = this.buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Registered under the type URL and proto file name shown, and encoded as a
         * length-delimited value when nested in another message.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<MultiViewData> = object : ProtoAdapter<MultiViewData>(
            FieldEncoding.LENGTH_DELIMITED,
            MultiViewData::class,
            "type.googleapis.com/insta360.cloud.message.MultiViewData",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {

            // clipIndex is skipped at 0, since proto3 omits the default. A value of 5 costs 2
            // bytes, 1 for the tag and 1 for the varint. A negative value such as -1 is a 10-byte
            // varint plus its tag.
            override fun encode(writer: ProtoWriter, value: MultiViewData) {

                if (value.clipIndex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipIndex)
                MultiViewInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.multiViewInfo)
                if (value.defaultSubView != null) ViewData.ADAPTER.encodeWithTag(writer, 3, value.defaultSubView)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields are written in the
            // opposite order to the forward encode. That keeps the final byte order the same as
            // the forward encoder, with tag 1 first and unknown bytes last.
            override fun encode(writer: ReverseProtoWriter, value: MultiViewData) {
                writer.writeBytes(value.unknownFields)
                if (value.defaultSubView != null) ViewData.ADAPTER.encodeWithTag(writer, 3, value.defaultSubView)
                MultiViewInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.multiViewInfo)
                if (value.clipIndex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipIndex)
            }

            // The conditions must match encode exactly, or the length prefix written for a nested
            // message would not match its bytes.
            override fun encodedSize(value: MultiViewData): Int {
                var size = value.unknownFields.size
                if (value.clipIndex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipIndex)
                size += MultiViewInfo.ADAPTER.asRepeated().encodedSizeWithTag(2, value.multiViewInfo)
                if (value.defaultSubView != null) size += ViewData.ADAPTER.encodedSizeWithTag(3, value.defaultSubView)
                return size
            }

            override fun decode(reader: ProtoReader): MultiViewData {

                var clipIndex = 0
                var multiViewInfo= mutableListOf<MultiViewInfo>()
                var defaultSubView : ViewData? = null

                // forEachTag returns the bytes of any unrecognised tags, which are kept so that
                // re-encoding preserves them.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, the last value wins.
                        1 -> clipIndex = ProtoAdapter.INT32.decode(reader)
                        // Each tag 2 occurrence appends one element, so the list keeps the order
                        // of the wire.
                        2 -> multiViewInfo.add(MultiViewInfo.ADAPTER.decode(reader))
                        // A later tag 3 replaces any sub-view decoded earlier.
                        3 -> defaultSubView = ViewData.ADAPTER.decode(reader)


                        else -> reader.readUnknownField(tag)
                    }
                }
                return MultiViewData(

                    clipIndex = clipIndex,
                    multiViewInfo = multiViewInfo,
                    defaultSubView = defaultSubView,

                    unknownFields = unknownFields
                )
            }

            // clipIndex is kept as it is. Each list element and the sub-view are redacted by their
            // own adapters, and the unknown bytes are dropped.
            override fun redact(value: MultiViewData): MultiViewData = value.copy(
                multiViewInfo = value.multiViewInfo.redactElements(MultiViewInfo.ADAPTER),
                defaultSubView = value.defaultSubView?.let { ViewData.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
