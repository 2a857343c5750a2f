/*
 * Wraps a single HandControlInstruction as an immutable proto3 message and converts it to and from
 * the protobuf wire format through ADAPTER. HAND_CONTROL_UNSUPPORTED is the default: the
 * constructor, Builder and decode all start from it, and ADAPTER leaves it off the wire. Both
 * unrecognized tags and unrecognized enum numbers are kept in unknownFields, so encoding a decoded
 * message writes them back.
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
 * The tag 1 and the default constant here must agree with those hard-coded in ADAPTER below.
 */
class HandControl(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.HandControlInstruction#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val control: HandControlInstruction = HandControlInstruction.HAND_CONTROL_UNSUPPORTED,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<HandControl, HandControl.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the value and the unknown bytes over, so build on the result returns an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.control = control
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * A message holding an unrecognized enum number in its unknown bytes differs from one without
   * those bytes, even when control is the same.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HandControl) return false
    if (unknownFields != other.unknownFields) return false
    return control == other.control
  }

  /**
   * Cached in the inherited hashCode field, where 0 means not yet computed, so a true hash of 0 is
   * recalculated on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + control.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown bytes, including any unrecognized enum number kept there, do not appear in the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "control=${control}"
    return result.joinToString(prefix = "HandControl{", separator = ", ", postfix = "}")
  }

  fun copy(control: HandControlInstruction = this.control, unknownFields: ByteString =
      this.unknownFields): HandControl = HandControl(control, unknownFields)

  /**
   * Starts at HAND_CONTROL_UNSUPPORTED, so an untouched Builder builds the default message.
   */
  class Builder : Message.Builder<HandControl, Builder>() {
    @JvmField
    var control: HandControlInstruction = HandControlInstruction.HAND_CONTROL_UNSUPPORTED

    override fun build(): HandControl = HandControl(
      control = control,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<HandControl> = object : ProtoAdapter<HandControl>(
      FieldEncoding.LENGTH_DELIMITED,
      HandControl::class,
      "type.googleapis.com/insta360.messages.HandControl",
      Syntax.PROTO_3,
      null,
      "notifications/hand_control.proto"
    ) {
      // Enum constants are singletons, so the identity check works as an equality test. Only a
      // non-default instruction adds a tag-1 entry to the size.
      override fun encodedSize(value: HandControl): Int {
        var size = value.unknownFields.size
        if (value.control !== HandControlInstruction.HAND_CONTROL_UNSUPPORTED) size +=
            HandControlInstruction.ADAPTER.encodedSizeWithTag(1, value.control)
        return size
      }

      // Unknown bytes go in first so that, with the reverse writer, they end up after field 1,
      // matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: HandControl) {
        writer.writeBytes(value.unknownFields)
        if (value.control !== HandControlInstruction.HAND_CONTROL_UNSUPPORTED) HandControlInstruction.ADAPTER.encodeWithTag(writer, 1, value.control)
      }

      override fun encode(writer: ProtoWriter, value: HandControl) {
        if (value.control !== HandControlInstruction.HAND_CONTROL_UNSUPPORTED) HandControlInstruction.ADAPTER.encodeWithTag(writer, 1, value.control)
        writer.writeBytes(value.unknownFields)
      }

      // If tag 1 appears more than once, the last decodable value wins. An undecodable occurrence
      // leaves control at whatever it held before.
      override fun decode(reader: ProtoReader): HandControl {
        var control: HandControlInstruction = HandControlInstruction.HAND_CONTROL_UNSUPPORTED
        val token = reader.beginMessage()
        while (true) {
          when(val tag = reader.nextTag()) {
            -1 -> break
            1 -> try {
                control = HandControlInstruction.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognized enum value is kept as an unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // A message whose only tag-1 value was unrecognized comes back with control at the default
        // and the raw number in unknownFields. Both encode methods then write that number back
        // unchanged.
        return HandControl(
          control = control,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the unknown bytes are dropped, so an unrecognized enum number kept there is lost
      // while control is preserved.
      override fun redact(value: HandControl): HandControl = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
