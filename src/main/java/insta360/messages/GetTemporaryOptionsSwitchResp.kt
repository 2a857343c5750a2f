/*
 * A protobuf message with one enum field at tag 1, built on Square's Wire runtime. The constructor
 * and Builder create instances, newBuilder and copy derive changed ones, and the companion ADAPTER
 * sizes, writes, reads and redacts them. The adapter treats TEMPORARY_OPTIONS_SWITCH_NONE as
 * absent: it is skipped when sizing and writing, and it is what comes back when tag 1 never
 * appears on read. Bytes for tags the code does not know are kept in unknownFields and written
 * back on encode, so a decode followed by an encode keeps them.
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

class GetTemporaryOptionsSwitchResp(
    temporary_options_switch: TemporaryOptionsSwitch = TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetTemporaryOptionsSwitchResp, GetTemporaryOptionsSwitchResp.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * The field travels as tag 1. OMIT_IDENTITY means the identity value is not written; in this
     * adapter that value is the NONE constant.
     */
    @field:WireField(
        adapter = "insta360.messages.TemporaryOptionsSwitch#ADAPTER",
        jsonName = "temporaryOptionsSwitch",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val temporary_options_switch: TemporaryOptionsSwitch = temporary_options_switch

    /**
     * Copies both the switch and the kept unknown bytes, so calling build() on the returned
     * Builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.temporary_options_switch = temporary_options_switch
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean =
        when {
            other === this -> true
            // Unknown bytes take part in equality, so two messages with the same switch but
            // different unrecognised fields are not equal.
            other is GetTemporaryOptionsSwitchResp -> unknownFields == other.unknownFields &&
                    temporary_options_switch == other.temporary_options_switch
            else -> false
        }

    override fun hashCode(): Int {
        // hashCode is a field inherited from the Message base and acts as a cache, where zero
        // means not yet computed. A result that really is zero is therefore recomputed on every
        // call. Example: unknown bytes hashing to h and a switch hashing to s give h * 37 + s.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + temporary_options_switch.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Unknown fields are left out of the text, and the switch is printed even when it holds
        // NONE.
        val result = ArrayList<String>()
        result.add("temporary_options_switch=$temporary_options_switch")
        return result.joinToString(prefix = "GetTemporaryOptionsSwitchResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        temporary_options_switch: TemporaryOptionsSwitch = this.temporary_options_switch,
        unknownFields: ByteString = this.unknownFields
    ): GetTemporaryOptionsSwitchResp = GetTemporaryOptionsSwitchResp(temporary_options_switch, unknownFields)

    class Builder : Message.Builder<GetTemporaryOptionsSwitchResp, Builder>() {
        @JvmField
        var temporary_options_switch: TemporaryOptionsSwitch = TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE

        // Wraps the bytes gathered through the Builder's unknown-field methods into the new
        // message.
        override fun build() = GetTemporaryOptionsSwitchResp(temporary_options_switch, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetTemporaryOptionsSwitchResp> =
            object :
                ProtoAdapter<GetTemporaryOptionsSwitchResp>(
                    FieldEncoding.LENGTH_DELIMITED,
                    GetTemporaryOptionsSwitchResp::class,
                    "type.googleapis.com/insta360.messages.GetTemporaryOptionsSwitchResp",
                    Syntax.PROTO_3,
                    null,
                    "commands/get_temporary_options_switch.proto"
                ) {

                override fun encodedSize(resp: GetTemporaryOptionsSwitchResp): Int {
                    var size = resp.unknownFields.size
                    // Identity comparison works because enum constants are singletons. A NONE
                    // switch adds no bytes, so a default message with no unknown bytes has size 0.
                    if (resp.temporary_options_switch !== TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE)
                        size += TemporaryOptionsSwitch.ADAPTER.encodedSizeWithTag(1, resp.temporary_options_switch)
                    return size
                }

                // This must make the same skip choice as encodedSize, or a length written ahead of
                // this message by an enclosing one would not match the bytes.
                override fun encode(writer: ProtoWriter, resp: GetTemporaryOptionsSwitchResp) {
                    if (resp.temporary_options_switch !== TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE)
                        TemporaryOptionsSwitch.ADAPTER.encodeWithTag(writer, 1, resp.temporary_options_switch)
                    writer.writeBytes(resp.unknownFields)
                }

                // The reverse writer is filled back to front, so unknown fields go first.
                override fun encode(writer: ReverseProtoWriter, resp: GetTemporaryOptionsSwitchResp) {
                    writer.writeBytes(resp.unknownFields)
                    if (resp.temporary_options_switch !== TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE)
                        TemporaryOptionsSwitch.ADAPTER.encodeWithTag(writer, 1, resp.temporary_options_switch)
                }

                override fun decode(reader: ProtoReader): GetTemporaryOptionsSwitchResp {
                    var temporary_options_switch: TemporaryOptionsSwitch =
                        TemporaryOptionsSwitch.TEMPORARY_OPTIONS_SWITCH_NONE
                    // The token from beginMessage must be passed to endMessageAndGetUnknownFields
                    // after nextTag reports -1, which closes this message's scope.
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        when (tag) {
                            -1 -> break
                            1 ->
                                try {
                                    // If tag 1 appears more than once, the last recognised value
                                    // wins. An unrecognised number leaves the variable as it was.
                                    temporary_options_switch =
                                        TemporaryOptionsSwitch.ADAPTER.decode(reader)
                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                    // Unrecognised enum values are kept as unknown varint fields.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return GetTemporaryOptionsSwitchResp(
                        temporary_options_switch = temporary_options_switch,
                        unknownFields = reader.endMessageAndGetUnknownFields(token))
                }

                // Only the unknown bytes are cleared; the switch value passes through unchanged.
                override fun redact(resp: GetTemporaryOptionsSwitchResp): GetTemporaryOptionsSwitchResp =
                    resp.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }

        private const val serialVersionUID: Long = 0L
    }
}
