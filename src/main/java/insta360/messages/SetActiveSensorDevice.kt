/*
 * Carries one enum choice of sensor device as a proto3 message whose only declared field is tag 1.
 * The companion adapter sizes, writes and reads that field. It skips the field on output when it
 * equals SENSOR_DEVICE_UNKNOWN, the proto3 default, so a default message encodes to just its
 * unknown bytes. Builder and newBuilder copy the device and the unknown bytes in both directions.
 * copy makes a changed instance without touching the original.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import insta360.messages.SensorDevice.SENSOR_DEVICE_UNKNOWN
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * OMIT_IDENTITY means the default device is never written. After decoding, an absent tag 1 and an
 * explicit default therefore look the same.
 */
class SetActiveSensorDevice(
  @field:WireField(
      tag = 1,
      adapter = "insta360.messages.SensorDevice#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val device: SensorDevice = SENSOR_DEVICE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetActiveSensorDevice, SetActiveSensorDevice.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.device = device
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetActiveSensorDevice) return false
    if (unknownFields != other.unknownFields) return false
    if (device != other.device) return false
    return true
  }

  /**
   * The hash is cached in the Message base field, where 0 means not yet computed, so a combined
   * value that happens to be 0 is recomputed on every call. It folds in the unknown bytes first
   * and then device, multiplying by 37 at each step.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + device.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """device=$device"""
    return result.joinToString(prefix = "SetActiveSensorDevice{", separator = ", ", postfix = "}")
  }

  fun copy(device: SensorDevice = this.device, unknownFields: ByteString = this.unknownFields):
      SetActiveSensorDevice = SetActiveSensorDevice(device, unknownFields)

  class Builder : Message.Builder<SetActiveSensorDevice, Builder>() {
    @JvmField
    var device: SensorDevice = SENSOR_DEVICE_UNKNOWN

    override fun build(): SetActiveSensorDevice = SetActiveSensorDevice(device, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetActiveSensorDevice> = object :
        ProtoAdapter<SetActiveSensorDevice>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetActiveSensorDevice::class, 
      "type.googleapis.com/insta360.messages.SetActiveSensorDevice", 
      PROTO_3, 
      null, 
      "commands/active_sensor_device.proto"
    ) {
      override fun encodedSize(value: SetActiveSensorDevice): Int {
        var size = value.unknownFields.size
        if (value.device != SENSOR_DEVICE_UNKNOWN) size += SensorDevice.ADAPTER.encodedSizeWithTag(1, value.device)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetActiveSensorDevice) {
        if (value.device != SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 1, value.device)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so fields go in reverse. The unknown
      // bytes are written first here and end up last in the output, matching the ProtoWriter
      // order.
      override fun encode(writer: ReverseProtoWriter, value: SetActiveSensorDevice) {
        writer.writeBytes(value.unknownFields)
        if (value.device != SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 1, value.device)
      }

      override fun decode(reader: ProtoReader): SetActiveSensorDevice {
        var device: SensorDevice = SENSOR_DEVICE_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              device = SensorDevice.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // A number with no SensorDevice constant is kept as a varint unknown field instead
              // of failing the decode. For example, if 99 has no constant, tag 1 with value 99
              // leaves device at its prior value. Re-encoding then writes 99 back from
              // unknownFields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetActiveSensorDevice(
          device = device,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; device is kept as it is.
      override fun redact(value: SetActiveSensorDevice): SetActiveSensorDevice = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
