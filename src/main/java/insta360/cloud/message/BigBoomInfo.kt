/*
 * Holds a clip index and two string fields as a proto3 message, and converts it to and from
 * protobuf bytes with Wire. New instances come from the constructor, Builder.build or copy;
 * newBuilder and copy start from the current values. The companion ADAPTER does all the byte work.
 * Its encodedSize must agree with both encode paths, which skip any field still at its proto3
 * default. Its decode rebuilds an instance and keeps unrecognised tags as unknownFields, so they
 * are written back unchanged on the next encode.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The fields are public mutable vars, so an instance can change after it has been encoded or put
 * in a hashed collection. Tags 1 to 3 are the field numbers on the wire, and bytes already stored
 * depend on them staying the same.
 */
class BigBoomInfo(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var clipIndex: Int = 0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var jsonfilm: String = "",
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    var jsonadj: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<BigBoomInfo, BigBoomInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * unknownFields takes part in the comparison, so two messages with the same three fields are
     * unequal if only one of them was decoded with extra tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BigBoomInfo) return false
        return unknownFields == other.unknownFields &&
            clipIndex == other.clipIndex &&
            jsonfilm == other.jsonfilm &&
            jsonadj == other.jsonadj
    }

    /**
     * Folds unknownFields and then the three fields, in declaration order, through a
     * multiply-by-37 chain, so reordering these lines changes every hash.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipIndex.hashCode()
            result = result * 37 + jsonfilm.hashCode()
            result = result * 37 + jsonadj.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * The builder gets the current values plus the retained unknown bytes, so build() on an
     * unmodified builder yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.clipIndex = clipIndex
        builder.jsonfilm = jsonfilm
        builder.jsonadj = jsonadj
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * jsonfilm and jsonadj pass through sanitize while clipIndex is printed raw, and all three
     * appear even when empty or zero.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "clipIndex=$clipIndex"
        result += "jsonfilm=${sanitize(jsonfilm)}"
        result += "jsonadj=${sanitize(jsonadj)}"
        return result.joinToString(", ", "BigBoomInfo{", "}")
    }

    fun copy(
        clipIndex: Int = this.clipIndex,
        jsonfilm: String = this.jsonfilm,
        jsonadj: String = this.jsonadj,
        unknownFields: ByteString = this.unknownFields
    ): BigBoomInfo = BigBoomInfo(clipIndex, jsonfilm, jsonadj, unknownFields)


    /**
     * The defaults match the constructor's, so an untouched builder builds the same message as
     * BigBoomInfo().
     */
    class Builder : Message.Builder<BigBoomInfo, Builder>() {
        @JvmField
        var clipIndex = 0
        @JvmField
        var jsonfilm = ""
        @JvmField
        var jsonadj = ""

        override fun build(): BigBoomInfo {
            return BigBoomInfo(clipIndex, jsonfilm, jsonadj, buildUnknownFields())
        }
    }

    companion object {
        private val serialVersionUID = 0L
        /**
         * Messages are length-delimited when nested, and the type URL is the name used when this
         * message is packed into an Any.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<BigBoomInfo> = object : ProtoAdapter<BigBoomInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            BigBoomInfo::class,
            "type.googleapis.com/insta360.cloud.message.BigBoomInfo",
            Syntax.PROTO_3,

            null,
            "ins_cloud_export_data.proto",
        ) {
            // Adds up only fields that differ from 0 or "". For example, clipIndex 5 takes 2 bytes
            // (tag plus one varint byte) and jsonfilm "ab" takes 4 bytes (tag, length, two bytes),
            // so the size is 6 plus unknownFields.size.
            override fun encodedSize(value: BigBoomInfo): Int {
                var size = value.unknownFields.size
                if (value.clipIndex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                    1,
                    value.clipIndex
                )
                if (value.jsonfilm != "") size += ProtoAdapter.STRING.encodedSizeWithTag(
                    2,
                    value.jsonfilm
                )
                if (value.jsonadj != "") size += ProtoAdapter.STRING.encodedSizeWithTag(
                    3,
                    value.jsonadj
                )
                return size
            }

            // ReverseProtoWriter fills its buffer from the end, so the fields go in as unknown
            // bytes, then tag 3, 2 and 1. The finished output then reads tag 1, 2, 3 followed by
            // the unknown bytes, the same order as the ProtoWriter path.
            override fun encode(writer: ReverseProtoWriter, value: BigBoomInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.jsonadj != "") ProtoAdapter.STRING.encodeWithTag(
                    writer,
                    3,
                    value.jsonadj
                )
                if (value.jsonfilm != "") ProtoAdapter.STRING.encodeWithTag(
                    writer,
                    2,
                    value.jsonfilm
                )
                if (value.clipIndex != 0) ProtoAdapter.INT32.encodeWithTag(
                    writer,
                    1,
                    value.clipIndex
                )

            }

            // Writes in ascending tag order with the unknown bytes last, and applies the same
            // default-skipping tests as encodedSize.
            override fun encode(writer: ProtoWriter, value: BigBoomInfo) {
                if (value.clipIndex != 0) ProtoAdapter.INT32.encodeWithTag(
                    writer,
                    1,
                    value.clipIndex
                )
                if (value.jsonfilm != "") ProtoAdapter.STRING.encodeWithTag(
                    writer,
                    2,
                    value.jsonfilm
                )
                if (value.jsonadj != "") ProtoAdapter.STRING.encodeWithTag(
                    writer,
                    3,
                    value.jsonadj
                )
                writer.writeBytes(value.unknownFields)
            }


            // Absent tags leave the proto3 defaults. When a tag repeats, the last value read wins.
            // Each unrecognised tag is kept by readUnknownField and handed back by
            // endMessageAndGetUnknownFields.
            override fun decode(reader: ProtoReader): BigBoomInfo {
                var clipIndex = 0
                var jsonfilm = ""
                var jsonadj = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> clipIndex = ProtoAdapter.INT32.decode(reader)
                        2 -> jsonfilm = ProtoAdapter.STRING.decode(reader)
                        3 -> jsonadj = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BigBoomInfo(clipIndex,jsonfilm,jsonadj, reader.endMessageAndGetUnknownFields(token))
            }

            // No field is marked redacted, so the strings and clipIndex are kept and only the
            // unknown bytes are cleared.
            override fun redact(value: BigBoomInfo): BigBoomInfo {
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }

        }

    }
}
