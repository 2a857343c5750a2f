/*
 * Models a proto3 request carrying a list of option types plus a sensor device and a function
 * mode, all enums, and moves it to and from bytes through the companion ADAPTER. The constructor
 * stores option_types via immutableCopyOf, while Builder holds a plain list until build passes it
 * back through the constructor. device and function_mode are left off the wire when they equal
 * SENSOR_DEVICE_UNKNOWN and FUNCTION_MODE_NORMAL, and decode starts from those same values, so an
 * absent field reads back as its default. Enum numbers that decode cannot map are kept as unknown
 * fields rather than lost.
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

class GetMultiPhotographyOptions(
  option_types: List<MultiPhotographyOptionsType> = emptyList(),
  @field:WireField(
    adapter = "insta360.messages.SensorDevice#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
  @field:WireField(
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    jsonName = "functionMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetMultiPhotographyOptions, GetMultiPhotographyOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Declared in the class body rather than the constructor so the incoming list can go through
   * immutableCopyOf before being stored; the "option_types" name is passed to that call along with
   * the list.
   */
  @field:WireField(
    adapter = "insta360.messages.MultiPhotographyOptionsType#ADAPTER",
    jsonName = "optionTypes",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val option_types: List<MultiPhotographyOptionsType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    builder.device = device
    builder.function_mode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetMultiPhotographyOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (device != other.device) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  /**
   * Cached in the base field once computed; each field is folded in with a multiplier of 37,
   * starting from the unknown fields' hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + device.hashCode()
      result = result * 37 + function_mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out of the text, but device and function_mode always appear, even at
    // their defaults.
    if (option_types.isNotEmpty()) result.add("option_types=$option_types")
    result.add("device=$device")
    result.add("function_mode=$function_mode")
    return result.joinToString(prefix = "GetMultiPhotographyOptions{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<MultiPhotographyOptionsType> = this.option_types,
    device: SensorDevice = this.device,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): GetMultiPhotographyOptions = GetMultiPhotographyOptions(option_types, device, function_mode,
      unknownFields)

  class Builder : Message.Builder<GetMultiPhotographyOptions, Builder>() {
    @JvmField
    var option_types: List<MultiPhotographyOptionsType> = emptyList()

    @JvmField
    var device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

    @JvmField
    var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): GetMultiPhotographyOptions = GetMultiPhotographyOptions(option_types,
        device, function_mode, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetMultiPhotographyOptions> = object :
        ProtoAdapter<GetMultiPhotographyOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetMultiPhotographyOptions::class, 
      "type.googleapis.com/insta360.messages.GetMultiPhotographyOptions", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_multi_photography_options.proto"
    ) {
      override fun encodedSize(value: GetMultiPhotographyOptions): Int {
        var size = value.unknownFields.size
        // Sized with no default check because asRepeated writes each element under its own tag 1,
        // so an empty list adds nothing; with every field at its default and no unknown fields the
        // total is 0.
        size += MultiPhotographyOptionsType.ADAPTER.asRepeated().encodedSizeWithTag(1,
            value.option_types)
        if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) size +=
            SensorDevice.ADAPTER.encodedSizeWithTag(2, value.device)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(3, value.function_mode)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetMultiPhotographyOptions) {
        MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        // These default checks mirror encodedSize; if the two ever differ, the size reported and
        // the bytes written disagree.
        if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN)
            SensorDevice.ADAPTER.encodeWithTag(writer, 2, value.device)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetMultiPhotographyOptions) {
        // Fields go in descending tag order with unknown fields first because the reverse writer
        // fills output from the end, giving the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN)
            SensorDevice.ADAPTER.encodeWithTag(writer, 2, value.device)
        MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetMultiPhotographyOptions {
        val option_types = mutableListOf<MultiPhotographyOptionsType>()
        var device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN
        var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of the message
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // tryDecode adds what it reads into option_types; a number with no matching constant
            // throws, and the catch stores it as a VARINT unknown field under tag 1 so a later
            // encode writes it back out.
            1 -> try {
              MultiPhotographyOptionsType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              // A later tag 2 overwrites an earlier one; an unmapped number leaves device at its
              // default and is kept among the unknown fields instead.
              device = SensorDevice.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> try {
              function_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Must come after the loop: it closes the message opened with token and returns both the
        // skipped fields and those added in the catch blocks.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetMultiPhotographyOptions(
          option_types = option_types,
          device = device,
          function_mode = function_mode,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are cleared; the list and both enum fields are kept.
      override fun redact(value: GetMultiPhotographyOptions): GetMultiPhotographyOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
