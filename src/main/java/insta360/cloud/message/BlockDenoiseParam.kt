/*
 * Carries denoise settings for one clip as a proto3 message: an index, an ordered list of
 * BlockDenoiseParamMapping entries and an optional ChromaDenoiseParam. Wire converts it to and
 * from protobuf bytes. The constructor turns the list into an immutable copy, which newBuilder and
 * copy then pass along as is. The companion ADAPTER sizes, writes and reads the message and hands
 * the list elements and the nested message to their own adapters. It keeps unrecognised tags as
 * unknownFields, and its redact drops those and redacts each nested value.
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
 * isoMaps is a repeated field and chromaDenoiseParam is an optional nested message, where null
 * means absent. clipindex is omitted from the bytes when it is 0.
 */
class BlockDenoiseParam(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var clipindex: Int = 0,
    @field:WireField(
        adapter = "insta360.cloud.message.BlockDenoiseParamMapping#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var isoMaps: List<BlockDenoiseParamMapping> = emptyList(),
    @field:WireField(
        adapter = "insta360.cloud.message.ChromaDenoiseParam#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    var chromaDenoiseParam: ChromaDenoiseParam? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<BlockDenoiseParam, BlockDenoiseParam.Builder>(ADAPTER, unknownFields) {
    /**
     * Copying the list here means that a caller who later changes the list passed to the
     * constructor or to the Builder does not change this message.
     */
    init {
        isoMaps = immutableCopyOf("isoMaps", isoMaps)
    }

    /**
     * List equality is element by element and order-sensitive, and the nested message is compared
     * through its own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BlockDenoiseParam) return false
        return unknownFields == other.unknownFields &&
            clipindex == other.clipindex &&
            isoMaps == other.isoMaps &&
            chromaDenoiseParam == other.chromaDenoiseParam
    }

    /**
     * A null chromaDenoiseParam adds 0 to the multiply-by-37 chain, so a message without it hashes
     * as if that term were zero.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipindex.hashCode()
            result = result * 37 + isoMaps.hashCode()
            result = result * 37 + (chromaDenoiseParam?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * The immutable isoMaps list is shared with the builder rather than copied, which is harmless
     * because it cannot be mutated.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.clipindex = clipindex
        builder.isoMaps = isoMaps
        builder.chromaDenoiseParam = chromaDenoiseParam
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unlike clipindex, the list and the nested message appear only when non-empty or non-null.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "clipindex=$clipindex"
        if (isoMaps.isNotEmpty()) result += "isoMaps=$isoMaps"
        if (chromaDenoiseParam != null) result += "chromaDenoiseParam=$chromaDenoiseParam"
        return result.joinToString(", ", "BlockDenoiseParam{", "}")
    }

    fun copy(
        clipindex: Int = this.clipindex,
        isoMaps: List<BlockDenoiseParamMapping> = this.isoMaps,
        chromaDenoiseParam: ChromaDenoiseParam? = this.chromaDenoiseParam,
        unknownFields: ByteString = this.unknownFields
    ): BlockDenoiseParam = BlockDenoiseParam(clipindex, isoMaps, chromaDenoiseParam, unknownFields)

    /**
     * Assigning any list to isoMaps is fine, because build() passes it through the constructor,
     * which makes its own immutable copy.
     */
    class Builder : Message.Builder<BlockDenoiseParam, Builder>() {
        @JvmField
        var clipindex: Int = 0
        @JvmField
        var isoMaps: List<BlockDenoiseParamMapping> = emptyList()
        @JvmField
        var chromaDenoiseParam: ChromaDenoiseParam? = null

        override fun build(): BlockDenoiseParam {
            return BlockDenoiseParam(clipindex, isoMaps, chromaDenoiseParam, buildUnknownFields())
        }
    }

    companion object {
        private val serialVersionUID = 0L

        /**
         * Declared with the proto source file name; a null is passed in the identity position.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<BlockDenoiseParam> = object : ProtoAdapter<BlockDenoiseParam>(
            FieldEncoding.LENGTH_DELIMITED,
            BlockDenoiseParam::class,
            "type.googleapis.com/insta360.cloud.message.BlockDenoiseParam",
            Syntax.PROTO_3,
            null,
            "ins_export_information.proto"
        ) {
            // Mirrors the encode paths exactly: clipindex only when non-zero, the list always (an
            // empty list contributes 0), and the nested message only when non-null.
            override fun encodedSize(value: BlockDenoiseParam): Int {
                var size = value.unknownFields.size
                if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                    1,
                    value.clipindex
                )
                // asRepeated sizes each mapping as its own tag-2 length-delimited record. Two
                // mappings of 3 bytes each therefore cost (1 + 1 + 3) × 2 = 10 bytes.
                size += BlockDenoiseParamMapping.ADAPTER.asRepeated().encodedSizeWithTag(
                    2,
                    value.isoMaps
                )
                // A present nested message is counted even when all of its own fields are
                // defaults, because only null is treated as absent.
                if (value.chromaDenoiseParam != null) size += ChromaDenoiseParam.ADAPTER.encodedSizeWithTag(
                    3,
                    value.chromaDenoiseParam
                )
                return size
            }

            // Fields are written highest tag first because the reverse writer prepends, so the
            // final bytes read tag 1, 2, 3 and then the unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: BlockDenoiseParam) {
                writer.writeBytes(value.unknownFields)
                if (value.chromaDenoiseParam != null) ChromaDenoiseParam.ADAPTER.encodeWithTag(
                    writer,
                    3,
                    value.chromaDenoiseParam
                )
                BlockDenoiseParamMapping.ADAPTER.asRepeated().encodeWithTag(
                    writer,
                    2,
                    value.isoMaps
                )
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(
                    writer,
                    1,
                    value.clipindex
                )

            }

            // Forward order: tag 1, each list element as a separate tag 2, tag 3, then the
            // retained unknown bytes.
            override fun encode(writer: ProtoWriter, value: BlockDenoiseParam) {
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(
                    writer,
                    1,
                    value.clipindex
                )
                BlockDenoiseParamMapping.ADAPTER.asRepeated().encodeWithTag(
                    writer,
                    2,
                    value.isoMaps
                )

                if (value.chromaDenoiseParam != null) ChromaDenoiseParam.ADAPTER.encodeWithTag(
                    writer,
                    3,
                    value.chromaDenoiseParam
                )
                writer.writeBytes(value.unknownFields)
            }

            // isoMaps starts as a fresh mutable list that the constructor later freezes. The other
            // two fields keep their defaults if their tags never appear.
            override fun decode(reader: ProtoReader): BlockDenoiseParam {
                var clipindex = 0
                val isoMaps = mutableListOf<BlockDenoiseParamMapping>()
                var chromaDenoiseParam: ChromaDenoiseParam? = null

                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> clipindex = ProtoAdapter.INT32.decode(reader)
                        // Each tag-2 record appends one element, so the decoded order follows the
                        // bytes and duplicates are kept.
                        2 -> isoMaps.add(BlockDenoiseParamMapping.ADAPTER.decode(reader))
                        // If tag 3 occurs more than once, the later decoded message replaces the
                        // earlier one.
                        3 -> chromaDenoiseParam = ChromaDenoiseParam.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BlockDenoiseParam(
                    clipindex,
                    isoMaps, chromaDenoiseParam,reader.endMessageAndGetUnknownFields(token)
                )
            }
            // Each mapping and the nested message go through their own adapters' redact, and the
            // unknown bytes are dropped. clipindex is left unchanged.
            override fun redact(value: BlockDenoiseParam): BlockDenoiseParam {
                return value.copy(
                    isoMaps = value.isoMaps.redactElements(BlockDenoiseParamMapping.ADAPTER
                    ),
                    chromaDenoiseParam = value.chromaDenoiseParam?.let {
                        ChromaDenoiseParam.ADAPTER.redact(it)
                    },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
