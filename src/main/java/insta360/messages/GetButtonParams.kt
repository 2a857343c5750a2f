/*
 * Defines the request message that asks for button press parameters. It is an immutable proto3
 * value with three fields, a Builder for piecewise construction and a companion ProtoAdapter that
 * turns it into wire bytes and back. The adapter's encodedSize, both encode overloads and decode
 * all follow one rule: a field equal to its default (empty list, DO_NOT_CHANGE, CLICK) is skipped
 * on the wire, and decode restores that default. Unrecognised tags and unknown enum numbers go
 * into unknownFields, so they survive a decode followed by a re-encode.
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

class GetButtonParams(
  button_param_type: List<ButtonPressParamsType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.ButtonPressMode#ADAPTER",
    jsonName = "buttonPressMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val button_press_mode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.ButtonPressType#ADAPTER",
    jsonName = "buttonPressType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val button_press_type: ButtonPressType = ButtonPressType.CLICK,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetButtonParams, GetButtonParams.Builder>(ADAPTER, unknownFields) {
  /**
   * Repeated tag 1 is passed to the writer on every encode without a default check, because an
   * empty list contributes no bytes.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.ButtonPressParamsType#ADAPTER",
    jsonName = "buttonParamType",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  /**
   * The list is declared in the class body rather than as a constructor val, so the argument goes
   * through immutableCopyOf before it is stored.
   */
  @JvmField
  val button_param_type: List<ButtonPressParamsType> =
      immutableCopyOf("button_param_type", button_param_type)

  /**
   * The Builder gets the same list reference, both enums and the unknown bytes, so building an
   * untouched builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.button_param_type = button_param_type
    builder.button_press_mode = button_press_mode
    builder.button_press_type = button_press_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality includes unknownFields. Two messages with the same three fields differ if only one of
   * them kept an unrecognised tag from decoding.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetButtonParams) return false
    if (unknownFields != other.unknownFields) return false
    if (button_param_type != other.button_param_type) return false
    if (button_press_mode != other.button_press_mode) return false
    if (button_press_type != other.button_press_type) return false
    return true
  }

  /**
   * The hash is cached in the base class's hashCode field, where 0 means not yet computed. A
   * message whose hash really comes out as 0 recomputes it on every call and gets the same answer
   * each time.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + button_param_type.hashCode()
      result = result * 37 + button_press_mode.hashCode()
      result = result * 37 + button_press_type.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only the list is left out when it is empty; both enums are always printed. A default message
    // prints GetButtonParams{button_press_mode=DO_NOT_CHANGE, button_press_type=CLICK}.
    if (button_param_type.isNotEmpty()) result += """button_param_type=$button_param_type"""
    result += """button_press_mode=$button_press_mode"""
    result += """button_press_type=$button_press_type"""
    return result.joinToString(prefix = "GetButtonParams{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value. Passing unknownFields = ByteString.EMPTY is
   * how redact drops the unknown bytes.
   */
  fun copy(
    button_param_type: List<ButtonPressParamsType> = this.button_param_type,
    button_press_mode: ButtonPressMode = this.button_press_mode,
    button_press_type: ButtonPressType = this.button_press_type,
    unknownFields: ByteString = this.unknownFields
  ): GetButtonParams = GetButtonParams(button_param_type, button_press_mode, button_press_type,
      unknownFields)

  /**
   * Mutable counterpart whose field defaults match the constructor defaults, so fields that are
   * never set build to the proto3 identity values.
   */
  class Builder : Message.Builder<GetButtonParams, Builder>() {
    @JvmField
    var button_param_type: List<ButtonPressParamsType> = emptyList()

    @JvmField
    var button_press_mode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE

    @JvmField
    var button_press_type: ButtonPressType = ButtonPressType.CLICK

    // buildUnknownFields returns whatever addUnknownFields collected, for example the bytes copied
    // in by newBuilder.
    override fun build(): GetButtonParams = GetButtonParams(
      button_param_type = button_param_type,
      button_press_mode = button_press_mode,
      button_press_type = button_press_type,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetButtonParams> = object : ProtoAdapter<GetButtonParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetButtonParams::class, 
      "type.googleapis.com/insta360.messages.GetButtonParams", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_button_press_params.proto"
    ) {
      // Must agree with encode, so it uses the same skip conditions. For example, an empty list
      // with DO_NOT_CHANGE and CLICK gives a size equal to unknownFields.size, which is 0 for a
      // fresh message, and encode then writes nothing.
      override fun encodedSize(value: GetButtonParams): Int {
        var size = value.unknownFields.size
        size += ButtonPressParamsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.button_param_type)
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE) size +=
            ButtonPressMode.ADAPTER.encodedSizeWithTag(2, value.button_press_mode)
        if (value.button_press_type != ButtonPressType.CLICK) size +=
            ButtonPressType.ADAPTER.encodedSizeWithTag(3, value.button_press_type)
        return size
      }

      // Fields are written in ascending tag order, with the unknown bytes last.
      override fun encode(writer: ProtoWriter, value: GetButtonParams) {
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE)
            ButtonPressMode.ADAPTER.encodeWithTag(writer, 2, value.button_press_mode)
        if (value.button_press_type != ButtonPressType.CLICK)
            ButtonPressType.ADAPTER.encodeWithTag(writer, 3, value.button_press_type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: GetButtonParams) {
        writer.writeBytes(value.unknownFields)
        if (value.button_press_type != ButtonPressType.CLICK)
            ButtonPressType.ADAPTER.encodeWithTag(writer, 3, value.button_press_type)
        if (value.button_press_mode != ButtonPressMode.DO_NOT_CHANGE)
            ButtonPressMode.ADAPTER.encodeWithTag(writer, 2, value.button_press_mode)
        ButtonPressParamsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.button_param_type)
      }

      // The locals start at the defaults, so any field absent from the input decodes back to that
      // default. This includes a field that encode skipped because it held its default.
      override fun decode(reader: ProtoReader): GetButtonParams {
        val button_param_type = mutableListOf<ButtonPressParamsType>()
        var button_press_mode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        var button_press_type: ButtonPressType = ButtonPressType.CLICK
        // forEachTag loops over every tag in the input. It returns the bytes recorded by
        // readUnknownField and addUnknownField, which become the new message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // tryDecode appends to the list. An enum number that ButtonPressParamsType does not
            // know throws, and the catch stores that number as a varint unknown field under tag 1
            // instead of failing the whole decode.
            1 -> try {
              ButtonPressParamsType.ADAPTER.tryDecode(reader, button_param_type)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If tag 2 appears twice, the later value overwrites the earlier one. Unknown numbers
            // are kept the same way as for tag 1, and tag 3 is handled identically.
            2 -> try {
              button_press_mode = ButtonPressMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> try {
              button_press_type = ButtonPressType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetButtonParams(
          button_param_type = button_param_type,
          button_press_mode = button_press_mode,
          button_press_type = button_press_type,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared; the three known fields are returned unchanged.
      override fun redact(value: GetButtonParams): GetButtonParams = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
