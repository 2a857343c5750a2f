/*
 * Holds a proto3 message of three enum fields and converts it to and from protobuf wire bytes with
 * the Wire library, through an immutable class, a Builder and an ADAPTER that does all encoding.
 * Each field defaults to its UNKNOWN constant and is left out of the output while it holds that
 * constant. In decoding, a number that the local enum does not define does not make the decode
 * fail. Instead it is kept as an unknown field, so it is written back on re-encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import insta360.messages.PhoneInfo.PhoneType
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class FeatureBluetoothMacBind(
  @field:WireField(tag = 1, adapter = "insta360.messages.BluetoothType#ADAPTER", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "bluetoothType", schemaIndex = 0) @JvmField val bluetooth_type: BluetoothType =
      BluetoothType.BLUETOOTHTYPE_UNKNOWN,
  @field:WireField(tag = 2, adapter = "insta360.messages.FeatureType#ADAPTER", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "featureType", schemaIndex = 1) @JvmField val feature_type: FeatureType =
      FeatureType.FEATURE_TYPE_UNKNOWN,
  @field:WireField(tag = 3, adapter = "insta360.messages.PhoneInfo${'$'}PhoneType#ADAPTER", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "deviceType", schemaIndex = 2) @JvmField val device_type: PhoneType =
      PhoneType.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FeatureBluetoothMacBind, FeatureBluetoothMacBind.Builder>(ADAPTER, unknownFields) {
  fun copy(
    bluetooth_type: BluetoothType = this.bluetooth_type,
    feature_type: FeatureType = this.feature_type,
    device_type: PhoneType = this.device_type,
    unknownFields: ByteString = this.unknownFields
  ): FeatureBluetoothMacBind = FeatureBluetoothMacBind(bluetooth_type, feature_type, device_type,
      unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FeatureBluetoothMacBind) return false
    // Unknown bytes count toward equality, so two decoded messages whose fields all read as
    // UNKNOWN can still be unequal if they carried different undefined enum numbers.
    if (unknownFields != other.unknownFields) return false
    if (bluetooth_type != other.bluetooth_type) return false
    if (feature_type != other.feature_type) return false
    if (device_type != other.device_type) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited field, with 0 meaning not computed, and unknownFields
    // is folded first, then the three enums in declaration order.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + bluetooth_type.hashCode()
      result = result * 37 + feature_type.hashCode()
      result = result * 37 + device_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.bluetoothType = bluetooth_type
    builder.featureType = feature_type
    builder.deviceType = device_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "bluetooth_type=$bluetooth_type"
    result += "feature_type=$feature_type"
    result += "device_type=$device_type"
    return result.joinToString(prefix = "FeatureBluetoothMacBind{", separator = ", ", postfix = "}")
  }

  /**
   * The Builder fields start at the same UNKNOWN constants as the constructor, so build() on a
   * fresh Builder gives a message that encodes to zero bytes.
   */
  class Builder : Message.Builder<FeatureBluetoothMacBind, Builder>() {
    @JvmField
    var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN

    @JvmField
    var featureType: FeatureType = FeatureType.FEATURE_TYPE_UNKNOWN

    @JvmField
    var deviceType: PhoneType = PhoneType.UNKNOWN

    override fun build(): FeatureBluetoothMacBind = FeatureBluetoothMacBind(bluetoothType, featureType,
        deviceType, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FeatureBluetoothMacBind> = object :
        ProtoAdapter<FeatureBluetoothMacBind>(
      FieldEncoding.LENGTH_DELIMITED, 
      FeatureBluetoothMacBind::class, 
      "type.googleapis.com/insta360.messages.FeatureBluetoothMacBind", 
      Syntax.PROTO_3, 
      null,
      "bluetooth_operate.proto"
    ) {
      // Each non-default enum adds one tag byte plus the varint of its number, so a message with
      // all three fields at UNKNOWN and no unknown bytes has size 0.
      override fun encodedSize(bind: FeatureBluetoothMacBind): Int {
        var size = bind.unknownFields.size
        if (bind.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) size +=
            BluetoothType.ADAPTER.encodedSizeWithTag(1, bind.bluetooth_type)
        if (bind.feature_type != FeatureType.FEATURE_TYPE_UNKNOWN) size +=
            FeatureType.ADAPTER.encodedSizeWithTag(2, bind.feature_type)
        if (bind.device_type != PhoneType.UNKNOWN) size += PhoneType.ADAPTER.encodedSizeWithTag(3,
            bind.device_type)
        return size
      }

      override fun encode(writer: ProtoWriter, bind: FeatureBluetoothMacBind) {
        if (bind.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) BluetoothType.ADAPTER.encodeWithTag(writer,
            1, bind.bluetooth_type)
        if (bind.feature_type != FeatureType.FEATURE_TYPE_UNKNOWN) FeatureType.ADAPTER.encodeWithTag(writer, 2,
            bind.feature_type)
        if (bind.device_type != PhoneType.UNKNOWN) PhoneType.ADAPTER.encodeWithTag(writer, 3,
            bind.device_type)
        // Unknown bytes are written after the known fields, including enum numbers captured during
        // decode.
        writer.writeBytes(bind.unknownFields)
      }

      // The reverse writer fills from the end, so it writes the unknown bytes first and then tags
      // 3 down to 1, which gives the same layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, bind: FeatureBluetoothMacBind) {
        writer.writeBytes(bind.unknownFields)
        if (bind.device_type != PhoneType.UNKNOWN) PhoneType.ADAPTER.encodeWithTag(writer, 3,
            bind.device_type)
        if (bind.feature_type != FeatureType.FEATURE_TYPE_UNKNOWN) FeatureType.ADAPTER.encodeWithTag(writer, 2,
            bind.feature_type)
        if (bind.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) BluetoothType.ADAPTER.encodeWithTag(writer,
            1, bind.bluetooth_type)
      }

      override fun decode(reader: ProtoReader): FeatureBluetoothMacBind {
        var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN
        var featureType: FeatureType = FeatureType.FEATURE_TYPE_UNKNOWN
        var deviceType: PhoneType = PhoneType.UNKNOWN
        val unknownFields = reader.beginMessage()
        while (true) {
          // nextTag returns -1 once the message is used up. Tags above 3 are copied into the
          // unknown bytes, and a repeated tag overwrites the earlier value.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // If the wire number is not a BluetoothType constant, decode throws
            // EnumConstantNotFoundException. The field then stays BLUETOOTHTYPE_UNKNOWN and the
            // raw number is stored under tag 1 as a varint unknown field, so encoding the result
            // writes the same number back.
            1 -> try {
              bluetoothType = BluetoothType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Uses the same fallback as tag 1, so an undefined feature number survives a decode
            // and re-encode instead of being dropped.
            2 -> try {
              featureType = FeatureType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> try {
              deviceType = PhoneType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields runs after the loop and closes what beginMessage opened.
        // It returns both the skipped tags and the captured enum numbers.
        return FeatureBluetoothMacBind(
          bluetooth_type = bluetoothType,
          feature_type = featureType,
          device_type = deviceType,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // With no redacted fields, redaction keeps all three enums and drops only the unknown bytes,
      // including any captured enum numbers.
      override fun redact(bind: FeatureBluetoothMacBind): FeatureBluetoothMacBind = bind.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
