/*
 * Holds the reply to a button-parameter request: one repeated field of parameter types under tag
 * 1, plus any unknown fields. The ADAPTER writes the list and the unknown bytes and reads them
 * back. While reading, it keeps enum numbers it cannot map as unknown varints instead of losing
 * them. Equality, hashing, toString and copy all rest on just those two values.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

class SetButtonParamsResp(
    success_types: List<ButtonPressParamsType> = emptyList(),
    fields: ByteString = ByteString.EMPTY
) : Message<SetButtonParamsResp, SetButtonParamsResp.Builder>(ADAPTER, fields) {
  @field:WireField(
      adapter = "insta360.messages.ButtonPressParamsType#ADAPTER",
      jsonName = "successTypes",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
  )
  /**
   * A read-only copy of the constructor list. An empty list writes nothing and is left out of
   * toString.
   */
  @JvmField
  val success_types: List<ButtonPressParamsType> =
      immutableCopyOf("success_types", success_types)

  override fun newBuilder(): Builder = Builder().also {
    it.successTypes = success_types
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetButtonParamsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (success_types != other.success_types) return false
    return true
  }

  /**
   * Cached in the base-class field, with 0 meaning not computed. The value is the unknown-bytes
   * hash times 37 plus the list hash.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode() * 37 + 
          success_types.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val items = ArrayList<String>()
    if (success_types.isNotEmpty()) items.add("success_types=${success_types}")
    return items.joinToString(", ", "SetButtonParamsResp{", "}")
  }

  class Builder : Message.Builder<SetButtonParamsResp, Builder>() {
    @JvmField
    var successTypes: List<ButtonPressParamsType> = emptyList()

    override fun build(): SetButtonParamsResp = SetButtonParamsResp(
        success_types = successTypes,
        fields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetButtonParamsResp> = object : ProtoAdapter<SetButtonParamsResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetButtonParamsResp::class, 
        "type.googleapis.com/insta360.messages.SetButtonParamsResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_button_press_params.proto"
    ) {
      // The reverse writer takes fields last to first, so the unknown bytes go in before tag 1 and
      // end up after it in the output.
      override fun encode(writer: ReverseProtoWriter, value: SetButtonParamsResp) {
        writer.writeBytes(value.unknownFields)
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
      }

      override fun decode(reader: ProtoReader): SetButtonParamsResp {
        var successTypes = mutableListOf<ButtonPressParamsType>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Each tag 1 entry is added to successTypes. An unrecognised number is instead saved
            // as an unknown varint with tag 1, so it is absent from the list but still emitted
            // again when the message is encoded.
            1 -> try {
              ButtonPressParamsType.ADAPTER.tryDecode(reader, successTypes)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetButtonParamsResp(
            success_types = successTypes,
            fields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      override fun encode(writer: ProtoWriter, value: SetButtonParamsResp) {
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
        writer.writeBytes(value.unknownFields)
      }

      // For an empty list and no unknown bytes this returns 0, matching an empty encoding.
      override fun encodedSize(value: SetButtonParamsResp): Int {
        var res = value.unknownFields.size
        res += ButtonPressParamsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.success_types)
        return res
      }

      // Only the unknown bytes are cleared; the list of types passes through unchanged.
      override fun redact(value: SetButtonParamsResp): SetButtonParamsResp {
        return value.copy(
            fields = ByteString.EMPTY
        )
      }
    }
  }

  fun copy(
    success_types: List<ButtonPressParamsType> = this.success_types,
    fields: ByteString = this.unknownFields
  ): SetButtonParamsResp = SetButtonParamsResp(
      success_types = success_types,
      fields = fields
  )
}
