/*
 * Holds a proto3 response made of a list of URI strings, a list of ExtraMetadata entries, a list
 * of FavoriteInfo entries, three unsigned counters and a packed list of index values, and turns it
 * into protobuf bytes and back through the companion ADAPTER. Instances come from the constructor,
 * copy or Builder.build, and newBuilder hands every current value back to a Builder so a changed
 * copy can be made. ADAPTER.decode reads tags in any order into local lists and counters, then
 * calls the constructor once. Both encode methods and encodedSize skip zero counters and must use
 * the same tests, or the computed size stops matching the bytes written.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every parameter defaults to its proto3 empty value (empty list or zero), so callers pass only
 * what they set; unknownFields goes to the Message base and is used by equals, hashCode and both
 * encoders.
 */
public class FileExtraMetadataResp(
    uri: List<String> = emptyList(),
    mediaData: List<ExtraMetadata> = emptyList(),
    total_count: Int = 0,
    start: Int = 0,
    end: Int = 0,
    favorite_info: List<FavoriteInfo> = emptyList(),
    map_index_list: List<Int> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FileExtraMetadataResp, FileExtraMetadataResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Repeated tag 1: each string is written as its own tag-1 field in list order, and decode
     * appends them back in the order read.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    public val uri: List<String> = immutableCopyOf("uri", uri)

    @WireField(
        adapter = "insta360.messages.ExtraMetadata#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 1,
        tag = 2,
    )
    @JvmField
    public val mediaData: List<ExtraMetadata> = immutableCopyOf("mediaData", mediaData)

    /**
     * OMIT_IDENTITY means zero is never written, so a decoded message without tag 3 reads as 0,
     * the same as an explicit 0; the UINT32 adapter keeps the unsigned value in a signed Int, so
     * values above Int.MAX_VALUE show up negative.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "totalCount",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3,
    )
    @JvmField
    public val total_count: Int = total_count

    /**
     * start and end follow the same rule as total_count: zero is left off the wire and every
     * encoder tests them with != 0.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4,
    )
    @JvmField
    public val start: Int = start

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5,
    )
    @JvmField
    public val end: Int = end

    @WireField(
        adapter = "insta360.messages.FavoriteInfo#ADAPTER",
        jsonName = "favoriteInfo",
        label = WireField.Label.REPEATED,
        schemaIndex = 5,
        tag = 6,
    )
    @JvmField
    public val favorite_info: List<FavoriteInfo> =
        immutableCopyOf("favorite_info", favorite_info)

    /**
     * PACKED: the list is written as one length-delimited tag-7 field of back-to-back varints
     * rather than one tag per value.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "mapIndexList",
        label = WireField.Label.PACKED,
        schemaIndex = 6,
        tag = 7,
    )
    @JvmField
    public val map_index_list: List<Int> = immutableCopyOf("map_index_list", map_index_list)

    /**
     * Loads every field and the unknown fields into a fresh Builder, so build() on an unchanged
     * builder gives an object equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uri = uri
        builder.mediaData = mediaData
        builder.total_count = total_count
        builder.start = start
        builder.end = end
        builder.favorite_info = favorite_info
        builder.map_index_list = map_index_list
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Any argument left out keeps this instance's value; the result is a new object made through
     * the same constructor that decode and Builder use.
     */
    public fun copy(
        uri: List<String> = this.uri,
        mediaData: List<ExtraMetadata> = this.mediaData,
        total_count: Int = this.total_count,
        start: Int = this.start,
        end: Int = this.end,
        favorite_info: List<FavoriteInfo> = this.favorite_info,
        map_index_list: List<Int> = this.map_index_list,
        unknownFields: ByteString = this.unknownFields,
    ): FileExtraMetadataResp = FileExtraMetadataResp(uri, mediaData, total_count, start, end, favorite_info, map_index_list, unknownFields = unknownFields)

    /**
     * Unknown fields are compared first, so two messages with equal known fields but different
     * retained unknown bytes are not equal; lists compare element by element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FileExtraMetadataResp) return false
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        if (mediaData != other.mediaData) return false
        if (total_count != other.total_count) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (favorite_info != other.favorite_info) return false
        if (map_index_list != other.map_index_list) return false
        return true
    }

    /**
     * Caches into the base class's hashCode field, where 0 means not yet computed, so a message
     * whose hash works out to exactly 0 is recomputed on every call; fields are folded in
     * declaration order as result * 37 + next, starting from the unknown fields' hash.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uri.hashCode()
            result = result * 37 + mediaData.hashCode()
            result = result * 37 + total_count.hashCode()
            result = result * 37 + start.hashCode()
            result = result * 37 + end.hashCode()
            result = result * 37 + favorite_info.hashCode()
            result = result * 37 + map_index_list.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Lists appear only when non-empty, while the three counters are always shown, even at 0; uri
     * strings pass through sanitize before printing.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (uri.isNotEmpty()) result += """uri=${sanitize(uri)}"""
        if (mediaData.isNotEmpty()) result += """mediaData=$mediaData"""
        result += """total_count=$total_count"""
        result += """start=$start"""
        result += """end=$end"""
        if (favorite_info.isNotEmpty()) result += """favorite_info=$favorite_info"""
        if (map_index_list.isNotEmpty()) result += """map_index_list=$map_index_list"""
        return result.joinToString(prefix = "FileExtraMetadataResp{", separator = ", ", postfix = "}")
    }

    /**
     * Mutable staging form whose defaults equal the constructor's; unknown fields added through
     * the base Builder are attached when build() runs.
     */
    public class Builder : Message.Builder<FileExtraMetadataResp, Builder>() {
        @JvmField
        public var uri: List<String> = emptyList()

        @JvmField
        public var mediaData: List<ExtraMetadata> = emptyList()

        @JvmField
        public var total_count: Int = 0

        @JvmField
        public var start: Int = 0

        @JvmField
        public var end: Int = 0

        @JvmField
        public var favorite_info: List<FavoriteInfo> = emptyList()

        @JvmField
        public var map_index_list: List<Int> = emptyList()

        override fun build(): FileExtraMetadataResp = FileExtraMetadataResp(uri, mediaData, total_count, start, end, favorite_info, map_index_list, unknownFields = buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The type URL, PROTO_3 syntax and source file name describe this message's schema;
         * LENGTH_DELIMITED means an embedded instance is written as a length prefix followed by
         * these bytes.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<FileExtraMetadataResp> = object : ProtoAdapter<FileExtraMetadataResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            FileExtraMetadataResp::class, 
            "type.googleapis.com/insta360.messages.FileExtraMetadataResp", 
            Syntax.PROTO_3, 
            null, 
            "extra_info.proto"
        ) {
            // Sums the same pieces encode writes, with the same != 0 tests on tags 3 to 5.
            // Example: total_count = 5 with all else empty gives one key byte plus one varint
            // byte, 2 bytes, while total_count = 0 adds nothing.
            public override fun encodedSize(value: FileExtraMetadataResp): Int = (((value.unknownFields.size + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.uri)) + ExtraMetadata.ADAPTER.asRepeated().encodedSizeWithTag(2, value.mediaData)) + (if (value.total_count != 0) ProtoAdapter.UINT32.encodedSizeWithTag(3, value.total_count) else 0)) + (if (value.start != 0) ProtoAdapter.UINT32.encodedSizeWithTag(4, value.start) else 0) + (if (value.end != 0) ProtoAdapter.UINT32.encodedSizeWithTag(5, value.end) else 0) + FavoriteInfo.ADAPTER.asRepeated().encodedSizeWithTag(6, value.favorite_info) + ProtoAdapter.UINT32.asPacked().encodedSizeWithTag(7, value.map_index_list)

            // Writes fields in ascending tag order and appends unknownFields last, so re-encoding
            // a decoded message keeps tags this class does not know, placed after the known ones.
            public override fun encode(writer: ProtoWriter, value: FileExtraMetadataResp) {
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
                ExtraMetadata.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.mediaData)
                if (value.total_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_count)
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.start)
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.end)
                FavoriteInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.favorite_info)
                ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 7, value.map_index_list)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then the fields from the last tag down.
            public override fun encode(writer: ReverseProtoWriter, value: FileExtraMetadataResp) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 7, value.map_index_list)
                FavoriteInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.favorite_info)
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.end)
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.start)
                if (value.total_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_count)
                ExtraMetadata.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.mediaData)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
            }

            // Reads until nextTag returns -1 at the end of this message; a repeated counter tag
            // overwrites the earlier value so the last one wins, list tags append in read order,
            // and unknown tags go to readUnknownField and are collected by
            // endMessageAndGetUnknownFields.
            public override fun decode(reader: ProtoReader): FileExtraMetadataResp {
                val uri = mutableListOf<String>()
                val mediaData = mutableListOf<ExtraMetadata>()
                var total_count: Int = 0
                var start: Int = 0
                var end: Int = 0
                val favorite_info = mutableListOf<FavoriteInfo>()
                // Left null until tag 7 first appears, so a message without it allocates nothing
                // here and gets emptyList() at construction.
                var map_index_list: MutableList<Int>? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> uri.add(ProtoAdapter.STRING.decode(reader))
                        2 -> mediaData.add(ExtraMetadata.ADAPTER.decode(reader))
                        3 -> total_count = ProtoAdapter.UINT32.decode(reader)
                        4 -> start = ProtoAdapter.UINT32.decode(reader)
                        5 -> end = ProtoAdapter.UINT32.decode(reader)
                        6 -> favorite_info.add(FavoriteInfo.ADAPTER.decode(reader))
                        7 -> {
                            // Size the packed list from the length of the pending field.
                            if (map_index_list == null) {
                                // nextFieldMinLengthInBytes returns a Long, clamped to
                                // Int.MAX_VALUE before toInt so the conversion cannot wrap; a
                                // pending field of 12 bytes gives capacity 12, room for twelve
                                // one-byte varints.
                                val initialCapacity = reader.nextFieldMinLengthInBytes().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                                map_index_list = ArrayList(initialCapacity)
                            }
                            // Adds one decoded value per pass through this branch; the !! is
                            // needed because the compiler cannot prove the var non-null, though it
                            // was set just above on first use.
                            map_index_list!!.add(ProtoAdapter.UINT32.decode(reader))
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FileExtraMetadataResp(
                    uri = uri,
                    mediaData = mediaData,
                    total_count = total_count,
                    start = start,
                    end = end,
                    favorite_info = favorite_info,
                    map_index_list = map_index_list ?: emptyList(),
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redacts each ExtraMetadata and FavoriteInfo element with its own adapter and drops
            // unknown fields, while uri, the counters and map_index_list stay as they are.
            public override fun redact(value: FileExtraMetadataResp): FileExtraMetadataResp = value.copy(
                mediaData = value.mediaData.redactElements(ExtraMetadata.ADAPTER),
                favorite_info = value.favorite_info.redactElements(FavoriteInfo.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
