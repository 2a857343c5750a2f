/*
 * Holds a proto3 reply whose single field is an OtaUpgradeBlockReason enum, converted to and from
 * wire bytes by the companion ADAPTER through the Wire library. OTA_UPGRADE_BLOCK_REASON_NONE is
 * the default and identity value. Sizing and encoding skip the field when it holds NONE, and
 * decoding starts from NONE. Enum numbers this build does not know are not dropped: they are kept
 * among the unknown bytes. newBuilder, copy and the Builder move the value and those bytes between
 * the immutable message and a mutable form.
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

class CheckOtaUpgradeAbleResponse(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.fc.OtaUpgradeBlockReason#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "upgradeBlockReason",
    schemaIndex = 0
  )
  @JvmField
  val upgrade_block_reason: OtaUpgradeBlockReason =
      OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckOtaUpgradeAbleResponse, CheckOtaUpgradeAbleResponse.Builder>(ADAPTER,
    unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder names the field upgradeBlockReason while the message uses upgrade_block_reason;
    // both refer to tag 1.
    builder.upgradeBlockReason = upgrade_block_reason
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CheckOtaUpgradeAbleResponse) return false
    if (unknownFields != other.unknownFields) return false
    // Enum comparison here is by constant, and unknown numbers only affect equality through
    // unknownFields.
    if (upgrade_block_reason != other.upgrade_block_reason) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + upgrade_block_reason.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """upgrade_block_reason=$upgrade_block_reason"""
    return result.joinToString(prefix = "CheckOtaUpgradeAbleResponse{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    upgrade_block_reason: OtaUpgradeBlockReason = this.upgrade_block_reason,
    unknownFields: ByteString = this.unknownFields
  ): CheckOtaUpgradeAbleResponse = CheckOtaUpgradeAbleResponse(upgrade_block_reason, unknownFields)

  public class Builder : Message.Builder<CheckOtaUpgradeAbleResponse, Builder>() {
    @JvmField
    public var upgradeBlockReason: OtaUpgradeBlockReason = OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE

    // An unset builder yields NONE, which encodes to no bytes for this field.
    override fun build(): CheckOtaUpgradeAbleResponse = CheckOtaUpgradeAbleResponse(upgradeBlockReason,
        buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CheckOtaUpgradeAbleResponse> = object :
        ProtoAdapter<CheckOtaUpgradeAbleResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      CheckOtaUpgradeAbleResponse::class, 
      "type.googleapis.com/insta360.messages.fc.CheckOtaUpgradeAbleResponse", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      override fun encodedSize(value: CheckOtaUpgradeAbleResponse): Int {
        var size = value.unknownFields.size
        // NONE is the identity value, so a message holding NONE adds nothing here; any other
        // constant adds its tag and varint size.
        if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE) size +=
            OtaUpgradeBlockReason.ADAPTER.encodedSizeWithTag(1, value.upgrade_block_reason)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CheckOtaUpgradeAbleResponse) {
        if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE)
            OtaUpgradeBlockReason.ADAPTER.encodeWithTag(writer, 1, value.upgrade_block_reason)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CheckOtaUpgradeAbleResponse) {
        writer.writeBytes(value.unknownFields)
        // Written after the unknown bytes because the reverse writer builds output back to front,
        // giving tag 1 first in the final buffer.
        if (value.upgrade_block_reason != OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE) OtaUpgradeBlockReason.ADAPTER.encodeWithTag(writer, 1, value.upgrade_block_reason)
      }

      override fun decode(reader: ProtoReader): CheckOtaUpgradeAbleResponse {
        var upgrade_block_reason: OtaUpgradeBlockReason = OtaUpgradeBlockReason.OTA_UPGRADE_BLOCK_REASON_NONE
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A number with no matching constant throws EnumConstantNotFoundException instead of
            // returning a value.
            1 -> try {
              upgrade_block_reason = OtaUpgradeBlockReason.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // The raw number is stored as a varint unknown field under the same tag, so
              // re-encoding sends it back unchanged, while upgrade_block_reason keeps whatever
              // value it held before, NONE if tag 1 had not been decoded yet.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }

            else -> reader.readUnknownField(tag)
          }
        }
        return CheckOtaUpgradeAbleResponse(
          upgrade_block_reason = upgrade_block_reason,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction drops unknown bytes, including any unknown enum numbers stored there.
      override fun redact(value: CheckOtaUpgradeAbleResponse): CheckOtaUpgradeAbleResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
