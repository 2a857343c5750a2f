/*
 * Models a proto3 message holding two LeftButtonAction values, click at tag 1 and double_click at
 * tag 2, and serialises it through the companion's ADAPTER. Both fields share one enum adapter and
 * one default, LEFT_BUTTON_ACTION_UNKNOWN, which encodedSize and both encode methods treat as
 * absent and write nothing for. Decoding fills the two fields from their tags and routes
 * unrecognised tags and unrecognised enum numbers into unknownFields. The encoders emit those
 * bytes again after the known fields, or before them for the reverse writer. Both fields are
 * declared val, so a changed message is made through copy or Builder.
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

class LeftButtonOptions(
  @field:WireField(
    adapter = "insta360.messages.LeftButtonAction#ADAPTER",
    schemaIndex = 0,
    tag = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  val click: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN,
  @field:WireField(
    adapter = "insta360.messages.LeftButtonAction#ADAPTER",
    jsonName = "doubleClick",
    schemaIndex = 1,
    tag = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  val double_click: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LeftButtonOptions, LeftButtonOptions.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.click = click
    // The builder names the second field doubleClick, and newBuilder and build() carry it across
    // to and from double_click.
    builder.doubleClick = double_click
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LeftButtonOptions) return false
    // Unknown bytes are compared first, so equal actions with different retained unknown fields
    // still make the messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (click != other.click) return false
    if (double_click != other.double_click) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + click.hashCode()
      result = result * 37 + double_click.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """click=$click"""
    result += """double_click=$double_click"""
    return result.joinToString(prefix = "LeftButtonOptions{", separator = ", ", postfix = "}")
  }

  /**
   * Each argument defaults to the current value, so copy(click = x) changes only click and keeps
   * double_click and the unknown bytes.
   */
  fun copy(
    click: LeftButtonAction = this.click,
    double_click: LeftButtonAction = this.double_click,
    unknownFields: ByteString = this.unknownFields
  ): LeftButtonOptions = LeftButtonOptions(click, double_click, unknownFields)

  class Builder : Message.Builder<LeftButtonOptions, Builder>() {
    @JvmField
    var click: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN

    @JvmField
    var doubleClick: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN

    override fun build(): LeftButtonOptions = LeftButtonOptions(
      click,
      doubleClick,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LeftButtonOptions> = object : ProtoAdapter<LeftButtonOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      LeftButtonOptions::class, 
      "type.googleapis.com/insta360.messages.LeftButtonOptions", 
      Syntax.PROTO_3, 
      null, 
      "left_button.proto"
    ) {
      override fun encodedSize(value: LeftButtonOptions): Int {
        var size = value.unknownFields.size
        if (value.click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN) size +=
            LeftButtonAction.ADAPTER.encodedSizeWithTag(1, value.click)
        // Each action is sized separately, so a message with only double_click set counts just the
        // tag 2 entry plus its unknown bytes.
        if (value.double_click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN) size +=
            LeftButtonAction.ADAPTER.encodedSizeWithTag(2, value.double_click)
        return size
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first.
      override fun encode(writer: ReverseProtoWriter, value: LeftButtonOptions) {
        writer.writeBytes(value.unknownFields)
        if (value.double_click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN)
            LeftButtonAction.ADAPTER.encodeWithTag(writer, 2, value.double_click)
        if (value.click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN)
            LeftButtonAction.ADAPTER.encodeWithTag(writer, 1, value.click)
      }

      override fun encode(writer: ProtoWriter, value: LeftButtonOptions) {
        if (value.click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN)
            LeftButtonAction.ADAPTER.encodeWithTag(writer, 1, value.click)
        if (value.double_click != LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN)
            LeftButtonAction.ADAPTER.encodeWithTag(writer, 2, value.double_click)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): LeftButtonOptions {
        var click: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN
        var double_click: LeftButtonAction = LeftButtonAction.LEFT_BUTTON_ACTION_UNKNOWN
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              click = LeftButtonAction.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Tag 2 has its own catch, so an unknown number for double_click is kept as tag 2
            // varint unknown data while a valid click at tag 1 still decodes.
            2 -> try {
              double_click = LeftButtonAction.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields closes the message started by beginMessage and returns the
        // collected unknown bytes, including any enum numbers saved by the catches above.
        return LeftButtonOptions(
          click = click,
          double_click = double_click,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps both actions and swaps only the unknown fields for ByteString.EMPTY.
      override fun redact(value: LeftButtonOptions): LeftButtonOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
