/*
 * Carries an index, a count, a `ThumbType` and a raw byte string `eStatus` as a proto3 message
 * from playbackthumb.proto, with a Wire adapter for fields 1 to 4. Every field is skipped on the
 * wire while it equals its default: 0, `ThumbType_ALBUM` or an empty `ByteString`. Decoding starts
 * from those defaults, so absent fields read back as them. `encodedSize` and the two `encode`
 * methods test the same four conditions, and the reverse writer emits the fields in the opposite
 * order to end with the same bytes. Tags outside 1 to 4, and `ThumbType` numbers the local enum
 * lacks, are kept as unknown bytes. `newBuilder`, `build` and `copy` carry those bytes along.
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
 * `index` and `count` use signed INT32 encoding, so a negative value costs a ten-byte varint
 * rather than a short one.
 */
class stPlayBackThumResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val index: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val count: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.ThumbType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val type: ThumbType = ThumbType.ThumbType_ALBUM,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val eStatus: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<stPlayBackThumResp, stPlayBackThumResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every field and the unknown bytes into a fresh builder. Calling `build` on it
     * straight away yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.index = index
        builder.count = count
        builder.type = type
        builder.eStatus = eStatus
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // `eStatus` is compared by content through `ByteString` equality, not by reference, and
        // unknown fields count as well.
        return other is stPlayBackThumResp && unknownFields == other.unknownFields && index == other.index && count == other.count && type == other.type && eStatus == other.eStatus
    }

    override fun hashCode(): Int {
        // Computed once and cached in the inherited `hashCode` field. A result of 0 is treated as
        // not yet computed and is recomputed on the next call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + index.hashCode()
            result = result * 37 + count.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + eStatus.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String =
        mutableListOf<String>().apply {
            add("index=$index")
            add("count=$count")
            add("type=$type")
            // `eStatus` is printed through `ByteString`'s own `toString` summary, not as raw
            // bytes.
            add("eStatus=$eStatus")
        }.joinToString(", ", prefix = "stPlayBackThumResp{", postfix = "}")

    fun copy(
        index: Int = this.index,
        count: Int = this.count,
        type: ThumbType = this.type,
        eStatus: ByteString = this.eStatus,
        unknownFields: ByteString = this.unknownFields
    ): stPlayBackThumResp = stPlayBackThumResp(index, count, type, eStatus, unknownFields)

    /**
     * The constructor is `internal`, so code outside this module reaches a builder through
     * `newBuilder` on an existing message.
     */
    class Builder internal constructor() : Message.Builder<stPlayBackThumResp, Builder>() {
        @JvmField
        var index: Int = 0
        @JvmField
        var count: Int = 0
        @JvmField
        var type: ThumbType = ThumbType.ThumbType_ALBUM
        @JvmField
        var eStatus: ByteString = ByteString.EMPTY
        override fun build(): stPlayBackThumResp = stPlayBackThumResp(
            index,
            count,
            type,
            eStatus,
            buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<stPlayBackThumResp> =
            object : ProtoAdapter<stPlayBackThumResp>(FieldEncoding.LENGTH_DELIMITED,
                stPlayBackThumResp::class, "type.googleapis.com/insta360.messages.stPlayBackThumResp",
                Syntax.PROTO_3, null, "playbackthumb.proto") {
                override fun encodedSize(value: stPlayBackThumResp): Int {
                    var size = value.unknownFields.size
                    // An index of 3 adds 2 bytes, one for the tag and one for the value. An index
                    // of -1 adds 11 bytes, one for the tag and ten for the sign-extended varint.
                    if (value.index != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.index)
                    if (value.count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.count)
                    // `ThumbType_ALBUM` is the default and adds nothing. Any other constant adds a
                    // tag and the varint of its number.
                    if (value.type != ThumbType.ThumbType_ALBUM) size += ThumbType.ADAPTER.encodedSizeWithTag(3, value.type)
                    // A four-byte `eStatus` adds one tag byte, one length byte and the four bytes,
                    // 6 in all.
                    if (value.eStatus != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(4, value.eStatus)
                    return size
                }

                override fun encode(writer: ProtoWriter, value: stPlayBackThumResp) {
                    if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
                    if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
                    if (value.type != ThumbType.ThumbType_ALBUM) ThumbType.ADAPTER.encodeWithTag(writer, 3, value.type)
                    // This goes last among the known fields. Unknown bytes follow it, so output is
                    // in ascending tag order with unrecognised data at the end.
                    if (value.eStatus != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.eStatus)
                    writer.writeBytes(value.unknownFields)
                }

                // Writes in descending tag order, unknown fields first, because this writer
                // prepends. The result matches the forward path byte for byte.
                override fun encode(writer: ReverseProtoWriter, value: stPlayBackThumResp) {
                    writer.writeBytes(value.unknownFields)
                    if (value.eStatus != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.eStatus)
                    if (value.type != ThumbType.ThumbType_ALBUM) ThumbType.ADAPTER.encodeWithTag(writer, 3, value.type)
                    if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
                    if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
                }

                override fun decode(reader: ProtoReader): stPlayBackThumResp {
                    var index = 0
                    var count = 0
                    var type: ThumbType = ThumbType.ThumbType_ALBUM
                    var eStatus: ByteString = ByteString.EMPTY
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        // -1 marks the end of this message. A repeated known tag overwrites the
                        // earlier value.
                        if (tag == -1) break
                        when (tag) {
                            1 -> index = ProtoAdapter.INT32.decode(reader)
                            2 -> count = ProtoAdapter.INT32.decode(reader)
                            // A number the local `ThumbType` lacks throws. The field then stays
                            // `ThumbType_ALBUM`, and the number is kept under tag 3 as an unknown
                            // varint, which later encoding writes back.
                            3 -> try {
                                type = ThumbType.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // The whole length-delimited payload becomes `eStatus`. An empty
                            // payload gives `ByteString.EMPTY`, the same as omitting the field.
                            4 -> eStatus = ProtoAdapter.BYTES.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // Builds the message from the four decoded values and the unknown bytes
                    // collected since `beginMessage`.
                    return stPlayBackThumResp(
                        index,
                        count,
                        type,
                        eStatus,
                        reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // Only unknown fields are cleared. `index`, `count`, `type` and `eStatus` are
                // kept, so redaction still leaves the `eStatus` bytes in place.
                override fun redact(value: stPlayBackThumResp): stPlayBackThumResp =
                    value.copy(unknownFields = ByteString.EMPTY)
            }

        private const val serialVersionUID: Long = 0L
    }
}
