/*
 * Defines a proto3 message carrying one unsigned 32-bit value, timed_effective_flag, under tag 1,
 * with a Wire adapter, a builder and value semantics. The value is held in a Kotlin Int and
 * written as a varint only when non-zero. An absent tag decodes back to 0, so zero and unset
 * cannot be told apart. Other tags pass through as unknown bytes and are re-emitted on encode.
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
 * Holds a uint32 in a signed Int. Wire values from 2^31 upward read back as negative numbers, and
 * a negative Int is written as the matching unsigned value.
 */
class SetTimeRecInfoOptionsResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timedEffectiveFlag",
        schemaIndex = 0,
    )
    @JvmField
    val timed_effective_flag: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetTimeRecInfoOptionsResp, SetTimeRecInfoOptionsResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() =
        Builder().apply {
            timedEffectiveFlag = this@SetTimeRecInfoOptionsResp.timed_effective_flag
            this.addUnknownFields(unknownFields)
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetTimeRecInfoOptionsResp) return false
        if (unknownFields != other.unknownFields) return false
        if (timed_effective_flag != other.timed_effective_flag) return false
        return true
    }

    /**
     * Cached in the inherited hashCode slot, where 0 means not computed. For a message with flag 1
     * the result is the unknown bytes' hash times 37 plus 1, since Int.hashCode() is the value
     * itself.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timed_effective_flag.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString() =
        buildList {
            // Always printed, including at the 0 default.
            add("timed_effective_flag=$timed_effective_flag")
        }.joinToString(
            prefix = "SetTimeRecInfoOptionsResp{",
            separator = ", ",
            postfix = "}",
        )

    fun copy(
        timed_effective_flag: Int = this.timed_effective_flag,
        unknownFields: ByteString = this.unknownFields,
    ): SetTimeRecInfoOptionsResp = SetTimeRecInfoOptionsResp(timed_effective_flag, unknownFields)

    class Builder : Message.Builder<SetTimeRecInfoOptionsResp, Builder>() {
        @JvmField
        var timedEffectiveFlag: Int = 0

        override fun build() =
            SetTimeRecInfoOptionsResp(
                timed_effective_flag = timedEffectiveFlag,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetTimeRecInfoOptionsResp> =
            object : com.squareup.wire.ProtoAdapter<SetTimeRecInfoOptionsResp>(
                FieldEncoding.LENGTH_DELIMITED,
                SetTimeRecInfoOptionsResp::class,
                "type.googleapis.com/insta360.messages.SetTimeRecInfoOptionsResp",
                Syntax.PROTO_3,
                null,
                "commands/set_time_rec_cfg.proto",
            ) {
                override fun encodedSize(value: SetTimeRecInfoOptionsResp): Int {
                    var size = value.unknownFields.size
                    // The non-zero test also covers negative Ints, so large uint32 values are
                    // sized and written. With flag 1 the field costs 2 bytes: one tag byte (field
                    // 1, varint) and one value byte. With 300 it costs 3, since 300 needs two
                    // varint bytes.
                    if (value.timed_effective_flag != 0) {
                        size +=
                            ProtoAdapter.UINT32.encodedSizeWithTag(
                                1,
                                value.timed_effective_flag,
                            )
                    }
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: SetTimeRecInfoOptionsResp,
                ) {
                    // Uses the same non-zero test as encodedSize. The two must agree so that
                    // length prefixes computed from the size stay correct.
                    if (value.timed_effective_flag != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(
                            writer,
                            1,
                            value.timed_effective_flag,
                        )
                    }
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: SetTimeRecInfoOptionsResp,
                ) {
                    // Written first because the reverse writer builds output back to front, which
                    // leaves the unknown bytes after tag 1, as in the forward encoder.
                    writer.writeBytes(value.unknownFields)
                    if (value.timed_effective_flag != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(
                            writer,
                            1,
                            value.timed_effective_flag,
                        )
                    }
                }

                override fun decode(reader: ProtoReader): SetTimeRecInfoOptionsResp {
                    // Starts at the proto3 default 0. If tag 1 repeats, the last value read wins.
                    var timedEffectiveFlag = 0
                    val unknownFields =
                        reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            1 ->
                                timedEffectiveFlag =
                                    ProtoAdapter.UINT32
                                        .decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return SetTimeRecInfoOptionsResp(
                        timed_effective_flag = timedEffectiveFlag,
                        unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                    )
                }

                // Only the unknown bytes are cleared; the flag is kept.
                override fun redact(value: SetTimeRecInfoOptionsResp): SetTimeRecInfoOptionsResp =
                    value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
            }
    }
}
