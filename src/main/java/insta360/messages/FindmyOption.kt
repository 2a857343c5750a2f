/*
 * Holds a proto3 message with five enum-typed fields (tags 1 to 5), each defaulting to its own
 * _INIT constant; pair and pair_reset both use FindmyOnoff. The companion ADAPTER computes size,
 * encodes forward or in reverse, decodes and redacts. On write, a field equal to its default
 * constant is skipped; on read, an absent field keeps that default. When decoding meets an enum
 * number the local enum has no constant for, it stores the number as an unknown varint field
 * instead of failing, so the value is written out again when the message is re-encoded. Equality,
 * hashing and copy cover all five fields plus those unknown bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class FindmyOption(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.FindmyFunEnable#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "funIdx",
        schemaIndex = 0
    )
    @JvmField
    val fun_idx: FindmyFunEnable = FindmyFunEnable.FINDMY_FUN_INIT,
    @WireField(
        tag = 2,
        adapter = "insta360.messages.FindmyOnoff#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val pair: FindmyOnoff = FindmyOnoff.FINDMY_INIT,
    @WireField(
        tag = 3,
        adapter = "insta360.messages.FindmyPairRes#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "pairRes",
        schemaIndex = 2
    )
    @JvmField
    val pair_res: FindmyPairRes = FindmyPairRes.PAIRRESULT_INIT,
    @WireField(
        tag = 4,
        adapter = "insta360.messages.FindmyOnoff#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "pairReset",
        schemaIndex = 3
    )
    @JvmField
    val pair_reset: FindmyOnoff = FindmyOnoff.FINDMY_INIT,
    @WireField(
        tag = 5,
        adapter = "insta360.messages.FindmyPairResetRes#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "pairResetRes",
        schemaIndex = 4
    )
    @JvmField
    val pair_reset_res: FindmyPairResetRes = FindmyPairResetRes.PAIRRESETRES_INIT,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FindmyOption, FindmyOption.Builder>(ADAPTER, unknownFields) {

    // Each parameter defaults to the current value, so copy(pair = x) changes only pair and keeps
    // the other four fields and the unknown bytes.
    fun copy(
        fun_idx: FindmyFunEnable = this.fun_idx,
        pair: FindmyOnoff = this.pair,
        pair_res: FindmyPairRes = this.pair_res,
        pair_reset: FindmyOnoff = this.pair_reset,
        pair_reset_res: FindmyPairResetRes = this.pair_reset_res,
        unknownFields: ByteString = this.unknownFields
    ): FindmyOption = FindmyOption(fun_idx, pair, pair_res, pair_reset, pair_reset_res, unknownFields)

    // Because unknownFields are compared first, a message decoded with an unrecognized enum number
    // (kept as unknown bytes) differs from one that was decoded without it, even if all five
    // fields match.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FindmyOption) return false
        if (unknownFields != other.unknownFields) return false
        if (fun_idx != other.fun_idx) return false
        if (pair != other.pair) return false
        if (pair_res != other.pair_res) return false
        if (pair_reset != other.pair_reset) return false
        if (pair_reset_res != other.pair_reset_res) return false
        return true
    }

    // Uses the same caching scheme as the other messages: 0 marks "not yet computed", and the five
    // field hashes are folded in tag order with multiplier 37, starting from the hash of the
    // unknown bytes.
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result

        result = unknownFields.hashCode()
        result = result * 37 + fun_idx.hashCode()
        result = result * 37 + pair.hashCode()
        result = result * 37 + pair_res.hashCode()
        result = result * 37 + pair_reset.hashCode()
        result = result * 37 + pair_reset_res.hashCode()

        return result.also { hashCode = it }
    }

    // Maps the snake_case properties onto the builder's camelCase fields and copies the unknown
    // bytes, so build() reproduces an equal message.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.funIdx = fun_idx
        builder.pair = pair
        builder.pairRes = pair_res
        builder.pairReset = pair_reset
        builder.pairResetRes = pair_reset_res
        builder.addUnknownFields(unknownFields)

        return builder
    }

    // All five fields are printed even when they hold their _INIT defaults, unlike the encoder,
    // which skips defaults.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "fun_idx=$fun_idx"
        result += "pair=$pair"
        result += "pair_res=$pair_res"
        result += "pair_reset=$pair_reset"
        result += "pair_reset_res=$pair_reset_res"

        return result.joinToString(
            prefix = "FindmyOption{",
            separator = ", ",
            postfix = "}"
        )
    }

    // Every builder field starts at the same _INIT constant as the constructor, so build() on a
    // fresh Builder gives a message equal to FindmyOption().
    class Builder : Message.Builder<FindmyOption, Builder>() {
        @JvmField
        var funIdx: FindmyFunEnable = FindmyFunEnable.FINDMY_FUN_INIT
        @JvmField
        var pair: FindmyOnoff = FindmyOnoff.FINDMY_INIT
        @JvmField
        var pairRes: FindmyPairRes = FindmyPairRes.PAIRRESULT_INIT
        @JvmField
        var pairReset: FindmyOnoff = FindmyOnoff.FINDMY_INIT
        @JvmField
        var pairResetRes: FindmyPairResetRes = FindmyPairResetRes.PAIRRESETRES_INIT

        /**
         * buildUnknownFields collects whatever bytes were added through addUnknownFields, for
         * example by newBuilder.
         */
        override fun build(): FindmyOption = FindmyOption(
            fun_idx = funIdx,
            pair = pair,
            pair_res = pairRes,
            pair_reset = pairReset,
            pair_reset_res = pairResetRes,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FindmyOption> = object : ProtoAdapter<FindmyOption>(
            FieldEncoding.LENGTH_DELIMITED,
            FindmyOption::class,
            "type.googleapis.com/insta360.messages.FindmyOption",
            Syntax.PROTO_3,
            null,
            "commands/findmy_ctrl.proto"
        ) {
            // Each condition must match the one in both encode methods, or the length a parent
            // message writes for this one will not agree with the bytes that follow. For example,
            // with only pair set to a non-default constant whose number is below 128, the size is
            // 2: one key byte plus one varint byte.
            override fun encodedSize(value: FindmyOption): Int {
                var size = value.unknownFields.size
                if (value.fun_idx != FindmyFunEnable.FINDMY_FUN_INIT)
                    size += FindmyFunEnable.ADAPTER.encodedSizeWithTag(1, value.fun_idx)
                if (value.pair != FindmyOnoff.FINDMY_INIT)
                    size += FindmyOnoff.ADAPTER.encodedSizeWithTag(2, value.pair)
                if (value.pair_res != FindmyPairRes.PAIRRESULT_INIT)
                    size += FindmyPairRes.ADAPTER.encodedSizeWithTag(3, value.pair_res)
                if (value.pair_reset != FindmyOnoff.FINDMY_INIT)
                    size += FindmyOnoff.ADAPTER.encodedSizeWithTag(4, value.pair_reset)
                if (value.pair_reset_res != FindmyPairResetRes.PAIRRESETRES_INIT)
                    size += FindmyPairResetRes.ADAPTER.encodedSizeWithTag(5,
                        value.pair_reset_res)
                return size
            }

            // Fields are written in ascending tag order, each only when it differs from its
            // default, and the unknown bytes follow at the end.
            override fun encode(writer: ProtoWriter, value: FindmyOption) {
                if (value.fun_idx != FindmyFunEnable.FINDMY_FUN_INIT)
                    FindmyFunEnable.ADAPTER.encodeWithTag(writer, 1, value.fun_idx)
                if (value.pair != FindmyOnoff.FINDMY_INIT)
                    FindmyOnoff.ADAPTER.encodeWithTag(writer, 2, value.pair)
                if (value.pair_res != FindmyPairRes.PAIRRESULT_INIT)
                    FindmyPairRes.ADAPTER.encodeWithTag(writer, 3, value.pair_res)
                if (value.pair_reset != FindmyOnoff.FINDMY_INIT)
                    FindmyOnoff.ADAPTER.encodeWithTag(writer, 4, value.pair_reset)
                if (value.pair_reset_res != FindmyPairResetRes.PAIRRESETRES_INIT)
                    FindmyPairResetRes.ADAPTER.encodeWithTag(writer, 5, value.pair_reset_res)
                writer.writeBytes(value.unknownFields)
            }

            // Writing from the end of the buffer means descending tag order, with the unknown
            // bytes first. This produces the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: FindmyOption) {
                writer.writeBytes(value.unknownFields)
                if (value.pair_reset_res != FindmyPairResetRes.PAIRRESETRES_INIT)
                    FindmyPairResetRes.ADAPTER.encodeWithTag(writer, 5, value.pair_reset_res)
                if (value.pair_reset != FindmyOnoff.FINDMY_INIT)
                    FindmyOnoff.ADAPTER.encodeWithTag(writer, 4, value.pair_reset)
                if (value.pair_res != FindmyPairRes.PAIRRESULT_INIT)
                    FindmyPairRes.ADAPTER.encodeWithTag(writer, 3, value.pair_res)
                if (value.pair != FindmyOnoff.FINDMY_INIT)
                    FindmyOnoff.ADAPTER.encodeWithTag(writer, 2, value.pair)
                if (value.fun_idx != FindmyFunEnable.FINDMY_FUN_INIT)
                    FindmyFunEnable.ADAPTER.encodeWithTag(writer, 1, value.fun_idx)
            }

            // Locals start at the _INIT defaults, so any field missing from the input keeps its
            // default. When a tag repeats, the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): FindmyOption {
                var fun_idx: FindmyFunEnable = FindmyFunEnable.FINDMY_FUN_INIT
                var pair: FindmyOnoff = FindmyOnoff.FINDMY_INIT
                var pair_res: FindmyPairRes = FindmyPairRes.PAIRRESULT_INIT
                var pair_reset: FindmyOnoff = FindmyOnoff.FINDMY_INIT
                var pair_reset_res: FindmyPairResetRes = FindmyPairResetRes.PAIRRESETRES_INIT
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // EnumConstantNotFoundException means a number was read but no
                        // FindmyFunEnable constant has it. The raw number is kept as a varint
                        // unknown field under the same tag, and fun_idx stays at its default, or
                        // at an earlier decoded value. Tags 2 to 5 below are handled the same way
                        // with their own enum adapters.
                        1 -> try { fun_idx = FindmyFunEnable.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        2 -> try { pair = FindmyOnoff.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        3 -> try { pair_res = FindmyPairRes.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        4 -> try { pair_reset = FindmyOnoff.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        5 -> try { pair_reset_res = FindmyPairResetRes.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FindmyOption(
                    fun_idx = fun_idx,
                    pair = pair,
                    pair_res = pair_res,
                    pair_reset = pair_reset,
                    pair_reset_res = pair_reset_res,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; all five enum fields are copied through
            // unchanged.
            override fun redact(value: FindmyOption): FindmyOption = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
