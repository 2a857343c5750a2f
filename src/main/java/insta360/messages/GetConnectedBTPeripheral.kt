/*
 * Holds a request naming one BTPeripheralType, with ALL as the default, and maps it to and from
 * protobuf bytes through the companion's ADAPTER. Because the field is proto3 with identity
 * omission, ALL is never written, and input with no field 1 decodes back to ALL. A number that
 * BTPeripheralType does not recognize is kept by decode as an unknown varint field, and encode
 * writes it back out. Builder, copy and newBuilder carry the type and the unknown bytes between
 * the message and its mutable builder.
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

class GetConnectedBTPeripheral(
  @field:WireField(
      adapter = "insta360.messages.BTPeripheralType#ADAPTER",
      jsonName = "peripheralType",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  val peripheral_type: BTPeripheralType = BTPeripheralType.ALL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetConnectedBTPeripheral, GetConnectedBTPeripheral.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // Also copies the unknown bytes, so an unrecognized enum number caught during decode is
    // carried into the builder.
    builder.peripheralType = peripheral_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetConnectedBTPeripheral) return false
    if (unknownFields != other.unknownFields) return false
    if (peripheral_type != other.peripheral_type) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The enum is non-nullable, so its hash is used directly with no null fallback.
      result = result * 37 + peripheral_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Printed even when it is ALL, although encode leaves ALL out of the bytes.
    result += """peripheral_type=$peripheral_type"""
    return result.joinToString(prefix = "GetConnectedBTPeripheral{", separator = ", ", postfix =
        "}")
  }

  fun copy(
    peripheralType: BTPeripheralType = this.peripheral_type,
    unknownFields: ByteString = this.unknownFields
  ): GetConnectedBTPeripheral = GetConnectedBTPeripheral(peripheralType, unknownFields)

  class Builder : Message.Builder<GetConnectedBTPeripheral, Builder>() {
    @JvmField
    var peripheralType: BTPeripheralType = BTPeripheralType.ALL

    // A builder whose type was never set builds with ALL, which matches the constructor default.
    override fun build(): GetConnectedBTPeripheral = GetConnectedBTPeripheral(peripheralType, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetConnectedBTPeripheral> = object :
        ProtoAdapter<GetConnectedBTPeripheral>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetConnectedBTPeripheral::class, 
      "type.googleapis.com/insta360.messages.GetConnectedBTPeripheral", 
      Syntax.PROTO_3, 
      null, 
      "commands/bt_central.proto"
    ) {
      override fun encodedSize(value: GetConnectedBTPeripheral): Int {
        var size = value.unknownFields.size
        // ALL is the identity value and adds nothing; for example, ALL with no unknown bytes has
        // size 0, an empty message.
        if (value.peripheral_type != BTPeripheralType.ALL) size += BTPeripheralType.ADAPTER.encodedSizeWithTag(1, value.peripheral_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetConnectedBTPeripheral) {
        // Uses the same condition as encodedSize; if the two differ, the size written ahead of
        // this message would be wrong.
        if (value.peripheral_type != BTPeripheralType.ALL) BTPeripheralType.ADAPTER.encodeWithTag(writer, 1, value.peripheral_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetConnectedBTPeripheral) {
        // The reverse writer works backwards, so the unknown bytes are written first in order to
        // end up after field 1.
        writer.writeBytes(value.unknownFields)
        if (value.peripheral_type != BTPeripheralType.ALL) BTPeripheralType.ADAPTER.encodeWithTag(writer, 1, value.peripheral_type)
      }

      override fun decode(reader: ProtoReader): GetConnectedBTPeripheral {
        // Remains ALL when field 1 is absent or when its number is not recognized.
        var peripheralType: BTPeripheralType = BTPeripheralType.ALL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // When the number is not a known constant, it is stored as a varint unknown field
            // under tag 1 and peripheral_type keeps its earlier value, so re-encoding writes the
            // same number back.
            1 -> try {
              peripheralType = BTPeripheralType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetConnectedBTPeripheral(
          peripheral_type = peripheralType,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are cleared, so an unrecognized enum number held there is dropped
      // while the known type is kept.
      override fun redact(value: GetConnectedBTPeripheral): GetConnectedBTPeripheral = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
