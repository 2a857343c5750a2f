/*
 * Defines the reply to the button parameter request: the parameter type list as tag 1 and an
 * optional nested ButtonPressParams as tag 2, with a Builder and a ProtoAdapter for bytes. The
 * nested message is absent rather than defaulted: a null value is skipped by encodedSize and both
 * encode overloads, decodes back to null, and is left out of toString. The Builder calls this
 * field value while the message calls it value_, and newBuilder and build map one to the other.
 * Unknown tags, and unknown enum numbers in the list, are kept in unknownFields.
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

class GetButtonParamsResp(
  button_param_type: List<ButtonPressParamsType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.ButtonPressParams#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val value_: ButtonPressParams? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetButtonParamsResp, GetButtonParamsResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Tag 1 is handed to the writer on every encode, and an empty list encodes to nothing.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.ButtonPressParamsType#ADAPTER",
    jsonName = "buttonParamType",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  @JvmField
  val button_param_type: List<ButtonPressParamsType> =
      immutableCopyOf("button_param_type", button_param_type)

  /**
   * The Builder's value field is assigned the same nested instance that value_ holds.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.button_param_type = button_param_type
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetButtonParamsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (button_param_type != other.button_param_type) return false
    if (value_ != other.value_) return false
    return true
  }

  /**
   * Uses the same cached-hash scheme as the request. A null value_ contributes 0, since Kotlin's
   * hashCode on a null reference returns 0.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + button_param_type.hashCode()
      result = result * 37 + value_.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * With an empty list and no nested value, this returns GetButtonParamsResp{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (button_param_type.isNotEmpty()) result += """button_param_type=$button_param_type"""
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "GetButtonParamsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    button_param_type: List<ButtonPressParamsType> = this.button_param_type,
    value_: ButtonPressParams? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): GetButtonParamsResp = GetButtonParamsResp(button_param_type, value_, unknownFields)

  class Builder : Message.Builder<GetButtonParamsResp, Builder>() {
    @JvmField
    var value: ButtonPressParams? = null

    @JvmField
    var button_param_type: List<ButtonPressParamsType> = emptyList()

    override fun build(): GetButtonParamsResp = GetButtonParamsResp(
      button_param_type = button_param_type,
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetButtonParamsResp> = object : ProtoAdapter<GetButtonParamsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetButtonParamsResp::class, 
      "type.googleapis.com/insta360.messages.GetButtonParamsResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_button_press_params.proto"
    ) {
      // A null value_ adds nothing to the size. The null check here must match the ones in both
      // encode overloads.
      override fun encodedSize(value: GetButtonParamsResp): Int {
        var size = value.unknownFields.size
        size += ButtonPressParamsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.button_param_type)
        if (value.value_ != null) size += ButtonPressParams.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetButtonParamsResp) {
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
        if (value.value_ != null)
            ButtonPressParams.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: GetButtonParamsResp) {
        writer.writeBytes(value.unknownFields)
        if (value.value_ != null)
            ButtonPressParams.ADAPTER.encodeWithTag(writer, 2, value.value_)
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
      }

      // Decoding starts from an empty list and null, so missing fields stay empty and absent.
      override fun decode(reader: ProtoReader): GetButtonParamsResp {
        val button_param_type = mutableListOf<ButtonPressParamsType>()
        var value_: ButtonPressParams? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognised enum number is kept as a varint unknown field under tag 1, so the
            // rest of the message still decodes.
            1 -> try {
              ButtonPressParamsType.ADAPTER.tryDecode(reader, button_param_type)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A second tag 2 replaces the nested message read earlier instead of merging with it.
            2 -> value_ = ButtonPressParams.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetButtonParamsResp(
          button_param_type = button_param_type,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // Unlike the request, redaction also descends into the nested message through
      // ButtonPressParams.ADAPTER.redact, and a null value_ stays null.
      override fun redact(value: GetButtonParamsResp): GetButtonParamsResp = value.copy(
        value_ = value.value_?.let(ButtonPressParams.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
