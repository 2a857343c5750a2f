/*
 * Wraps an optional TimeRecInfo message under tag 1 of a proto3 message, with a Wire adapter, a
 * builder and value semantics. A null value_ is never written and an absent tag decodes back to
 * null, so null and unset are the same state. The nested contents are sized, encoded, decoded and
 * redacted by TimeRecInfo.ADAPTER. The schema field is named value; the Kotlin property exposes it
 * as value_ and the builder as value.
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

class SetTimeRecInfoOptions(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.TimeRecInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "value",
        schemaIndex = 0,
    )
    @JvmField
    val value_: TimeRecInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetTimeRecInfoOptions, SetTimeRecInfoOptions.Builder>(
        ADAPTER,
        unknownFields,
    ) {
    override fun newBuilder() =
        Builder().apply {
            value = this@SetTimeRecInfoOptions.value_
            this.addUnknownFields(unknownFields)
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetTimeRecInfoOptions) return false
        if (unknownFields != other.unknownFields) return false
        // Nested equality is delegated to TimeRecInfo's equals, and is checked only after the
        // unknown bytes match.
        if (value_ != other.value_) return false
        return true
    }

    /**
     * Cached in the inherited hashCode slot, where 0 means not yet computed. A null value_
     * contributes 0, so with null the result is just the unknown bytes' hash times 37.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (value_?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString() =
        buildList {
            // Omitted when null, so an empty instance prints as SetTimeRecInfoOptions{}.
            if (value_ != null) add("value_=$value_")
        }.joinToString(
            prefix = "SetTimeRecInfoOptions{",
            separator = ", ",
            postfix = "}",
        )

    fun copy(
        value_: TimeRecInfo? = this.value_,
        unknownFields: ByteString = this.unknownFields,
    ): SetTimeRecInfoOptions = SetTimeRecInfoOptions(value_, unknownFields)

    class Builder : Message.Builder<SetTimeRecInfoOptions, Builder>() {
        @JvmField
        var value: TimeRecInfo? = null

        override fun build() =
            SetTimeRecInfoOptions(
                value_ = value,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetTimeRecInfoOptions> =
            object : com.squareup.wire.ProtoAdapter<SetTimeRecInfoOptions>(
                FieldEncoding.LENGTH_DELIMITED,
                SetTimeRecInfoOptions::class,
                "type.googleapis.com/insta360.messages.SetTimeRecInfoOptions",
                Syntax.PROTO_3,
                null,
                "commands/set_time_rec_cfg.proto",
            ) {
                override fun encodedSize(value: SetTimeRecInfoOptions): Int {
                    var size = value.unknownFields.size
                    // The size counts the tag, the length prefix and the nested bytes, but only
                    // when value_ is present. A set TimeRecInfo that itself encodes to zero bytes
                    // still costs 2 bytes (one tag byte and one zero length), so set-but-empty
                    // differs from null on the wire.
                    if (value.value_ != null) {
                        size +=
                            TimeRecInfo.ADAPTER
                                .encodedSizeWithTag(1, value.value_)
                    }
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: SetTimeRecInfoOptions,
                ) {
                    if (value.value_ != null) {
                        TimeRecInfo.ADAPTER
                            .encodeWithTag(writer, 1, value.value_)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: SetTimeRecInfoOptions,
                ) {
                    // The reverse writer builds output back to front, so the unknown bytes written
                    // here end up after the nested TimeRecInfo.
                    writer.writeBytes(value.unknownFields)
                    if (value.value_ != null) {
                        TimeRecInfo.ADAPTER.encodeWithTag(
                            writer,
                            1,
                            value.value_,
                        )
                    }
                }

                override fun decode(reader: ProtoReader): SetTimeRecInfoOptions {
                    var value: TimeRecInfo? = null
                    val unknownFields =
                        reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            // Each tag 1 replaces the previous value rather than merging with it,
                            // so the last occurrence wins.
                            1 ->
                                value =
                                    TimeRecInfo.ADAPTER
                                        .decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return SetTimeRecInfoOptions(
                        value_ = value,
                        unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                    )
                }

                // Redaction recurses into the nested TimeRecInfo through its adapter, leaves null
                // as null, and drops this message's unknown bytes.
                override fun redact(value: SetTimeRecInfoOptions): SetTimeRecInfoOptions =
                    value.copy(
                        value_ =
                            value.value_?.let(
                                TimeRecInfo.ADAPTER::redact,
                            ),
                        unknownFields = ByteString.EMPTY,
                    )
            }
    }
}
