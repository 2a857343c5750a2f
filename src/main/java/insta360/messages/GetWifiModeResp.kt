/*
 * Holds one WifiMode value, wifi_mode, as an immutable proto3 message and converts it to bytes and
 * back through the companion ADAPTER. newBuilder and Builder.build move the value between the
 * message and a mutable builder, together with any unknown fields, and copy makes a changed
 * instance directly. The adapter treats WifiMode.AP as the default: AP is never written, and
 * decode returns AP when tag 1 is absent.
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

@Suppress("MemberVisibilityCanBePrivate")
class GetWifiModeResp(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.WifiMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "wifiMode",
        schemaIndex = 0
    )
    @JvmField
    val wifi_mode: WifiMode = WifiMode.AP,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiModeResp, GetWifiModeResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies both the field and the preserved unknown bytes, so calling build() on an untouched
     * builder yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.wifiMode = wifi_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetWifiModeResp) {
            return false
        }
        // Unknown fields count toward equality, so two messages with the same wifi_mode but
        // different unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        return wifi_mode == other.wifi_mode
    }

    override fun hashCode(): Int {
        // The result is cached in the base Message's hashCode field, where 0 means not yet
        // computed; a hash that really comes out as 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + wifi_mode.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "wifi_mode=${wifi_mode}"
        return result.joinToString(prefix = "GetWifiModeResp{", separator = ", ", postfix = "}")
    }

    fun copy(wifi_mode: WifiMode = this.wifi_mode, unknownFields: ByteString = this.unknownFields): GetWifiModeResp =
        GetWifiModeResp(wifi_mode, unknownFields)

    class Builder : Message.Builder<GetWifiModeResp, Builder>() {

        @JvmField
        var wifiMode: WifiMode = WifiMode.AP

        override fun build(): GetWifiModeResp {
            return GetWifiModeResp(
                wifi_mode = wifiMode,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetWifiModeResp> = object : ProtoAdapter<GetWifiModeResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetWifiModeResp::class,
            "type.googleapis.com/insta360.messages.GetWifiModeResp",
            Syntax.PROTO_3,
            null,
            "commands/get_wifi_mode.proto"
        ) {
            override fun encodedSize(value: GetWifiModeResp): Int {
                // Must match both encode methods byte for byte: the unknown bytes, plus the tagged
                // enum only when it differs from AP.
                var size = value.unknownFields.size
                if (value.wifi_mode != WifiMode.AP) size += WifiMode.ADAPTER.encodedSizeWithTag(
                    1,
                    value.wifi_mode
                )
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: GetWifiModeResp) {
                // ReverseProtoWriter builds its output back to front, so writing the unknown bytes
                // first places them after field 1, which is the same order the forward encode
                // produces.
                writer.writeBytes(value.unknownFields)
                if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.wifi_mode
                )
            }

            override fun encode(writer: ProtoWriter, value: GetWifiModeResp) {
                if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.wifi_mode
                )
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetWifiModeResp {
                // Starts at AP so that a message without tag 1 decodes to the default.
                var wifiMode: WifiMode = WifiMode.AP
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            wifiMode = WifiMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // A number with no WifiMode constant is not dropped. It is kept as a
                            // varint unknown field under tag 1, so re-encoding passes it on
                            // unchanged, while wifi_mode stays AP.
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetWifiModeResp(
                    wifi_mode = wifiMode,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; wifi_mode is kept as it is.
            override fun redact(value: GetWifiModeResp): GetWifiModeResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
