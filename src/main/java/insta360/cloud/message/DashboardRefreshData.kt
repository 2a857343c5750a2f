/*
 * Holds one timestamped refresh entry as an immutable proto3 Wire message: a double, a string and
 * an optional nested DashboardRefreshDataParam. It is the element type of
 * DashboardInfo.refreshData. The companion ADAPTER sizes, writes, reads and redacts it. Fields
 * holding their default are omitted on the wire, and tags it does not recognise are kept in
 * unknownFields and emitted again after the known fields.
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
import com.squareup.wire.`internal`.sanitize

class DashboardRefreshData(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val timestamp: Double = 0.0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "data",
        schemaIndex = 1
    )
    @JvmField
    val data_: String = "",
    @WireField(
        tag = 3,
        adapter = "insta360.cloud.message.DashboardRefreshDataParam#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val keydata: DashboardRefreshDataParam? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<DashboardRefreshData, DashboardRefreshData.Builder>(ADAPTER, unknownFields) {
    /**
     * All three fields and the unknown bytes are copied, so building the unchanged builder gives
     * an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp = timestamp
        builder.data_ = data_
        builder.keydata = keydata
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Any argument left out keeps the current value. redact uses this to replace only keydata and
     * unknownFields.
     */
    fun copy(
        timestamp: Double = this.timestamp,
        data_: String = this.data_,
        keydata: DashboardRefreshDataParam? = this.keydata,
        unknownFields: ByteString = this.unknownFields
    ): DashboardRefreshData = DashboardRefreshData(timestamp, data_, keydata, unknownFields)

    /**
     * unknownFields take part in equality, so equal known fields alone do not make two messages
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DashboardRefreshData) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp != other.timestamp) return false
        if (data_ != other.data_) return false
        if (keydata != other.keydata) return false
        return true
    }

    /**
     * The hash is cached in the inherited hashCode field and recomputed while it is 0. It
     * multiplies by 37 per field, and a null keydata adds 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp.hashCode()
            result = result * 37 + data_.hashCode()
            result = result * 37 + (keydata?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * timestamp and data_ are always printed, even at their defaults, under the Kotlin name data_
     * rather than the schema name data. keydata is printed only when non-null.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """timestamp=$timestamp"""
        result += """data_=${sanitize(data_)}"""
        if (keydata != null) result += """keydata=$keydata"""
        return result.joinToString(prefix = "DashboardRefreshData{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<DashboardRefreshData, Builder>() {
        @JvmField
        var timestamp: Double = 0.0

        @JvmField
        var data_: String = ""

        @JvmField
        var keydata: DashboardRefreshDataParam? = null

        override fun build(): DashboardRefreshData = DashboardRefreshData(timestamp, data_, keydata,
            buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DashboardRefreshData> = object : ProtoAdapter<DashboardRefreshData>(
            FieldEncoding.LENGTH_DELIMITED, 
            DashboardRefreshData::class, 
            "type.googleapis.com/insta360.cloud.message.DashboardRefreshData", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_export_dashboard.proto"
        ) {
            // equals() instead of != so that -0.0 is still written.
            override fun encodedSize(value: DashboardRefreshData): Int {
                var size = value.unknownFields.size
                // A written timestamp always costs 9 bytes, one tag byte plus eight fixed bytes,
                // whatever its value. data_ "abc" costs 5 bytes: tag, length and three bytes.
                if (!value.timestamp.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.timestamp)
                if (value.data_ != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.data_)
                if (value.keydata != null) size += DashboardRefreshDataParam.ADAPTER.encodedSizeWithTag(3, value.keydata)
                return size
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: DashboardRefreshData) {
                // Unknown bytes are written first so they end up last, matching the forward
                // encoder's layout.
                writer.writeBytes(value.unknownFields)
                if (value.keydata != null) DashboardRefreshDataParam.ADAPTER.encodeWithTag(writer, 3, value.keydata)
                if (value.data_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.data_)
                if (!value.timestamp.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.timestamp)
            }

            override fun encode(writer: ProtoWriter, value: DashboardRefreshData) {
                // The same three conditions as in encodedSize decide what is written, in tag
                // order, followed by the unknown bytes.
                if (!value.timestamp.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.timestamp)
                if (value.data_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.data_)
                if (value.keydata != null) DashboardRefreshDataParam.ADAPTER.encodeWithTag(writer, 3, value.keydata)
                writer.writeBytes(value.unknownFields)
            }

            // The locals start at the defaults. A repeated tag 3 replaces the earlier keydata
            // instead of merging with it, and other repeated tags keep their last value.
            override fun decode(reader: ProtoReader): DashboardRefreshData {
                var timestamp: Double = 0.0
                var data: String = ""
                var keydata: DashboardRefreshDataParam? = null
                val token = reader.beginMessage()
                while (true) {
                    // -1 marks the end of this message and breaks the loop. Any other unlisted tag
                    // goes to readUnknownField.
                    val tag = reader.nextTag()
                    when (tag) {
                        1 -> timestamp = ProtoAdapter.DOUBLE.decode(reader)
                        2 -> data = ProtoAdapter.STRING.decode(reader)
                        3 -> keydata = DashboardRefreshDataParam.ADAPTER.decode(reader)
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closing with the token from beginMessage ends this message's scope and returns
                // the unknown bytes collected inside it.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return DashboardRefreshData(timestamp, data, keydata, unknownFields)
            }

            // keydata is redacted through its own adapter and the unknown bytes are dropped.
            // timestamp and data_ are copied unchanged.
            override fun redact(value: DashboardRefreshData): DashboardRefreshData = value.copy(
                keydata = value.keydata?.let(DashboardRefreshDataParam.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
