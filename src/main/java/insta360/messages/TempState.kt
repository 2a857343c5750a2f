/*
 * Holds a temperature reading as a proto3 message with a state enum, an integer value and a tag
 * enum, and converts it to and from the protobuf wire format through the Wire library. Instances
 * are immutable: changes go through copy, or through newBuilder, whose mutable Builder is turned
 * back into a message by build. ADAPTER does all sizing, encoding, decoding and redaction. Each of
 * these paths skips a field whose value equals its default, so a default-valued field never
 * appears on the wire. Bytes under tags the decoder does not recognise are kept in unknownFields
 * and written back out on encoding.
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
 * TEMP_LOW, 0 and TEMP_SENSOR are the proto3 identity values. ADAPTER omits a field equal to them,
 * and decode falls back to them when the field is absent, so an absent field and a default-valued
 * one decode alike.
 */
class TempState(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "insta360.messages.TemperatureState#ADAPTER",
    jsonName = "tempState"
  )
  @JvmField
  val temp_state: TemperatureState = TemperatureState.TEMP_LOW,
  @field:WireField(
    tag = 2,
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "tempValue"
  )
  @JvmField
  val temp_value: Int = 0,
  @field:WireField(
    tag = 3,
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "insta360.messages.TemperatureTag#ADAPTER",
    jsonName = "tempTag"
  )
  @JvmField
  val temp_tag: TemperatureTag = TemperatureTag.TEMP_SENSOR,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TempState, TempState.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the unknown bytes, so newBuilder().build() yields a message equal to
   * this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.tempState = temp_state
    builder.tempValue = temp_value
    builder.tempTag = temp_tag
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, so two messages with the same three fields but different
   * unrecognised data are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TempState) return false
    if (unknownFields != other.unknownFields) return false
    if (temp_state != other.temp_state) return false
    if (temp_value != other.temp_value) return false
    if (temp_tag != other.temp_tag) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, where 0 means not yet computed. A
   * combination that itself comes out as 0 is therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + temp_state.hashCode()
      result = result * 37 + temp_value.hashCode()
      result = result * 37 + temp_tag.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """temp_state=$temp_state"""
    result += """temp_value=$temp_value"""
    result += """temp_tag=$temp_tag"""
    return result.joinToString(prefix = "TempState{", separator = ", ", postfix = "}")
  }

  fun copy(
    tempState: TemperatureState = this.temp_state,
    tempValue: Int = this.temp_value,
    tempTag: TemperatureTag = this.temp_tag,
    unknownFields: ByteString = this.unknownFields
  ): TempState = TempState(tempState, tempValue, tempTag, unknownFields)

  class Builder : Message.Builder<TempState, Builder>() {
    @JvmField
    var tempState: TemperatureState = TemperatureState.TEMP_LOW

    @JvmField
    var tempValue: Int = 0

    @JvmField
    var tempTag: TemperatureTag = TemperatureTag.TEMP_SENSOR

    // buildUnknownFields gathers whatever was added through addUnknownFields, including the bytes
    // newBuilder copied in.
    override fun build(): TempState = TempState(
      temp_state = tempState,
      temp_value = tempValue,
      temp_tag = tempTag,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TempState> = object : ProtoAdapter<TempState>(
      FieldEncoding.LENGTH_DELIMITED,
      TempState::class,
      "type.googleapis.com/insta360.messages.TempState",
      Syntax.PROTO_3,
      null,
      "temperature.proto"
    ) {
      // Must match what encode writes byte for byte, because it serves as the length prefix when
      // this message is nested. Example: temp_value = 5 with both enums at their defaults gives 2
      // bytes, one for the key of tag 2 and one for the varint 5. A negative value such as -1
      // takes a 10-byte varint, giving 11.
      override fun encodedSize(`value`: TempState): Int {
        var size = value.unknownFields.size
        if (value.temp_state != TemperatureState.TEMP_LOW) size += TemperatureState.ADAPTER.encodedSizeWithTag(1, value.temp_state)
        if (value.temp_value != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.temp_value)
        if (value.temp_tag != TemperatureTag.TEMP_SENSOR) size += TemperatureTag.ADAPTER.encodedSizeWithTag(3, value.temp_tag)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TempState) {
        if (value.temp_state != TemperatureState.TEMP_LOW) TemperatureState.ADAPTER.encodeWithTag(writer, 1, value.temp_state)
        if (value.temp_value != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.temp_value)
        if (value.temp_tag != TemperatureTag.TEMP_SENSOR) TemperatureTag.ADAPTER.encodeWithTag(writer, 3, value.temp_tag)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first.
      override fun encode(writer: ReverseProtoWriter, `value`: TempState) {
        writer.writeBytes(value.unknownFields)
        if (value.temp_tag != TemperatureTag.TEMP_SENSOR) TemperatureTag.ADAPTER.encodeWithTag(writer, 3, value.temp_tag)
        if (value.temp_value != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.temp_value)
        if (value.temp_state != TemperatureState.TEMP_LOW) TemperatureState.ADAPTER.encodeWithTag(writer, 1, value.temp_state)
      }

      // Locals start at the defaults, so a missing tag leaves its field at the identity value; if
      // a tag appears twice, the later value wins.
      override fun decode(reader: ProtoReader): TempState {
        var tempState: TemperatureState = TemperatureState.TEMP_LOW
        var tempValue: Int = 0
        var tempTag: TemperatureTag = TemperatureTag.TEMP_SENSOR
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // An enum number with no matching constant leaves the field at its default. The raw
            // number is kept as an unknown varint under the same tag, so re-encoding writes it
            // back out.
            1 -> try {
              tempState = TemperatureState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> tempValue = ProtoAdapter.INT32.decode(reader)
            // Same fallback as tag 1.
            3 -> try {
              tempTag = TemperatureTag.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return TempState(
          temp_state = tempState,
          temp_value = tempValue,
          temp_tag = tempTag,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps all three declared fields and clears only unknownFields.
      override fun redact(`value`: TempState): TempState = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
