/*
 * Defines a one-field protobuf message holding an SnConfirmStatus, with a Builder and a companion
 * ADAPTER for Wire sizing, encoding, decoding and redaction. CANCEL_SN_ACK is the identity value:
 * a missing field decodes to it, and it is never written. A message holding it therefore encodes
 * to just its unknown bytes, which may be none.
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
 * equals and hashCode cover the status and the preserved unknown bytes, while toString shows only
 * the status.
 */
public class SnConfirm(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.SnConfirmStatus#ADAPTER",
    jsonName = "snConfirmStatus",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val sn_confirm_status: SnConfirmStatus = SnConfirmStatus.CANCEL_SN_ACK,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SnConfirm, SnConfirm.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply {
    sn_confirm_status = this@SnConfirm.sn_confirm_status
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SnConfirm) return false
    if (unknownFields != other.unknownFields) return false
    return sn_confirm_status == other.sn_confirm_status
  }

  override fun hashCode(): Int {
    // Computed once and cached in the base class field
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The hash is unknownFields.hashCode() * 37 plus the status hash. It is cached in the base
      // field once it is non-zero.
      result = result * 37 + sn_confirm_status.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "sn_confirm_status=$sn_confirm_status"
    return result.joinToString(prefix = "SnConfirm{", separator = ", ", postfix = "}")
  }

  public fun copy(
    sn_confirm_status: SnConfirmStatus = this.sn_confirm_status,
    unknownFields: ByteString = this.unknownFields,
  ): SnConfirm = SnConfirm(sn_confirm_status, unknownFields)

  public class Builder : Message.Builder<SnConfirm, Builder>() {
    @JvmField
    public var sn_confirm_status: SnConfirmStatus = SnConfirmStatus.CANCEL_SN_ACK

    // The builder starts at CANCEL_SN_ACK, so build() with no status set equals the result of
    // decoding empty input.
    override fun build(): SnConfirm = SnConfirm(
      sn_confirm_status = sn_confirm_status,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SnConfirm> = object : ProtoAdapter<SnConfirm>(
      FieldEncoding.LENGTH_DELIMITED, 
      SnConfirm::class, 
      "type.googleapis.com/insta360.messages.SnConfirm", 
      Syntax.PROTO_3, 
      null, 
      "commands/sn_confirm.proto"
    ) {
      override fun encodedSize(value: SnConfirm): Int {
        var size = value.unknownFields.size
        // CANCEL_SN_ACK is skipped here just as in both encoders, so the computed size matches the
        // bytes written.
        if (value.sn_confirm_status != SnConfirmStatus.CANCEL_SN_ACK)
            size += SnConfirmStatus.ADAPTER.encodedSizeWithTag(1, value.sn_confirm_status)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: SnConfirm) {
        // The reverse writer fills from the end, so writing the unknown bytes first places them
        // after tag 1 in the output.
        writer.writeBytes(value.unknownFields)
        if (value.sn_confirm_status != SnConfirmStatus.CANCEL_SN_ACK)
            SnConfirmStatus.ADAPTER.encodeWithTag(writer, 1, value.sn_confirm_status)
      }

      override fun encode(writer: ProtoWriter, value: SnConfirm) {
        if (value.sn_confirm_status != SnConfirmStatus.CANCEL_SN_ACK)
            SnConfirmStatus.ADAPTER.encodeWithTag(writer, 1, value.sn_confirm_status)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SnConfirm {
        var sn_confirm_status: SnConfirmStatus = SnConfirmStatus.CANCEL_SN_ACK
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // An unrecognised enum number leaves the status at CANCEL_SN_ACK and is kept as an
              // unknown varint on tag 1, so re-encoding writes it back.
              sn_confirm_status = SnConfirmStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SnConfirm(
          sn_confirm_status = sn_confirm_status,
          unknownFields = unknownFields
        )
      }

      // Only the preserved unknown bytes are dropped, because the status holds no nested message
      // to redact.
      override fun redact(value: SnConfirm): SnConfirm = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
