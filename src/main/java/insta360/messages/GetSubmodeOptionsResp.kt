/*
 * Defines an immutable protobuf response and its Wire adapter. The response carries a repeated
 * list of submode option types under tag 1 and an optional nested options message under tag 2.
 * Values come from the constructor, copy or the Builder. The companion ADAPTER sizes, encodes,
 * decodes and redacts them, and encodedSize must add up exactly the bytes that both encode
 * overloads write. Bytes with tags the decoder does not handle, and enum numbers it cannot map,
 * are kept in unknownFields, so they survive a decode and re-encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * option_types comes in as a plain parameter so the class body can store its own copy below, while
 * value_ is stored as given; a null value_ means the field is absent on the wire.
 */
class GetSubmodeOptionsResp(
    option_types: List<SubmodeOptionType> = emptyList(),
    @field:WireField(
        adapter = "insta360.messages.SubmodeOptions#ADAPTER",
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val value_: SubmodeOptions? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetSubmodeOptionsResp, GetSubmodeOptionsResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The stored list is built by immutableCopyOf from the argument, so later changes to the list
     * handed to the constructor or Builder do not show up in this message.
     */
    @field:WireField(
        adapter = "insta360.messages.SubmodeOptionType#ADAPTER",
        jsonName = "optionTypes",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val option_types: List<SubmodeOptionType> = immutableCopyOf("option_types", option_types)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetSubmodeOptionsResp) {
            return false
        }

        val resp = other
        // Unknown fields take part in equality, so two messages with the same known values but
        // different preserved bytes are not equal.
        if (unknownFields != resp.unknownFields) {
            return false
        }

        if (option_types != resp.option_types) {
            return false
        }

        if (value_ != resp.value_) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cache field inherited from Message; 0 means not yet computed, so a hash
        // that really is 0 is recomputed on every call.
        var result = hashCode
        if (result != 0) {
            return result
        }

        result = unknownFields.hashCode()

        // Example: with empty unknown bytes hashing to h, an empty list (hash 1) and no value, the
        // result is (h*37 + 1)*37 + 0.
        result = result * 37 + option_types.hashCode()
        result = result * 37 + (value_?.hashCode() ?: 0)

        hashCode = result
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.optionTypes = option_types
        builder.value = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val args = mutableListOf<String>()
        // An empty list and a null value are left out, so a default message prints as
        // GetSubmodeOptionsResp{}.
        if (option_types.isNotEmpty()) args.add("option_types=$option_types")
        if (value_ != null) args.add("value_=$value_")
        return args.joinToString(", ", "GetSubmodeOptionsResp{", "}")
    }

    fun copy(
        option_types: List<SubmodeOptionType> = this.option_types,
        value_: SubmodeOptions? = this.value_,
        unknownFields: ByteString = this.unknownFields,
    ): GetSubmodeOptionsResp {
        return GetSubmodeOptionsResp(option_types, value_, unknownFields)
    }

    class Builder : Message.Builder<GetSubmodeOptionsResp, Builder>() {
        @JvmField
        var optionTypes: List<SubmodeOptionType> = emptyList()

        @JvmField
        var value: SubmodeOptions? = null

        override fun build(): GetSubmodeOptionsResp {
            return GetSubmodeOptionsResp(
                option_types = optionTypes,
                value_ = value,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<GetSubmodeOptionsResp> = object : ProtoAdapter<GetSubmodeOptionsResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetSubmodeOptionsResp::class,
            "type.googleapis.com/insta360.messages.GetSubmodeOptionsResp",
            Syntax.PROTO_3,
            null,
            "commands/get_submode_options.proto"
        ) {
            override fun encodedSize(resp: GetSubmodeOptionsResp): Int {
                var size = 0
                size += resp.unknownFields.size
                // asRepeated writes each element under its own tag 1, so an empty list adds
                // nothing to the size.
                size += SubmodeOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, resp.option_types)
                // This null check must match the ones in both encode overloads, or the length
                // written ahead of this message would disagree with its bytes.
                if (resp.value_ != null) {
                    size += SubmodeOptions.ADAPTER.encodedSizeWithTag(2, resp.value_)
                }
                return size
            }

            // The reverse writer takes unknown fields first and fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, resp: GetSubmodeOptionsResp) {
                writer.writeBytes(resp.unknownFields)
                if (resp.value_ != null) {
                    SubmodeOptions.ADAPTER.encodeWithTag(writer, 2, resp.value_)
                }
                SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, resp.option_types)
            }

            override fun encode(writer: ProtoWriter, resp: GetSubmodeOptionsResp) {
                // The forward writer emits ascending tags and then unknown bytes, which is the
                // same final layout the reverse writer produces.
                SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, resp.option_types)
                if (resp.value_ != null) {
                    SubmodeOptions.ADAPTER.encodeWithTag(writer, 2, resp.value_)
                }
                writer.writeBytes(resp.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetSubmodeOptionsResp {
                val optionTypes = mutableListOf<SubmodeOptionType>()
                var value: SubmodeOptions? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up.
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> try {
                            // tryDecode appends the decoded constant to optionTypes; a number with
                            // no matching SubmodeOptionType throws, and the catch keeps the raw
                            // number as an unknown varint under tag 1 so it is written back on
                            // re-encode.
                            SubmodeOptionType.ADAPTER.tryDecode(reader, optionTypes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // A second tag 2 replaces the earlier value rather than merging with it.
                        2 -> value = SubmodeOptions.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetSubmodeOptionsResp(
                    option_types = optionTypes,
                    value_ = value,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun redact(resp: GetSubmodeOptionsResp): GetSubmodeOptionsResp {
                // Redaction recurses into the nested options and drops all unknown bytes;
                // option_types is kept unchanged.
                return resp.copy(
                    value_ = resp.value_?.let { SubmodeOptions.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
