/*
 * Holds four unsigned 64-bit values as an immutable proto3 message that the Wire library reads and
 * writes. The companion ADAPTER handles all byte-level work: encodedSize and both encode overloads
 * emit only fields that differ from zero, and decode rebuilds an instance from tags 1 to 4. Any
 * other tags are kept as unknownFields. The constructor, Builder and copy all feed the same
 * constructor, and newBuilder carries unknownFields across, so a decode, edit and encode cycle
 * keeps bytes this class does not understand.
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
 * Each value is a Kotlin Long carried as UINT64, so a value at or above 2^63 reads as a negative
 * Long. Zero is the proto3 default and is never put on the wire.
 */
class DashCamInfo(

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "diskTotalSpace",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    val disk_total_space: Long = 0L,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "diskFreeSize",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
    @JvmField
    val disk_free_size: Long = 0L,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "dashCamLoopSpace",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3,
    )
    @JvmField
    val dash_cam_loop_space: Long = 0L,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "dashCamFileSpace",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4,
    )
    @JvmField
    val dash_cam_file_space: Long = 0L,

    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DashCamInfo, DashCamInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Because every field and the unknown bytes are copied, calling build() with no changes gives
     * an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.disk_total_space = disk_total_space
        builder.disk_free_size = disk_free_size
        builder.dash_cam_loop_space = dash_cam_loop_space
        builder.dash_cam_file_space = dash_cam_file_space
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields are compared too, so two instances with the same four values but different
     * preserved extra bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DashCamInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (disk_total_space != other.disk_total_space) return false
        if (disk_free_size != other.disk_free_size) return false
        if (dash_cam_loop_space != other.dash_cam_loop_space) return false
        return dash_cam_file_space == other.dash_cam_file_space
    }

    /**
     * The result is cached in super.hashCode, with 0 meaning not yet computed. A message whose
     * combined hash comes out as 0 is recomputed on every call but still returns the same value.
     * The unknown bytes are mixed in first, then tags 1 to 4 in order, each step multiplying by
     * 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + disk_total_space.hashCode()
            result = result * 37 + disk_free_size.hashCode()
            result = result * 37 + dash_cam_loop_space.hashCode()
            result = result * 37 + dash_cam_file_space.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Any argument left out keeps the current value, including unknownFields. redact relies on
     * this and overrides only that argument.
     */
    fun copy(
        disk_total_space: Long = this.disk_total_space,
        disk_free_size: Long = this.disk_free_size,
        dash_cam_loop_space: Long = this.dash_cam_loop_space,
        dash_cam_file_space: Long = this.dash_cam_file_space,
        unknownFields: ByteString = this.unknownFields,
    ): DashCamInfo {
        return DashCamInfo(disk_total_space, disk_free_size, dash_cam_loop_space, dash_cam_file_space, unknownFields)
    }

    /**
     * Every field is printed, including zeros, but unknownFields is left out of the text.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("disk_total_space=$disk_total_space")
        result.add("disk_free_size=$disk_free_size")
        result.add("dash_cam_loop_space=$dash_cam_loop_space")
        result.add("dash_cam_file_space=$dash_cam_file_space")
        return result.joinToString(separator = ", ", prefix = "DashCamInfo{", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DashCamInfo> = object : ProtoAdapter<DashCamInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            DashCamInfo::class,
            "type.googleapis.com/insta360.messages.DashCamInfo", Syntax.PROTO_3, null, "notifications/dash_cam_info.proto") {
            // The size must match exactly what encode writes. Each nonzero field adds one tag
            // byte, since tags 1 to 4 fit in one byte, plus its varint length. For example,
            // disk_total_space = 300 adds 1 + 2 = 3 bytes, while a zero field adds nothing.
            override fun encodedSize(value: DashCamInfo): Int {
                var size = value.unknownFields.size
                if (value.disk_total_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.disk_total_space)
                if (value.disk_free_size != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.disk_free_size)
                if (value.dash_cam_loop_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.dash_cam_loop_space)
                if (value.dash_cam_file_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(4, value.dash_cam_file_space)
                return size
            }

            // The forward writer emits the known fields in ascending tag order and then appends
            // the preserved unknown bytes unchanged.
            override fun encode(writer: ProtoWriter, value: DashCamInfo) {
                if (value.disk_total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.disk_total_space)
                if (value.disk_free_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.disk_free_size)
                if (value.dash_cam_loop_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.dash_cam_loop_space)
                if (value.dash_cam_file_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.dash_cam_file_space)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: DashCamInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.dash_cam_file_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.dash_cam_file_space)
                if (value.dash_cam_loop_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.dash_cam_loop_space)
                if (value.disk_free_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.disk_free_size)
                if (value.disk_total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.disk_total_space)
            }

            // Locals start at 0, so a field missing from the input decodes as 0. If a tag appears
            // more than once, the last value wins.
            override fun decode(reader: ProtoReader): DashCamInfo {
                var disk_total_space: Long = 0L
                var disk_free_size: Long = 0L
                var dash_cam_loop_space: Long = 0L
                var dash_cam_file_space: Long = 0L
                // The token ties this read to endMessageAndGetUnknownFields below, which closes
                // the same message and returns the unknown tags collected between the two calls.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // A tag of -1 signals that this message's bytes are used up.
                    if (tag == -1) break
                    when (tag) {
                        1 -> disk_total_space = ProtoAdapter.UINT64.decode(reader)
                        2 -> disk_free_size = ProtoAdapter.UINT64.decode(reader)
                        3 -> dash_cam_loop_space = ProtoAdapter.UINT64.decode(reader)
                        // Unrecognised tags are read off by readUnknownField instead of being
                        // dropped, which is how they later reach the constructor as unknownFields.
                        4 -> dash_cam_file_space = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return DashCamInfo(disk_total_space, disk_free_size, dash_cam_loop_space, dash_cam_file_space,
                    unknownFields)
            }

            // All four numeric values are kept as they are, and only the unknown bytes are
            // cleared.
            override fun redact(value: DashCamInfo): DashCamInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }

    /**
     * The mutable fields start at 0, matching the message defaults. build() passes
     * buildUnknownFields(), so bytes added through addUnknownFields in newBuilder survive into the
     * new instance.
     */
    class Builder : Message.Builder<DashCamInfo, Builder>() {
        @JvmField
        var disk_total_space: Long = 0L

        @JvmField
        var disk_free_size: Long = 0L

        @JvmField
        var dash_cam_loop_space: Long = 0L

        @JvmField
        var dash_cam_file_space: Long = 0L

        override fun build(): DashCamInfo = DashCamInfo(disk_total_space, disk_free_size, dash_cam_loop_space,
                dash_cam_file_space, buildUnknownFields())
    }
}
