/*
 * Holds a five-field proto3 response (a MATERIAL_TYPE plus four unsigned 32-bit counts or indexes)
 * and converts it to and from protobuf bytes through the Wire runtime. The companion ADAPTER does
 * the byte work. encodedSize and both encode methods skip any field that still holds its default,
 * and decode starts from those same defaults, so an omitted field comes back with the same value.
 * Tags it does not know are kept as unknown fields and written back out after the known ones. The
 * Builder and copy are the two ways to produce a changed instance.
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
 * Each constructor parameter is a public mutable field. The tag in its WireField annotation is the
 * number used on the wire, and OMIT_IDENTITY means a field equal to its default is left out of the
 * encoding. The UINT32 fields are held in a signed Int, so a value above 2147483647 shows up here
 * as a negative number.
 */
class GetCurFilterPhotoAlbumResp(
    @field:WireField(
        adapter = "insta360.messages.MATERIAL_TYPE#ADAPTER", jsonName = "dstMaterialType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0, tag = 1
    )
    @JvmField
    var dst_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "dstMaterialTypeFileIndex", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2
    )
    @JvmField
    var dst_material_type_file_index: Int = 0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "dstMaterialIndex", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3
    )
    @JvmField
    var dst_material_index: Int = 0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "dstMaterialSum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4
    )
    @JvmField
    var dst_material_sum: Int = 0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "dstMaterialUnfoldSum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5
    )
    @JvmField
    var dst_material_unfold_sum: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurFilterPhotoAlbumResp, GetCurFilterPhotoAlbumResp.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * Moves every field into a fresh Builder under its camelCase name and carries the unknown
     * fields along, so calling build() on the untouched builder gives an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.dstMaterialType = dst_material_type
        builder.dstMaterialTypeFileIndex = dst_material_type_file_index
        builder.dstMaterialIndex = dst_material_index
        builder.dstMaterialSum = dst_material_sum
        builder.dstMaterialUnfoldSum = dst_material_unfold_sum
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetCurFilterPhotoAlbumResp) return false
        // Unknown fields take part in the comparison, so two messages with the same five values
        // but different unrecognised bytes are not equal.
        return unknownFields == other.unknownFields
                && dst_material_type == other.dst_material_type
                && dst_material_type_file_index == other.dst_material_type_file_index
                && dst_material_index == other.dst_material_index
                && dst_material_sum == other.dst_material_sum
                && dst_material_unfold_sum == other.dst_material_unfold_sum
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37 before adding the next field's hash, so
            // the order of the fields affects the result.
            result = result * 37 + dst_material_type.hashCode()
            result = result * 37 + dst_material_type_file_index.hashCode()
            result = result * 37 + dst_material_index.hashCode()
            result = result * 37 + dst_material_sum.hashCode()
            result = result * 37 + dst_material_unfold_sum.hashCode()
            this.hashCode = result
        }
        return result
    }

    /**
     * Every field is printed even when it holds its default, but unknown fields are not printed.
     * For example, a default instance with index 5 reads
     * GetCurFilterPhotoAlbumResp{dst_material_type=MATERIAL_TYPE_ALL,
     * dst_material_type_file_index=0, dst_material_index=5, dst_material_sum=0,
     * dst_material_unfold_sum=0}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "dst_material_type=$dst_material_type"
        result += "dst_material_type_file_index=$dst_material_type_file_index"
        result += "dst_material_index=$dst_material_index"
        result += "dst_material_sum=$dst_material_sum"
        result += "dst_material_unfold_sum=$dst_material_unfold_sum"
        return result.joinToString(
            prefix = "GetCurFilterPhotoAlbumResp{", separator = ", ", postfix = "}"
        )
    }

    /**
     * Every parameter defaults to the current value, so copy(dst_material_sum = 3) returns a new
     * instance that differs only in that field and leaves this one unchanged.
     */
    fun copy(
        dst_material_type: MATERIAL_TYPE = this.dst_material_type,
        dst_material_type_file_index: Int = this.dst_material_type_file_index,
        dst_material_index: Int = this.dst_material_index,
        dst_material_sum: Int = this.dst_material_sum,
        dst_material_unfold_sum: Int = this.dst_material_unfold_sum,
        unknownFields: ByteString = this.unknownFields
    ): GetCurFilterPhotoAlbumResp = GetCurFilterPhotoAlbumResp(
        dst_material_type, dst_material_type_file_index, dst_material_index, dst_material_sum,
        dst_material_unfold_sum, unknownFields
    )

    /**
     * Starts with the same defaults as the constructor, so any field never set on it builds into
     * its proto3 default.
     */
    class Builder : Message.Builder<GetCurFilterPhotoAlbumResp, Builder>() {
        @JvmField
        var dstMaterialType: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL

        @JvmField
        var dstMaterialTypeFileIndex: Int = 0

        @JvmField
        var dstMaterialIndex: Int = 0

        @JvmField
        var dstMaterialSum: Int = 0

        @JvmField
        var dstMaterialUnfoldSum: Int = 0

        // buildUnknownFields packs the unknown fields gathered through addUnknownFields into the
        // new message.
        override fun build(): GetCurFilterPhotoAlbumResp {
            return GetCurFilterPhotoAlbumResp(
                dstMaterialType, dstMaterialTypeFileIndex,
                dstMaterialIndex, dstMaterialSum, dstMaterialUnfoldSum,
                buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        /**
         * The type URL names this message when it is packed into a google.protobuf.Any, and
         * LENGTH_DELIMITED is how the message is written when nested inside another one.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<GetCurFilterPhotoAlbumResp> = object : ProtoAdapter<GetCurFilterPhotoAlbumResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetCurFilterPhotoAlbumResp::class,
            "type.googleapis.com/insta360.messages.GetCurFilterPhotoAlbumResp",
            Syntax.PROTO_3,
            null,
            "commands/get_cur_filter_photo_album.proto"
        ) {
            // Must count exactly the bytes the encode methods write, because this size becomes the
            // length prefix when the message is nested. Worked example: with only
            // dst_material_index = 5 and dst_material_sum = 300 set, tag 3 costs one key byte plus
            // one varint byte. Tag 4 costs one key byte plus two varint bytes, since 300 needs
            // nine bits. That gives 5, plus the size of the unknown fields.
            override fun encodedSize(value: GetCurFilterPhotoAlbumResp): Int {
                var size = value.unknownFields.size
                // A field at its default adds nothing here, matching the skip in encode.
                if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL)
                    size += MATERIAL_TYPE.ADAPTER.encodedSizeWithTag(1, value.dst_material_type)
                if (value.dst_material_type_file_index != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        2,
                        value.dst_material_type_file_index
                    )
                if (value.dst_material_index != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.dst_material_index)
                if (value.dst_material_sum != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.dst_material_sum)
                if (value.dst_material_unfold_sum != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        5,
                        value.dst_material_unfold_sum
                    )
                return size
            }

            // Writes the set fields in ascending tag order. A message with all defaults and no
            // unknown fields encodes to zero bytes.
            override fun encode(writer: ProtoWriter, value: GetCurFilterPhotoAlbumResp) {
                if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL)
                    MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 1, value.dst_material_type)
                if (value.dst_material_type_file_index != 0)
                    ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.dst_material_type_file_index
                    )
                if (value.dst_material_index != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.dst_material_index)
                if (value.dst_material_sum != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.dst_material_sum)
                if (value.dst_material_unfold_sum != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.dst_material_unfold_sum)
                // Unknown fields go last, after every known field.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, value: GetCurFilterPhotoAlbumResp) {
                // Written first here so that, once the reverse writer flips the order, the unknown
                // fields sit at the end just as the forward encode puts them, and both writers
                // produce the same bytes.
                writer.writeBytes(value.unknownFields)
                if (value.dst_material_unfold_sum != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.dst_material_unfold_sum)
                if (value.dst_material_sum != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.dst_material_sum)
                if (value.dst_material_index != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.dst_material_index)
                if (value.dst_material_type_file_index != 0)
                    ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.dst_material_type_file_index
                    )
                if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL)
                    MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 1, value.dst_material_type)
            }

            // Reads tag by tag until the end of this message. Fields may arrive in any order, and
            // when a tag repeats the later value replaces the earlier one.
            override fun decode(reader: ProtoReader): GetCurFilterPhotoAlbumResp {
                var dst_material_type = MATERIAL_TYPE.MATERIAL_TYPE_ALL
                var dst_material_type_file_index = 0
                var dst_material_index = 0
                var dst_material_sum = 0
                var dst_material_unfold_sum = 0
                // The value returned by beginMessage marks where this message starts and must be
                // handed back to endMessageAndGetUnknownFields, which returns the bytes of every
                // skipped tag.
                val unknownFields = reader.beginMessage()
                while (true) {
                    // Tag -1 ends the loop. Any other unlisted tag goes to reader.readUnknownField.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // An enum number with no MATERIAL_TYPE constant does not abort decoding.
                        // The raw number is passed to reader.addUnknownField with its tag as a varint, and
                        // dst_material_type keeps its prior value.
                        1 -> try {
                            dst_material_type = MATERIAL_TYPE.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> dst_material_type_file_index = ProtoAdapter.UINT32.decode(reader)
                        3 -> dst_material_index = ProtoAdapter.UINT32.decode(reader)
                        4 -> dst_material_sum = ProtoAdapter.UINT32.decode(reader)
                        5 -> dst_material_unfold_sum = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Any field that never appeared keeps the default set above, so an empty input
                // yields a message equal to GetCurFilterPhotoAlbumResp().
                return GetCurFilterPhotoAlbumResp(
                    dst_material_type, dst_material_type_file_index,
                    dst_material_index, dst_material_sum, dst_material_unfold_sum,
                    reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // None of the five fields is marked for redaction, so all their values survive and
            // only the unknown fields are dropped.
            override fun redact(value: GetCurFilterPhotoAlbumResp): GetCurFilterPhotoAlbumResp =
                value.copy(
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
