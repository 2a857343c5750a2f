/*
 * Holds a single proto3 boolean preference and turns it into protobuf bytes and back through the
 * Wire runtime. The immutable message, its mutable Builder and the shared ADAPTER stay in step.
 * newBuilder and copy carry the flag and any unrecognized bytes, and build puts them back
 * together. The adapter reads tag 1 and keeps every other tag as unknown fields, so those bytes
 * are written back out unchanged. The field omits its identity value, so false is never written
 * and a missing tag 1 decodes as false.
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

class UserPreferInfo(
    /*
     * user's playback preference, favorite or not
     */
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "playbackIsFavorite",
        schemaIndex = 0)
    @JvmField
    val playback_is_favorite: Boolean = false,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<UserPreferInfo, UserPreferInfo.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.playback_is_favorite = playback_is_favorite
        // Carries over the unrecognized wire bytes, so a message rebuilt from this builder still
        // re-encodes fields this schema does not know.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UserPreferInfo) return false
        // Unknown fields count toward equality, so two messages with the same flag but different
        // preserved bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (playback_is_favorite != other.playback_is_favorite) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cached value inherited from Message, where 0 means not yet computed; a
        // result that happens to be 0 is therefore recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + playback_is_favorite.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """playback_is_favorite=$playback_is_favorite"""
        return result.joinToString(prefix = """UserPreferInfo{""", separator = """, """, postfix = """}""")
    }

    fun copy(
        playback_is_favorite: Boolean = this.playback_is_favorite,
        unknownFields: ByteString = this.unknownFields
    ): UserPreferInfo = UserPreferInfo(playback_is_favorite, unknownFields)

    class Builder : Message.Builder<UserPreferInfo, Builder>() {
        @JvmField
        var playback_is_favorite: Boolean = false

        override fun build(): UserPreferInfo = UserPreferInfo(
            playback_is_favorite,
            buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<UserPreferInfo> = object : ProtoAdapter<UserPreferInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            UserPreferInfo::class, 
            "type.googleapis.com/insta360.messages.UserPreferInfo",
            Syntax.PROTO_3, 
            null, 
            "commands/user_preferences.proto"
        ) {
            override fun encodedSize(value: UserPreferInfo): Int {
                var size = value.unknownFields.size
                // Worked size: true adds one tag byte (field 1, varint type, 0x08) plus one value
                // byte, so the size is 2 plus the unknown bytes; false adds nothing.
                if (value.playback_is_favorite != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.playback_is_favorite)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: UserPreferInfo) {
                // The reverse writer fills its buffer from the end, so the unknown bytes are
                // written first here to land after field 1, which gives the same layout as the
                // forward encode below.
                writer.writeBytes(value.unknownFields)
                if (value.playback_is_favorite != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.playback_is_favorite)
            }

            override fun encode(writer: ProtoWriter, value: UserPreferInfo) {
                if (value.playback_is_favorite != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.playback_is_favorite)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): UserPreferInfo {
                val value = reader.beginMessage()
                var playback_is_favorite = false
                while (true) {
                    // Tag -1 marks the end of this message; a repeated tag 1 overwrites the
                    // earlier value, so the last one read wins.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> playback_is_favorite = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return UserPreferInfo(
                    playback_is_favorite,
                    reader.endMessageAndGetUnknownFields(value)
                )
            }

            // Returns the same flag and drops the preserved unknown bytes.
            override fun redact(value: UserPreferInfo): UserPreferInfo = UserPreferInfo(
                value.playback_is_favorite,
                ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
