/*
 * Models a proto3 notification with two enum fields, a Street_Photo_Type under tag 1 and a
 * SensorDevice under tag 2, plus raw bytes for fields this schema does not recognise. Each field
 * has a default, NO_ADORN and SENSOR_DEVICE_UNKNOWN, which encode leaves out and decode falls back
 * to. As a result, a field equal to its default and an absent field read the same. ADAPTER applies
 * that default test to each field on its own in sizing, encoding and decoding. Decode moves enum
 * numbers it cannot map into the unknown fields so they survive re-encoding. copy and the Builder
 * give changed instances of the read-only message.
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

class NotificationStreetPhotoStatus(
    street_photo_status: insta360.messages.Street_Photo_Type = Street_Photo_Type.NO_ADORN,
    device: insta360.messages.SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
    ) : Message<NotificationStreetPhotoStatus, NotificationStreetPhotoStatus.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
      adapter = "insta360.messages.Street_Photo_Type#ADAPTER",
      jsonName = "streetPhotoStatus",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
    )
    /**
     * The jsonName streetPhotoStatus applies only to JSON; the binary form identifies this field
     * by tag 1.
     */
    @JvmField
    val street_photo_status: insta360.messages.Street_Photo_Type = street_photo_status

    @field:WireField(
      adapter = "insta360.messages.SensorDevice#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
    )
    @JvmField
    val device: insta360.messages.SensorDevice = device

    override fun newBuilder(): Builder {
      val builder = Builder()
      builder.street_photo_status = street_photo_status
      builder.device = device
      builder.addUnknownFields(unknownFields)
      return builder
    }

    fun copy(
      street_photo_status: insta360.messages.Street_Photo_Type = this.street_photo_status,
      device: insta360.messages.SensorDevice = this.device,
      unknownFields: ByteString = this.unknownFields
    ): NotificationStreetPhotoStatus = NotificationStreetPhotoStatus(street_photo_status, device, unknownFields)

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is NotificationStreetPhotoStatus) return false
      if (unknownFields != other.unknownFields) return false
      // Unknown bytes are compared first, then each field in declaration order; any mismatch makes
      // the messages unequal.
      if (street_photo_status != other.street_photo_status) return false
      if (device != other.device) return false
      return true
    }

    override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        // For example, an unknown-bytes hash of 2, a status hash of 5 and a device hash of 7 give
        // (2*37+5)*37+7 = 79*37+7 = 2930. The result is cached in the base slot.
        result = result * 37 + street_photo_status.hashCode()
        result = result * 37 + device.hashCode()
        hashCode = result
      }
      return result
    }

    override fun toString(): String {
      val result = mutableListOf<String>()
      // Both fields are printed even when they hold their defaults.
      result += """street_photo_status=$street_photo_status"""
      result += """device=$device"""
      return result.joinToString(prefix = "NotificationStreetPhotoStatus{", separator = ", ",
          postfix = "}")
    }

    companion object {
      private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER : ProtoAdapter<NotificationStreetPhotoStatus> = object :
            ProtoAdapter<NotificationStreetPhotoStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationStreetPhotoStatus::class, 
            "type.googleapis.com/insta360.messages.NotificationStreetPhotoStatus", 
            Syntax.PROTO_3, 
            null, 
            "notifications/street_photo_status.proto"
        ) {
            // The parentheses around the first if are needed. Without them, the trailing "+ if"
            // would join the first else branch, and the device size would be dropped whenever
            // street_photo_status is not NO_ADORN. Each field adds its tagged size only when it
            // differs from its default.
            override fun encodedSize(value: NotificationStreetPhotoStatus) = value.unknownFields.size +
                (if (value.street_photo_status != Street_Photo_Type.NO_ADORN) insta360.messages.Street_Photo_Type.ADAPTER.encodedSizeWithTag(1, value.street_photo_status) else 0) +
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) insta360.messages.SensorDevice.ADAPTER.encodedSizeWithTag(2, value.device) else 0

            // The reverse writer emits fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: NotificationStreetPhotoStatus) { 
                writer.writeBytes(value.unknownFields) 
                // Writing unknown bytes, then tag 2, then tag 1 leaves the finished output in the
                // order tag 1, tag 2, unknown bytes, the same as the forward encode.
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) insta360.messages.SensorDevice.ADAPTER.encodeWithTag(writer, 2, value.device) 
                if (value.street_photo_status != Street_Photo_Type.NO_ADORN) insta360.messages.Street_Photo_Type.ADAPTER.encodeWithTag(writer, 1, value.street_photo_status) 
            }

            override fun encode(writer: ProtoWriter, value: NotificationStreetPhotoStatus) { 
                // Fields are written in ascending tag order, with the unknown bytes last.
                if (value.street_photo_status != Street_Photo_Type.NO_ADORN) insta360.messages.Street_Photo_Type.ADAPTER.encodeWithTag(writer, 1, value.street_photo_status)
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) insta360.messages.SensorDevice.ADAPTER.encodeWithTag(writer, 2, value.device)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotificationStreetPhotoStatus { 
                  // The defaults are preset so that absent tags decode to NO_ADORN and
                  // SENSOR_DEVICE_UNKNOWN.
                  var street_photo_status = Street_Photo_Type.NO_ADORN
                  var device = SensorDevice.SENSOR_DEVICE_UNKNOWN
                  val token = reader.beginMessage()

                  loop@ while (true) {
                      when (val tag = reader.nextTag()) {
                          1 -> street_photo_status = try {
                              insta360.messages.Street_Photo_Type.ADAPTER.decode(reader)
                          } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                              // An unmapped status number is stored as an unknown varint under tag
                              // 1. The loop then continues without assigning, so
                              // street_photo_status keeps its earlier value.
                              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                              continue@loop
                          }
                          2 -> device = try {
                              insta360.messages.SensorDevice.ADAPTER.decode(reader)
                          } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                              // device is handled the same way under tag 2. For example, a device
                              // number with no SensorDevice constant leaves device at
                              // SENSOR_DEVICE_UNKNOWN, but the number is written back from
                              // unknownFields on encode.
                              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                              continue@loop
                          }
                          -1 -> break@loop
                          else -> reader.readUnknownField(tag)
                      }
                  }

                  // Collects the bytes gathered by readUnknownField and addUnknownField since
                  // beginMessage.
                  val unknownFields = reader.endMessageAndGetUnknownFields(token)

                  return NotificationStreetPhotoStatus (
                      street_photo_status = street_photo_status,
                      device = device,
                      unknownFields = unknownFields
                  )
            }

            // Both enum values are kept; only the unknown bytes are cleared.
            override fun redact(value: NotificationStreetPhotoStatus): NotificationStreetPhotoStatus = value.copy (
                unknownFields = ByteString.EMPTY
             )
        }
    }

    class Builder : Message.Builder<NotificationStreetPhotoStatus, Builder>() {
      @JvmField
      var street_photo_status: insta360.messages.Street_Photo_Type = Street_Photo_Type.NO_ADORN
      @JvmField
      var device: insta360.messages.SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

      override fun build(): NotificationStreetPhotoStatus {

        // The builder's fields start at the same defaults as the constructor, so build on a fresh
        // builder equals a decoded empty message.
        return NotificationStreetPhotoStatus(street_photo_status, device, buildUnknownFields())
      }
    }
}
