/*
 * Carries a single TemporaryOptionsSwitch enum under tag 1 as a proto3 message, with a Wire
 * adapter, a builder and value semantics. The field is left off the wire whenever it equals
 * TEMPORARY_OPTIONS_SWITCH_NONE, and decoding starts from that same default, so NONE round-trips
 * as an absent field. Unknown tags and enum numbers this build does not recognise are kept as
 * unknown bytes, so re-encoding preserves them.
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
 * Instances are immutable: use copy() or newBuilder() to get changed versions. The Kotlin property
 * keeps the snake_case schema name, while jsonName supplies the camelCase JSON key and the builder
 * uses camelCase too.
 */
class SetTemporaryOptionsSwitch(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.TemporaryOptionsSwitch#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName ="temporaryOptionsSwitch",
        schemaIndex = 0,
    )
    @JvmField
    val temporary_options_switch: TemporaryOptionsSwitch = TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetTemporaryOptionsSwitch, SetTemporaryOptionsSwitch.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() =
        Builder().apply {
            temporaryOptionsSwitch = this@SetTemporaryOptionsSwitch.temporary_options_switch
            this.addUnknownFields(unknownFields)
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetTemporaryOptionsSwitch) return false
        // Two messages with the same switch but different unknown bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (temporary_options_switch != other.temporary_options_switch) return false
        return true
    }

    /**
     * Caches the hash in the inherited hashCode slot, where 0 means not yet computed. A result
     * that happens to be 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + temporary_options_switch.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString() =
        buildList {
            // The switch is always listed, even at its NONE default, whereas the nullable field of
            // SetTimeRecInfoOptions is skipped when null.
            add("temporary_options_switch=$temporary_options_switch")
        }.joinToString(prefix = "SetTemporaryOptionsSwitch{", separator = ", ", postfix = "}")

    fun copy(
        temporary_options_switch: TemporaryOptionsSwitch = this.temporary_options_switch,
        unknownFields: ByteString = this.unknownFields,
    ): SetTemporaryOptionsSwitch = SetTemporaryOptionsSwitch(temporary_options_switch, unknownFields)

    class Builder : Message.Builder<SetTemporaryOptionsSwitch, Builder>() {
        @JvmField
        var temporaryOptionsSwitch: TemporaryOptionsSwitch = TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE

        override fun build() =
            SetTemporaryOptionsSwitch(
                temporary_options_switch = temporaryOptionsSwitch,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetTemporaryOptionsSwitch> =
            object : com.squareup.wire.ProtoAdapter<SetTemporaryOptionsSwitch>(
                FieldEncoding.LENGTH_DELIMITED,
                SetTemporaryOptionsSwitch::class,
                "type.googleapis.com/insta360.messages.SetTemporaryOptionsSwitch",
                Syntax.PROTO_3,
                null,
                "commands/set_temporary_options_switch.proto",
            ) {
                override fun encodedSize(value: SetTemporaryOptionsSwitch): Int {
                    var size = value.unknownFields.size
                    // Under OMIT_IDENTITY the default NONE adds nothing to the size, and encode
                    // skips it too. Both must apply the same test, or a length prefix computed
                    // from this size for an enclosing message would not match the bytes written.
                    if (value.temporary_options_switch != TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE) {
                        size +=
                            TemporaryOptionsSwitch.ADAPTER.encodedSizeWithTag(
                                1,
                                value.temporary_options_switch,
                            )
                    }
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: SetTemporaryOptionsSwitch,
                ) {
                    if (value.temporary_options_switch != TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE) {
                        TemporaryOptionsSwitch.ADAPTER.encodeWithTag(
                            writer,
                            1,
                            value.temporary_options_switch,
                        )
                    }
                    // Unknown bytes are appended after field 1, in the order they were read.
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: SetTemporaryOptionsSwitch,
                ) {
                    // ReverseProtoWriter fills its output from the end backwards. Writing the
                    // unknown bytes first therefore places them after field 1, giving the same
                    // byte order as the forward encoder.
                    writer.writeBytes(value.unknownFields)
                    if (value.temporary_options_switch != TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE) {
                        TemporaryOptionsSwitch.ADAPTER.encodeWithTag(
                            writer,
                            1,
                            value.temporary_options_switch,
                        )
                    }
                }

                override fun decode(reader: ProtoReader): SetTemporaryOptionsSwitch {
                    // Starts at NONE so that an absent tag 1 yields the proto3 default. If tag 1
                    // repeats, the last recognised value wins.
                    var temporaryOptionsSwitch: TemporaryOptionsSwitch = TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE
                    val unknownFields =
                        reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            // When the number is unrecognised, the variable keeps its earlier
                            // value (NONE or a previously decoded switch). The raw number is
                            // re-added under the same tag as a varint.
                            1 ->
                                try {
                                    temporaryOptionsSwitch =
                                        TemporaryOptionsSwitch.ADAPTER
                                            .decode(reader)
                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                    // An unrecognised enum value is kept as an unknown field.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return SetTemporaryOptionsSwitch(
                        temporary_options_switch = temporaryOptionsSwitch,
                        unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                    )
                }

                // Only the unknown bytes are cleared; the switch value is kept as it is.
                override fun redact(value: SetTemporaryOptionsSwitch): SetTemporaryOptionsSwitch =
                    value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
            }
    }
}
