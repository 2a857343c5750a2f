/*
 * Carries a numeric result and an upgrade block reason as a proto3 message from ota.proto, paired
 * with a Wire adapter that sizes, writes and reads fields 1 and 2. Each field is left off the wire
 * while it holds its default, 0 or `OTA_UPGRADE_BLOCK_REASON_NONE`, and decoding starts from those
 * same defaults, so an omitted field reads back unchanged. An enum number the local
 * `OtaUpgradeBlockReason` does not recognise is not lost: decoding keeps the field at NONE and
 * stores the raw number among the unknown fields, which later encoding writes back. `newBuilder`,
 * `build` and `copy` all carry the unknown fields along with the two known ones.
 */
package insta360.messages.fc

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
 * `return_code` is carried as an unsigned 32-bit varint but held in a signed Int. A wire value of
 * 4294967295 therefore shows up here as -1 and is re-encoded as the same five-byte varint.
 */
class AppStartTransferFirmwareResponse(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "returnCode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val return_code: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.fc.OtaUpgradeBlockReason#ADAPTER",
        jsonName = "upgradeBlockReason",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val upgrade_block_reason: OtaUpgradeBlockReason = OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<AppStartTransferFirmwareResponse, AppStartTransferFirmwareResponse.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.return_code = return_code
        builder.upgrade_block_reason = upgrade_block_reason
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Unknown fields take part in equality, so two responses with the same known fields but
        // different unrecognised bytes are not equal.
        return other is AppStartTransferFirmwareResponse && unknownFields == other.unknownFields && return_code == other.return_code && upgrade_block_reason == other.upgrade_block_reason
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Mixes each field into the running value with factor 37 in declaration order.
            // `equals` compares the same three parts, so equal messages get equal hashes.
            result = result * 37 + return_code.hashCode()
            result = result * 37 + upgrade_block_reason.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String =
        mutableListOf<String>().apply {
            add("return_code=$return_code")
            add("upgrade_block_reason=$upgrade_block_reason")
        }.joinToString(", ", prefix = "AppStartTransferFirmwareResponse{", postfix = "}")

    fun copy(
        return_code: Int = this.return_code,
        upgrade_block_reason: OtaUpgradeBlockReason = this.upgrade_block_reason,
        unknownFields: ByteString = this.unknownFields
    ): AppStartTransferFirmwareResponse = AppStartTransferFirmwareResponse(return_code, upgrade_block_reason, unknownFields)

    class Builder internal constructor() : Message.Builder<AppStartTransferFirmwareResponse, Builder>() {
        @JvmField
        var return_code: Int = 0
        @JvmField
        var upgrade_block_reason: OtaUpgradeBlockReason = OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE
        override fun build(): AppStartTransferFirmwareResponse = AppStartTransferFirmwareResponse(
            return_code, upgrade_block_reason, buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AppStartTransferFirmwareResponse> = object : ProtoAdapter<AppStartTransferFirmwareResponse>(FieldEncoding.LENGTH_DELIMITED,
            AppStartTransferFirmwareResponse::class, "type.googleapis.com/insta360.messages.fc.AppStartTransferFirmwareResponse",
            Syntax.PROTO_3, null, "ota.proto") {
            override fun encodedSize(value: AppStartTransferFirmwareResponse): Int {
                var size = value.unknownFields.size
                // A `return_code` of 5 adds one tag byte and one varint byte, 2 in all, while 0
                // adds nothing. The two checks here must mirror the conditions in both `encode`
                // methods.
                if (value.return_code != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.return_code)
                if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE) size += OtaUpgradeBlockReason.ADAPTER.encodedSizeWithTag(2, value.upgrade_block_reason)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AppStartTransferFirmwareResponse) {
                if (value.return_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
                // The field is written only when it is not NONE. NONE is also the value `decode`
                // starts with, so an omitted field restores it.
                if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE) OtaUpgradeBlockReason.ADAPTER.encodeWithTag(writer, 2, value.upgrade_block_reason)
                writer.writeBytes(value.unknownFields)
            }

            // Fields go in reverse tag order, unknown fields first, because this writer prepends.
            // The finished bytes read tag 1, tag 2, then unknown fields, the same as the forward
            // path.
            override fun encode(writer: ReverseProtoWriter, value: AppStartTransferFirmwareResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE) OtaUpgradeBlockReason.ADAPTER.encodeWithTag(writer, 2, value.upgrade_block_reason)
                if (value.return_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
            }

            override fun decode(reader: ProtoReader): AppStartTransferFirmwareResponse {
                var return_code = 0
                var upgrade_block_reason: OtaUpgradeBlockReason = OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // Decoding follows unsigned varint rules, so large wire values arrive as
                        // negative Ints, as described for the field.
                        1 -> return_code = ProtoAdapter.UINT32.decode(reader)
                        // An unrecognised enum number throws `EnumConstantNotFoundException`. The
                        // field then stays NONE, and the number is kept under tag 2 as an unknown
                        // varint, so re-encoding emits it again after the known fields.
                        2 -> try { upgrade_block_reason = OtaUpgradeBlockReason.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Returns the two decoded values along with the unknown field bytes gathered since
                // `beginMessage`, which include any enum number kept above.
                return AppStartTransferFirmwareResponse(
                    return_code, upgrade_block_reason, reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clears only the unknown fields. The enum number kept from decoding lives there, so
            // redaction drops it too.
            override fun redact(value: AppStartTransferFirmwareResponse): AppStartTransferFirmwareResponse =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
