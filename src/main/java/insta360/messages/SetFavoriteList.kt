/*
 * Wraps an ordered list of SetFavorite entries as one protobuf message, with each entry encoded as
 * its own tag-1 length-delimited record. Decoding passes every tag-1 occurrence, in arrival order,
 * through SetFavorite.ADAPTER and appends the result; all other tags are kept as unknown bytes.
 * Encoding and encodedSize hand the whole list to the repeated form of that adapter. The
 * constructor stores an immutable copy of whatever list it receives, so copy(), Builder.build()
 * and decode each end with a list the message owns.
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
import okio.ByteString

class SetFavoriteList(
    set_favorite: List<SetFavorite> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFavoriteList, SetFavoriteList.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
        adapter = "insta360.messages.SetFavorite#ADAPTER",
        jsonName = "setFavorite",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var set_favorite: List<SetFavorite>

    init {
        // Because of the copy, later changes to the caller's list, such as the mutable list filled
        // in by decode, do not show through the message.
        this.set_favorite = immutableCopyOf("set_favorite", set_favorite)
    }

    fun copy(set_favorite: List<SetFavorite> = this.set_favorite, unknownFields: ByteString = this.unknownFields): SetFavoriteList {
        return SetFavoriteList(set_favorite, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetFavoriteList) return false
        // Lists compare element by element and in order, so the same entries arranged in a
        // different order make two messages unequal.
        return unknownFields == other.unknownFields && set_favorite == other.set_favorite
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // Example: with unknown hash h and an empty list, whose List hash is 1, the result is
            // h*37 + 1.
            result = result * 37 + set_favorite.hashCode()
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        // The builder receives the message's immutable list, and build() copies it again through
        // the constructor.
        builder.setFavorite = set_favorite
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is left out, which gives the string SetFavoriteList{}.
        if (set_favorite.isNotEmpty()) result += "set_favorite=$set_favorite"
        return result.joinToString(prefix = "SetFavoriteList{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<SetFavoriteList> = object : ProtoAdapter<SetFavoriteList>(
            FieldEncoding.LENGTH_DELIMITED,
            SetFavoriteList::class,
            "type.googleapis.com/insta360.messages.SetFavoriteList",
            Syntax.PROTO_3,
            null,
            "commands/set_favorite.proto"
        ) {
            // The reverse writer takes unknown fields first.
            override fun encode(writer: ReverseProtoWriter, value: SetFavoriteList) {
                writer.writeBytes(value.unknownFields)
                // Each element gets its own tag-1 record, and an empty list writes nothing apart
                // from the unknown bytes.
                SetFavorite.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.set_favorite)
            }

            override fun decode(reader: ProtoReader): SetFavoriteList {
                val setFavorite = mutableListOf<SetFavorite>()
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // Each tag-1 record is decoded as a complete SetFavorite and appended, so
                        // duplicate entries are kept rather than replaced.
                        1 -> setFavorite.add(SetFavorite.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetFavoriteList(setFavorite, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: SetFavoriteList) {
                // Forward order writes the entries first and the unknown bytes last, which matches
                // the byte order the reverse encoder produces.
                SetFavorite.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.set_favorite)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: SetFavoriteList): Int {
                // Each element's tagged size is added up; for example, an empty list with no
                // unknown bytes gives 0.
                return value.unknownFields.size + SetFavorite.ADAPTER.asRepeated().encodedSizeWithTag(1, value.set_favorite)
            }

            override fun redact(value: SetFavoriteList): SetFavoriteList {
                // Each entry passes through SetFavorite's redact, which drops only that entry's
                // unknown bytes, and this list's own unknown bytes are cleared too.
                return value.copy(
                    set_favorite = value.set_favorite.redactElements(SetFavorite.ADAPTER),
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    class Builder : Message.Builder<SetFavoriteList, Builder>() {
        /**
         * Defaults to an empty list, which matches the constructor's default.
         */
        @JvmField var setFavorite: List<SetFavorite> = emptyList()

        override fun build(): SetFavoriteList {
            return SetFavoriteList(setFavorite, buildUnknownFields())
        }
    }
}
