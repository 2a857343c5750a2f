/*
 * Holds a reply that lists option types as a repeated OptionType under tag 1, and converts it to
 * and from protobuf bytes through the companion ADAPTER. Construction copies the list into a
 * read-only one. newBuilder and copy both carry unknown fields over, so bytes from fields this
 * code does not know survive a decode, edit and encode round trip. equals, hashCode and redact
 * deal only with the list and those unknown fields, since there is no other state.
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
import okio.ByteString

/**
 * Unlike the request, this carries no nested Options value, only the list of types.
 */
class SetOptionsResp(
    option_types: List<OptionType> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetOptionsResp, SetOptionsResp.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
        adapter = "insta360.messages.OptionType#ADAPTER",
        jsonName = "optionTypes",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    val option_types: List<OptionType> = immutableCopyOf("option_types", option_types)

    /**
     * Unknown fields go into the builder so that a rebuilt message still writes them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.optionTypes = option_types
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetOptionsResp) return false
        // Differing unknown bytes alone make two replies unequal.
        if (unknownFields != other.unknownFields) return false
        if (option_types != other.option_types) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            // Worked case: with unknown-field hash u and list hash l, the cached result is u * 37
            // + l. Because 0 marks an empty cache, a sum of 0 is recomputed every call.
            result = unknownFields.hashCode()
            result = result * 37 + option_types.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is left out, so such a reply prints as SetOptionsResp{}.
        if (option_types.isNotEmpty()) result += "option_types=${option_types}"
        return result.joinToString(prefix = "SetOptionsResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        option_types: List<OptionType> = this.option_types,
        unknownFields: ByteString = this.unknownFields,
    ): SetOptionsResp = SetOptionsResp(option_types, unknownFields)

    class Builder : Message.Builder<SetOptionsResp, Builder>() {
        @JvmField var optionTypes: List<OptionType> = emptyList()
        override fun build(): SetOptionsResp = SetOptionsResp(optionTypes, buildUnknownFields())
    }

    companion object {
        @JvmField @Suppress("DEPRECATION") val ADAPTER: ProtoAdapter<SetOptionsResp> = object : ProtoAdapter<SetOptionsResp>(FieldEncoding.LENGTH_DELIMITED, SetOptionsResp::class, "type.googleapis.com/insta360.messages.SetOptionsResp", Syntax.PROTO_3, null, "commands/set_options.proto") {
            override fun encodedSize(value: SetOptionsResp): Int {
                var size = 0
                size += value.unknownFields.size
                // An empty list adds zero bytes, so a reply with no types and no unknown fields
                // has size 0.
                size += OptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetOptionsResp) {
                // Fields are written last-to-first for the reverse writer.
                writer.writeBytes(value.unknownFields)
                // Unknown fields were written first above, so with the reverse writer they end up
                // after tag 1 in the final bytes.
                OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
            }

            override fun encode(writer: ProtoWriter, value: SetOptionsResp) {
                OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
                // Unknown fields always come last, matching the reverse writer's output.
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): SetOptionsResp {
                val optionTypes = mutableListOf<OptionType>()
                val token = reader.beginMessage()
                var nextTag: Int
                while (true) {
                    nextTag = reader.nextTag()
                    // -1 marks the end of this message's bytes.
                    if (nextTag == -1) break
                    when (nextTag) {
                        1 -> try {
                            OptionType.ADAPTER.tryDecode(reader, optionTypes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised enum number is kept as an unknown varint under tag
                            // 1, so it is re-encoded but never shows in option_types.
                            reader.addUnknownField(nextTag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(nextTag)
                    }
                }
                return SetOptionsResp(
                    option_types = optionTypes,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // With no nested message to redact, only the unknown fields are cleared, and the list
            // stays intact.
            override fun redact(value: SetOptionsResp): SetOptionsResp = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
