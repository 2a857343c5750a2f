/*
 * Holds a list of WifiScanInfo messages plus an int32 count, and converts both to and from
 * protobuf bytes through ADAPTER, which hands each element to WifiScanInfo.ADAPTER. The list is
 * written as one tagged entry per element and rebuilt on decode by appending each tag 1 entry in
 * arrival order. list_count is stored and encoded on its own, and nothing here checks it against
 * wifi_info.size. Unknown tags are kept in unknownFields and take part in equals and hashCode.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements

class WifiScanInfoList(wifi_info: List<WifiScanInfo> = emptyList(), list_count: Int = 0, unknownFields: ByteString = ByteString.EMPTY) : com.squareup.wire.Message<WifiScanInfoList, WifiScanInfoList.WifiScanInfoListBuilder>(ADAPTER, unknownFields) {
    /**
     * An empty list means no entries: the encoders then write nothing under tag 1, and decode
     * yields an empty list when the tag never appears.
     */
    @field:WireField(tag = 1, adapter = "insta360.messages.WifiScanInfo#ADAPTER", label = WireField.Label.REPEATED, jsonName = "wifiInfo", schemaIndex = 0)
    @kotlin.jvm.JvmField
    val wifi_info: List<WifiScanInfo> = immutableCopyOf("wifi_info", wifi_info)

    /**
     * Written only when nonzero, like the other proto3 scalars, so a count of 0 and a missing
     * count decode the same.
     */
    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "listCount", schemaIndex = 1)
    @kotlin.jvm.JvmField
    val list_count: Int = list_count

    override fun newBuilder(): WifiScanInfoListBuilder {
        val builder = WifiScanInfoListBuilder()
        builder.wifi_info = wifi_info
        builder.list_count = list_count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Lists compare element by element in order, so the same entries in a different order make the
     * messages unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WifiScanInfoList) return false
        if (unknownFields != other.unknownFields) return false
        if (wifi_info != other.wifi_info) return false
        if (list_count != other.list_count) return false
        return true
    }

    /**
     * Uses the same lazy cache as the single-entry message, with 0 meaning not computed.
     * wifi_info.hashCode depends on every element's hash and on their order.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + wifi_info.hashCode()
            result = result * 37 + list_count.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Omits wifi_info when it is empty but always prints list_count, even when it is 0.
        if (wifi_info.isNotEmpty()) result += """wifi_info=$wifi_info"""
        result += """list_count=$list_count"""
        return result.joinToString(prefix = "WifiScanInfoList{", separator = ", ", postfix = "}")
    }

    fun copy(wifi_info: List<WifiScanInfo> = this.wifi_info, list_count: Int = this.list_count, unknownFields: ByteString = this.unknownFields): WifiScanInfoList = WifiScanInfoList(wifi_info, list_count, unknownFields)

    /**
     * The builder's list is replaced wholesale rather than appended to, and build passes it
     * together with any added unknown bytes to the constructor.
     */
    class WifiScanInfoListBuilder : Message.Builder<WifiScanInfoList, WifiScanInfoListBuilder>() {
        @kotlin.jvm.JvmField
        var wifi_info: List<WifiScanInfo> = emptyList()

        @kotlin.jvm.JvmField
        var list_count: Int = 0

        override fun build(): WifiScanInfoList {
            return WifiScanInfoList(wifi_info, list_count, buildUnknownFields())
        }
    }

    companion object {
        @kotlin.jvm.JvmField
        val ADAPTER: ProtoAdapter<WifiScanInfoList> = object : ProtoAdapter<WifiScanInfoList>(
                FieldEncoding.LENGTH_DELIMITED,
                WifiScanInfoList::class,
                "type.googleapis.com/insta360.messages.WifiScanInfoList",
                Syntax.PROTO_3,
                null,
                "wifi_scan_info.proto"
        ) {
            // The repeated adapter writes every element under tag 1 in list order, and an empty
            // list writes no bytes. The count and then the unknown bytes follow.
            override fun encode(writer: ProtoWriter, value: WifiScanInfoList) {
                WifiScanInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.wifi_info)
                if (value.list_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.list_count)
                writer.writeBytes(value.unknownFields)
            }

            // Writes unknown bytes, then tag 2, then tag 1, the reverse of the forward encode,
            // because this writer builds its output back to front. Both encoders therefore produce
            // the same layout.
            override fun encode(writer: ReverseProtoWriter, value: WifiScanInfoList) {
                writer.writeBytes(value.unknownFields)
                if (value.list_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.list_count)
                WifiScanInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.wifi_info)
            }

            // Each element costs a tag byte, a length prefix and its body. For example, elements
            // with 20- and 25-byte bodies add (1+1+20)+(1+1+25) = 49, and list_count 2 adds 2
            // more, giving 51 plus any unknown bytes.
            override fun encodedSize(value: WifiScanInfoList): Int {
                var size = value.unknownFields.size
                size += WifiScanInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.wifi_info)
                if (value.list_count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.list_count)
                return size
            }

            // Collects elements in a mutable list as they arrive. Tag 1 entries need not be
            // contiguous, since each is appended where it appears, and a repeated tag 2 keeps its
            // last value.
            override fun decode(reader: ProtoReader): WifiScanInfoList {
                val wifi_info = mutableListOf<WifiScanInfo>()
                var list_count: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> wifi_info.add(WifiScanInfo.ADAPTER.decode(reader))
                        2 -> list_count = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return WifiScanInfoList(
                        wifi_info = wifi_info,
                        list_count = list_count,
                        unknownFields = unknownFields
                )
            }

            // Redaction reaches into the list: each element goes through WifiScanInfo.ADAPTER's
            // redact. The unknown bytes at this level are then dropped, while list_count is kept
            // unchanged.
            override fun redact(value: WifiScanInfoList): WifiScanInfoList = value.copy(
                    wifi_info = value.wifi_info.redactElements(WifiScanInfo.ADAPTER),
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
