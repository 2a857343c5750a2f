/*
 * Holds a request to set photography options: a repeated PhotographyOptionType list under tag 1,
 * an optional nested PhotographyOptions under tag 2 and a FunctionMode enum under tag 3. The
 * companion ADAPTER sizes, writes and reads these fields, and keeps any other or unrecognised data
 * as unknown fields so that it round-trips. function_mode follows proto3 default handling:
 * FUNCTION_MODE_NORMAL is never written, so choosing it and leaving it out give the same bytes and
 * decode back the same. Instances are immutable, and edits go through copy or through newBuilder
 * and build.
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
 * option_types arrives as a plain parameter and is stored as a read-only copy below, while value_
 * and function_mode are stored exactly as passed.
 */
class SetPhotographyOptions(
    option_types: List<PhotographyOptionType> = emptyList(),
    @field:WireField(
        adapter = "insta360.messages.PhotographyOptions#ADAPTER",
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
    @JvmField
    val value_: PhotographyOptions? = null,
    @field:WireField(
        adapter = "insta360.messages.FunctionMode#ADAPTER",
        jsonName = "functionMode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3,
    )
    @JvmField
    val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetPhotographyOptions, SetPhotographyOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * Repeated tag 1 field. An empty list is not written, and a missing tag decodes to an empty
     * list.
     */
    @field:WireField(
        adapter = "insta360.messages.PhotographyOptionType#ADAPTER",
        jsonName = "optionTypes",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    val option_types: List<PhotographyOptionType> = immutableCopyOf("option_types", option_types)

    /**
     * All three fields and the unknown fields go into the builder, so build() after an edit
     * reproduces everything not changed.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.optionTypes = option_types
        builder.value = value_
        builder.functionMode = function_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetPhotographyOptions) return false
        // Unknown fields count toward equality, as do all three known fields.
        if (unknownFields != other.unknownFields) return false
        if (option_types != other.option_types) return false
        if (value_ != other.value_) return false
        if (function_mode != other.function_mode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            // Worked case: with hashes u, l, v (0 when value_ is null) and f, the cached result is
            // ((u * 37 + l) * 37 + v) * 37 + f. A result of 0 is recomputed each call, because 0
            // means not cached.
            result = unknownFields.hashCode()
            result = result * 37 + option_types.hashCode()
            result = result * 37 + (value_?.hashCode() ?: 0)
            result = result * 37 + function_mode.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        if (option_types.isNotEmpty()) result += "option_types=${option_types}"
        if (value_ != null) result += "value_=${value_}"
        // Unlike the list and value_, function_mode is always printed, even at its default.
        result += "function_mode=${function_mode}"
        return result.joinToString(prefix = "SetPhotographyOptions{", separator = ", ", postfix = "}")
    }

    fun copy(
        option_types: List<PhotographyOptionType> = this.option_types,
        value_: PhotographyOptions? = this.value_,
        function_mode: FunctionMode = this.function_mode,
        unknownFields: ByteString = this.unknownFields,
    ): SetPhotographyOptions = SetPhotographyOptions(option_types, value_, function_mode, unknownFields)

    /**
     * Builder defaults match the constructor's, so build() on a fresh Builder gives an empty list,
     * no value and FUNCTION_MODE_NORMAL.
     */
    class Builder : Message.Builder<SetPhotographyOptions, Builder>() {
        @JvmField var `value`: PhotographyOptions? = null
        @JvmField var optionTypes: List<PhotographyOptionType> = emptyList()
        @JvmField var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        override fun build(): SetPhotographyOptions = SetPhotographyOptions(optionTypes, value, functionMode, buildUnknownFields())
    }

    companion object {
        @JvmField @Suppress("DEPRECATION") val ADAPTER: ProtoAdapter<SetPhotographyOptions> = object : ProtoAdapter<SetPhotographyOptions>(FieldEncoding.LENGTH_DELIMITED, SetPhotographyOptions::class, "type.googleapis.com/insta360.messages.SetPhotographyOptions", Syntax.PROTO_3, null, "commands/set_photography_options.proto") {
            override fun encodedSize(value: SetPhotographyOptions): Int {
                var size = 0
                size += value.unknownFields.size
                size += PhotographyOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
                if (value.value_ != null) {
                    size += PhotographyOptions.ADAPTER.encodedSizeWithTag(2, value.value_)
                }
                // The default mode takes zero bytes, mirroring the skip in both encode methods.
                // Changing one of these conditions without the others makes the size disagree with
                // the bytes written.
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) {
                    size += FunctionMode.ADAPTER.encodedSizeWithTag(3, value.function_mode)
                }
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetPhotographyOptions) {
                // Fields are written last-to-first for the reverse writer.
                writer.writeBytes(value.unknownFields)
                // Tag 3 is written first here so that it lands last among the known fields in the
                // final output.
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) {
                    FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
                }
                if (value.value_ != null) {
                    PhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
                }
                PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
            }

            override fun encode(writer: ProtoWriter, value: SetPhotographyOptions) {
                // Forward order is tag 1, then 2, then 3, then unknown fields, the same layout as
                // the reverse path.
                PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
                if (value.value_ != null) {
                    PhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
                }
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) {
                    FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): SetPhotographyOptions {
                // Starts at the default so that a message without tag 3 decodes to
                // FUNCTION_MODE_NORMAL.
                var functionMode = FunctionMode.FUNCTION_MODE_NORMAL
                val optionTypes = mutableListOf<PhotographyOptionType>()
                var value: PhotographyOptions? = null
                val token = reader.beginMessage()
                var nextTag: Int
                while (true) {
                    nextTag = reader.nextTag()
                    if (nextTag == -1) break
                    when (nextTag) {
                        1 -> try {
                            PhotographyOptionType.ADAPTER.tryDecode(reader, optionTypes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised option type number is kept as an unknown varint
                            // under tag 1 instead of entering option_types.
                            reader.addUnknownField(nextTag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // A repeated tag 2 replaces the earlier value, so the last one wins.
                        2 -> value = PhotographyOptions.ADAPTER.decode(reader)
                        3 -> try {
                            functionMode = FunctionMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised mode number leaves functionMode at what it already
                            // held (the default or an earlier tag 3) and keeps the raw number as
                            // an unknown varint under tag 3.
                            reader.addUnknownField(nextTag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(nextTag)
                    }
                }
                return SetPhotographyOptions(
                    option_types = optionTypes,
                    value_ = value,
                    function_mode = functionMode,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction keeps option_types and function_mode, redacts the nested
            // PhotographyOptions through its own adapter and drops all unknown fields.
            override fun redact(value: SetPhotographyOptions): SetPhotographyOptions = value.copy(
                value_ = value.value_?.let(PhotographyOptions.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
