/*
 * Represents one favorite entry as four scalar fields and serializes it as protobuf through
 * ADAPTER. Those fields are two unsigned 32-bit integers, a string and a signed 64-bit integer.
 * Every field follows proto3 identity rules: a value of 0, 0L or the empty string is never
 * written, and a missing tag decodes back to that same default, so a default value and an absent
 * field cannot be told apart. Unknown tags found while decoding are kept as raw bytes and written
 * again on encode. SetFavoriteList uses this type as its element type and decodes each entry
 * through this ADAPTER.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class SetFavorite(
    material_index: Int = 0,
    favorite_flag: Int = 0,
    material_url: String = "",
    modify_timestamp: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFavorite, SetFavorite.Builder>(ADAPTER, unknownFields) {
    /**
     * The wire type is UINT32 but the value is held in a signed Kotlin Int, so wire values at or
     * above 2^31 appear here as negative numbers.
     */
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "materialIndex",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var material_index: Int

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "favoriteFlag",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var favorite_flag: Int

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "materialUrl",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    var material_url: String

    /**
     * This is signed INT64 varint encoding, so a negative value takes the full ten-byte varint;
     * for example, -1 costs 11 bytes once its one-byte key is added.
     */
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT64",
        jsonName = "modifyTimestamp",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    var modify_timestamp: Long

    init {
        this.material_index = material_index
        this.favorite_flag = favorite_flag
        this.material_url = material_url
        this.modify_timestamp = modify_timestamp
    }

    fun copy(material_index: Int = this.material_index, favorite_flag: Int = this.favorite_flag, material_url: String = this.material_url, modify_timestamp: Long = this.modify_timestamp, unknownFields: ByteString = this.unknownFields): SetFavorite {
        return SetFavorite(material_index, favorite_flag, material_url, modify_timestamp, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetFavorite) return false
        // The unknown bytes are compared first, then each field in turn; the URL is compared by
        // content.
        return unknownFields == other.unknownFields && material_index == other.material_index && favorite_flag == other.favorite_flag && material_url == other.material_url && modify_timestamp == other.modify_timestamp
    }

    /**
     * The fields are mutable, so the hash is recomputed on every call. Each step multiplies by 37
     * and then adds the next field. Example: with unknown hash h and index 2, the second step gives
     * h*37 + 2.
     */
    override fun hashCode(): Int {
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + material_index.hashCode()
            result = result * 37 + favorite_flag.hashCode()
            result = result * 37 + material_url.hashCode()
            result = result * 37 + modify_timestamp.hashCode()
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.materialIndex = material_index
        builder.favoriteFlag = favorite_flag
        builder.materialUrl = material_url
        builder.modifyTimestamp = modify_timestamp
        // The preserved unknown bytes are copied in so that build() can put them back on the new
        // message.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "material_index=$material_index"
        result += "favorite_flag=$favorite_flag"
        // Only the URL passes through Wire's sanitize before it is inserted; all four fields are
        // listed even when they hold their default values.
        result += """material_url=${sanitize(material_url)}"""
        result += "modify_timestamp=$modify_timestamp"
        return result.joinToString(prefix = "SetFavorite{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<SetFavorite> = object : ProtoAdapter<SetFavorite>(
            FieldEncoding.LENGTH_DELIMITED,
            SetFavorite::class,
            "type.googleapis.com/insta360.messages.SetFavorite",
            Syntax.PROTO_3,
            null,
            "commands/set_favorite.proto"
        ) {
            // The reverse writer takes unknown fields first, then fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, value: SetFavorite) {
                writer.writeBytes(value.unknownFields)
                if (value.modify_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.modify_timestamp)
                if (value.material_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.material_url)
                if (value.favorite_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.favorite_flag)
                if (value.material_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.material_index)
            }

            override fun decode(reader: ProtoReader): SetFavorite {
                // The locals start at the proto3 defaults, so any tag missing from the input
                // leaves its field at 0, 0L or the empty string.
                var materialIndex = 0
                var favoriteFlag = 0
                var materialUrl = ""
                var modifyTimestamp = 0L
                val token = reader.beginMessage()
                while (true) {
                    // If a tag appears more than once, the last occurrence wins, because each
                    // branch simply overwrites its local.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> materialIndex = ProtoAdapter.UINT32.decode(reader)
                        2 -> favoriteFlag = ProtoAdapter.UINT32.decode(reader)
                        3 -> materialUrl = ProtoAdapter.STRING.decode(reader)
                        4 -> modifyTimestamp = ProtoAdapter.INT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields returns the bytes collected by readUnknownField
                // for tags other than 1 to 4.
                return SetFavorite(materialIndex, favoriteFlag, materialUrl, modifyTimestamp, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: SetFavorite) {
                // Tags go out in ascending order with the unknown bytes last, which matches the
                // byte order the reverse encoder produces.
                if (value.material_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.material_index)
                if (value.favorite_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.favorite_flag)
                if (value.material_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.material_url)
                if (value.modify_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.modify_timestamp)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: SetFavorite): Int {
                var size = value.unknownFields.size
                // Example: material_index 5 costs one key byte plus one varint byte, giving 2.
                // Each condition here must match the encoders, or the length prefixes written for
                // this message inside a list come out wrong.
                if (value.material_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.material_index)
                if (value.favorite_flag != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.favorite_flag)
                if (value.material_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.material_url)
                if (value.modify_timestamp != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.modify_timestamp)
                return size
            }

            override fun redact(value: SetFavorite): SetFavorite {
                // No field is marked as redacted, so only the unknown bytes are dropped and all
                // four values are kept as they are.
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }

    class Builder : Message.Builder<SetFavorite, Builder>() {
        /**
         * These defaults match the constructor's, so an untouched builder builds the same message
         * as SetFavorite().
         */
        @JvmField var materialIndex: Int = 0
        @JvmField var favoriteFlag: Int = 0
        @JvmField var modifyTimestamp: Long = 0L
        @JvmField var materialUrl: String = ""

        override fun build(): SetFavorite {
            // The arguments are positional, and the builder declares its fields in a different
            // order from the constructor, so this call is the only place that maps each one to the
            // right parameter.
            return SetFavorite(materialIndex, favoriteFlag, materialUrl, modifyTimestamp, buildUnknownFields())
        }
    }
}
