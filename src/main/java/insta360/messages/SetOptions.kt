/*
 * Holds a request naming which option types to set, plus an optional nested Options value that
 * carries them, and converts it to and from protobuf bytes. The companion ADAPTER does all the
 * wire work. Its encodedSize, both encode methods and decode agree on tag 1 for the repeated
 * OptionType list and tag 2 for the nested Options. Anything else it reads is kept as unknown
 * fields, so it is written back out unchanged. Instances are immutable, and edits go through copy,
 * or through newBuilder, an edit and then build, both of which carry unknown fields across.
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
 * The list parameter is not stored directly: the option_types property below keeps a read-only
 * copy, so later changes to the caller's list do not show in the message.
 */
class SetOptions(
    option_types: List<OptionType> = emptyList(),
    @field:WireField(
        adapter = "insta360.messages.Options#ADAPTER",
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
    @JvmField
    val value_: Options? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetOptions, SetOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * Repeated field under tag 1. An empty list writes nothing on the wire, and a message without
     * tag 1 decodes to an empty list, not null.
     */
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
     * Unknown fields are copied into the builder so that build() after an edit still re-emits
     * fields this code could not decode.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.optionTypes = option_types
        builder.value = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetOptions) return false
        // Unknown fields take part in equality, so two messages with the same known fields but
        // different unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (option_types != other.option_types) return false
        if (value_ != other.value_) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so
        // a result that happens to be 0 is recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + option_types.hashCode()
            result = result * 37 + (value_?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        if (option_types.isNotEmpty()) result += "option_types=${option_types}"
        if (value_ != null) result += "value_=${value_}"
        return result.joinToString(prefix = "SetOptions{", separator = ", ", postfix = "}")
    }

    fun copy(
        option_types: List<OptionType> = this.option_types,
        value_: Options? = this.value_,
        unknownFields: ByteString = this.unknownFields,
    ): SetOptions = SetOptions(option_types, value_, unknownFields)

    class Builder : Message.Builder<SetOptions, Builder>() {
        @JvmField var `value`: Options? = null
        @JvmField var optionTypes: List<OptionType> = emptyList()
        override fun build(): SetOptions = SetOptions(optionTypes, value, buildUnknownFields())
    }

    companion object {
        @JvmField @Suppress("DEPRECATION") val ADAPTER: ProtoAdapter<SetOptions> = object : ProtoAdapter<SetOptions>(FieldEncoding.LENGTH_DELIMITED, SetOptions::class, "type.googleapis.com/insta360.messages.SetOptions", Syntax.PROTO_3, null, "commands/set_options.proto") {
            // Must count exactly the bytes that encode writes: the list is always sized (zero
            // bytes when empty), and value_ only when it is present.
            override fun encodedSize(value: SetOptions): Int {
                var size = 0
                size += value.unknownFields.size
                size += OptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
                if (value.value_ != null) {
                    size += Options.ADAPTER.encodedSizeWithTag(2, value.value_)
                }
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetOptions) {
                // Fields are written last-to-first for the reverse writer.
                writer.writeBytes(value.unknownFields)
                if (value.value_ != null) {
                    Options.ADAPTER.encodeWithTag(writer, 2, value.value_)
                }
                OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
            }

            // Forward order writes tag 1, then tag 2, then unknown fields, which is the same byte
            // layout the reverse writer produces.
            override fun encode(writer: ProtoWriter, value: SetOptions) {
                OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
                if (value.value_ != null) {
                    Options.ADAPTER.encodeWithTag(writer, 2, value.value_)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): SetOptions {
                val optionTypes = mutableListOf<OptionType>()
                var value: Options? = null
                val token = reader.beginMessage()
                var nextTag: Int
                while (true) {
                    nextTag = reader.nextTag()
                    // nextTag returns -1 at the end of this message's bytes, which ends the loop.
                    if (nextTag == -1) break
                    when (nextTag) {
                        1 -> try {
                            OptionType.ADAPTER.tryDecode(reader, optionTypes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number with no OptionType constant is not dropped. It is
                            // saved as an unknown varint field under tag 1, so re-encoding keeps
                            // it, but it does not appear in option_types.
                            reader.addUnknownField(nextTag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // If tag 2 appears more than once, each read replaces the earlier value,
                        // so the last Options on the wire wins.
                        2 -> value = Options.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(nextTag)
                    }
                }
                return SetOptions(
                    option_types = optionTypes,
                    value_ = value,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction keeps option_types as is, redacts the nested Options through its own
            // adapter and drops all unknown fields.
            override fun redact(value: SetOptions): SetOptions = value.copy(
                value_ = value.value_?.let(Options.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
