/*
 * Models a request that sets button-press parameters: a repeated list of parameter types, an
 * optional nested ButtonPressParams and two enum settings. The companion ADAPTER converts it to
 * and from protobuf bytes under proto3 rules. It leaves out fields at their defaults (CLICK,
 * DO_NOT_CHANGE, null) and restores those defaults on decode, so a round trip yields an equal
 * object. Builder, newBuilder and copy move the same four fields plus unknown bytes between
 * mutable and immutable form. The two encode methods, encodedSize and decode must stay in
 * agreement on tags 1 to 4 and on which values count as defaults.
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

/**
 * The three annotated constructor properties use OMIT_IDENTITY, so a value equal to its default is
 * not written. The list parameter is not stored directly but copied into the field declared in the
 * body. value_ is declared as value on the wire, and null means absent.
 */
class SetButtonParams(
    button_param_type: List<ButtonPressParamsType> = emptyList(),
    @field:WireField(
        adapter = "insta360.messages.ButtonPressParams#ADAPTER",
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val value_: ButtonPressParams? = null,
    @field:WireField(
        adapter = "insta360.messages.ButtonPressType#ADAPTER",
        jsonName = "buttonPressType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val button_press_type: ButtonPressType = ButtonPressType.CLICK,
    @field:WireField(
        adapter = "insta360.messages.ButtonPressMode#ADAPTER",
        jsonName = "buttonPressMode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val button_press_mode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    fields: ByteString = ByteString.EMPTY
) : Message<SetButtonParams, SetButtonParams.Builder>(ADAPTER, fields) {
  @field:WireField(
      adapter = "insta360.messages.ButtonPressParamsType#ADAPTER",
      jsonName = "buttonParamType",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
  )
  /**
   * Stored through immutableCopyOf, so the message holds a read-only list separate from the one
   * passed in. Because the field is REPEATED, an empty list writes nothing.
   */
  @JvmField
  val button_param_type: List<ButtonPressParamsType> =
      immutableCopyOf("button_param_type", button_param_type)

  override fun newBuilder(): Builder = Builder().also {
    it.buttonParamType = button_param_type
    it.value = value_
    it.buttonPressType = button_press_type
    it.buttonPressMode = button_press_mode
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetButtonParams) return false
    if (unknownFields != other.unknownFields) return false
    if (button_param_type != other.button_param_type) return false
    if (value_ != other.value_) return false
    if (button_press_type != other.button_press_type) return false
    if (button_press_mode != other.button_press_mode) return false
    return true
  }

  /**
   * The hash is cached in the base-class field, with 0 meaning not yet computed, so a message
   * whose hash works out to 0 recomputes it on every call. Each field is folded in with multiplier
   * 37, and a null value_ counts as 0.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode() * 37 + 
          button_param_type.hashCode()
          
      result = result * 37 + (value_?.hashCode() ?: 0)
      result = result * 37 + button_press_type.hashCode()
      result = result * 37 + button_press_mode.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val items = ArrayList<String>()
    // The empty list and a null value are left out of the text, but both enums are always shown,
    // even at their defaults.
    if (button_param_type.isNotEmpty()) items.add("button_param_type=${button_param_type}")
    if (value_ != null) items.add("value_=$value_")
    items.add("button_press_type=$button_press_type")
    items.add("button_press_mode=$button_press_mode")
    return items.joinToString(", ", "SetButtonParams{", "}")
  }

  class Builder : Message.Builder<SetButtonParams, Builder>() {
    @JvmField
    var buttonParamType: List<ButtonPressParamsType> = emptyList()

    @JvmField
    var value: ButtonPressParams? = null

    @JvmField
    var buttonPressType: ButtonPressType = ButtonPressType.CLICK

    @JvmField
    var buttonPressMode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE

    override fun build(): SetButtonParams = SetButtonParams(
        button_param_type = buttonParamType,
        value_ = value,
        button_press_type = buttonPressType,
        button_press_mode = buttonPressMode,
        fields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetButtonParams> = object : ProtoAdapter<SetButtonParams>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetButtonParams::class, 
        "type.googleapis.com/insta360.messages.SetButtonParams", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_button_press_params.proto"
    ) {
      override fun encode(writer: ReverseProtoWriter, value: SetButtonParams) {
        // The reverse writer takes the fields from the last tag to the first.
        writer.writeBytes(value.unknownFields)
        // Defaults are skipped to match OMIT_IDENTITY. encodedSize makes the same tests, so the
        // size it reports equals the bytes written here.
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE) {
          ButtonPressMode.ADAPTER.encodeWithTag(writer, 4, value.button_press_mode)
        }
        if (value.button_press_type != ButtonPressType.CLICK) {
          ButtonPressType.ADAPTER.encodeWithTag(writer, 3, value.button_press_type)
        }
        if (value.value_ != null) {
          ButtonPressParams.ADAPTER.encodeWithTag(writer, 2, value.value_)
        }
        // The repeated adapter writes nothing for an empty list, so tag 1 needs no guard.
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
      }

      override fun decode(reader: ProtoReader): SetButtonParams {
        // The locals start at the proto3 defaults, so any field missing from the bytes ends up at
        // the same value that encode would have omitted.
        var buttonParamType = mutableListOf<ButtonPressParamsType>()
        var value: ButtonPressParams? = null
        var buttonPressType: ButtonPressType = ButtonPressType.CLICK
        var buttonPressMode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // tryDecode adds the decoded entries to buttonParamType. An enum number this code
            // cannot map is not dropped: it is stored as an unknown varint under the same tag, so
            // it lands in unknownFields and is written back on re-encode.
            1 -> try {
              ButtonPressParamsType.ADAPTER.tryDecode(reader, buttonParamType)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            
            // A later tag 2 replaces an earlier one here rather than being combined with it.
            2 -> value = ButtonPressParams.ADAPTER.decode(reader)
            
            // The same unknown-number fallback as tag 1 applies, and the field keeps its default
            // CLICK in that case.
            3 -> try {
              buttonPressType = ButtonPressType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            
            4 -> try {
              buttonPressMode = ButtonPressMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            
            else -> reader.readUnknownField(tag)
          }
        }
        return SetButtonParams(
            button_param_type = buttonParamType,
            value_ = value,
            button_press_type = buttonPressType,
            button_press_mode = buttonPressMode,
            fields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // The forward writer emits tags in ascending order and then the unknown bytes, which is the
      // mirror of the reverse encode above.
      override fun encode(writer: ProtoWriter, value: SetButtonParams) {
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
        if (value.value_ != null) {
          ButtonPressParams.ADAPTER.encodeWithTag(writer, 2, value.value_)
        }
        if (value.button_press_type != ButtonPressType.CLICK) {
          ButtonPressType.ADAPTER.encodeWithTag(writer, 3, value.button_press_type)
        }
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE) {
          ButtonPressMode.ADAPTER.encodeWithTag(writer, 4, value.button_press_mode)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The result must match what encode writes; with every field at its default and no unknown
      // bytes the total is 0.
      override fun encodedSize(value: SetButtonParams): Int {
        var res = value.unknownFields.size
        res += ButtonPressParamsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.button_param_type)
        if (value.value_ != null) {
          res += ButtonPressParams.ADAPTER.encodedSizeWithTag(2, value.value_)
        }
        if (value.button_press_type != ButtonPressType.CLICK) {
          res += ButtonPressType.ADAPTER.encodedSizeWithTag(3, value.button_press_type)
        }
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE) {
          res += ButtonPressMode.ADAPTER.encodedSizeWithTag(4, value.button_press_mode)
        }
        return res
      }

      // Redaction recurses into the nested params through their own adapter and drops the unknown
      // bytes; the list and both enums are kept as they are.
      override fun redact(value: SetButtonParams): SetButtonParams {
        return value.copy(
            value_ = value.value_?.let { ButtonPressParams.ADAPTER.redact(it) },
            fields = ByteString.EMPTY
        )
      }
    }
  }

  /**
   * A new instance is built, so the list passes through immutableCopyOf again, and any unknown
   * fields are carried over unless replaced.
   */
  fun copy(
      button_param_type: List<ButtonPressParamsType> = this.button_param_type,
      value_: ButtonPressParams? = this.value_,
      button_press_type: ButtonPressType = this.button_press_type,
      button_press_mode: ButtonPressMode = this.button_press_mode,
      fields: ByteString = this.unknownFields
  ): SetButtonParams = SetButtonParams(
      button_param_type = button_param_type,
      value_ = value_,
      button_press_type = button_press_type,
      button_press_mode = button_press_mode,
      fields = fields
  )
}
