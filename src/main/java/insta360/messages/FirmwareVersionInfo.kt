/*
 * Holds one device's firmware identity, a FirmwareDeviceId plus software and hardware version
 * strings, as an immutable proto3 message. Instances come from the constructor, copy, or a Builder
 * whose build() snapshots its fields and any pending unknown bytes. The companion ADAPTER sizes,
 * encodes and decodes the message. Fields at their defaults (the UNKNOWN device id or an empty
 * string) are skipped on write and restored as defaults on read. Unrecognised tags travel along in
 * unknownFields, so re-encoding keeps them.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class FirmwareVersionInfo(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.FirmwareDeviceId#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceId"
  )
  @JvmField
  val device_id: FirmwareDeviceId = FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "swVersion"
  )
  @JvmField
  val sw_version: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "hwVersion"
  )
  @JvmField
  val hw_version: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FirmwareVersionInfo, FirmwareVersionInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the fields and the retained unknown bytes, so build() on an untouched builder yields a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.device_id = device_id
    builder.sw_version = sw_version
    builder.hw_version = hw_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so two messages with the same three fields but different
   * retained unrecognised data compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FirmwareVersionInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (device_id != other.device_id) return false
    if (sw_version != other.sw_version) return false
    if (hw_version != other.hw_version) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 means not yet computed, so a result that
   * is itself 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + device_id.hashCode()
      result = result * 37 + sw_version.hashCode()
      result = result * 37 + hw_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * All three fields are printed even at their defaults, and strings pass through sanitize first.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """device_id=$device_id"""
    result += """sw_version=${sanitize(sw_version)}"""
    result += """hw_version=${sanitize(hw_version)}"""
    return result.joinToString(prefix = "FirmwareVersionInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    device_id: FirmwareDeviceId = this.device_id,
    sw_version: String = this.sw_version,
    hw_version: String = this.hw_version,
    unknownFields: ByteString = this.unknownFields
  ): FirmwareVersionInfo = FirmwareVersionInfo(device_id, sw_version, hw_version, unknownFields)

  class Builder : Message.Builder<FirmwareVersionInfo, Builder>() {
    @JvmField
    var device_id: FirmwareDeviceId = FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN

    @JvmField
    var sw_version: String = ""

    @JvmField
    var hw_version: String = ""

    override fun build(): FirmwareVersionInfo = FirmwareVersionInfo(
      device_id = device_id,
      sw_version = sw_version,
      hw_version = hw_version,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FirmwareVersionInfo> = object : ProtoAdapter<FirmwareVersionInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      FirmwareVersionInfo::class,
      "type.googleapis.com/insta360.messages.FirmwareVersionInfo",
      PROTO_3,
      null,
      "commands/get_firmware_versions.proto"
    ) {
      // Each field adds its key and, for strings, a length prefix, but only when it differs from
      // its default. For example, sw_version "1.2" adds 5 bytes (1 key byte for tag 2, 1 length
      // byte and 3 data bytes), while an empty hw_version adds 0. This size must match what encode
      // writes.
      override fun encodedSize(`value`: FirmwareVersionInfo): Int {
        var size = value.unknownFields.size
        if (value.device_id != FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN) size +=
            FirmwareDeviceId.ADAPTER.encodedSizeWithTag(1, value.device_id)
        if (value.sw_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.sw_version)
        if (value.hw_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.hw_version)
        return size
      }

      // Fields are written in tag order and unknown bytes last, using the same default checks as
      // encodedSize.
      override fun encode(writer: ProtoWriter, `value`: FirmwareVersionInfo) {
        if (value.device_id != FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN) FirmwareDeviceId.ADAPTER.encodeWithTag(writer, 1, value.device_id)
        if (value.sw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.sw_version)
        if (value.hw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.hw_version)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits everything in the opposite order of the forward writer.
      override fun encode(writer: ReverseProtoWriter, `value`: FirmwareVersionInfo) {
        // Writing the unknown bytes first and then tags 3 down to 1 makes the back-to-front writer
        // produce the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.hw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.hw_version)
        if (value.sw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.sw_version)
        if (value.device_id != FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN) FirmwareDeviceId.ADAPTER.encodeWithTag(writer, 1, value.device_id)
      }

      // The locals start at the defaults, so an absent field decodes to its default, and a tag
      // seen twice keeps the last value read.
      override fun decode(reader: ProtoReader): FirmwareVersionInfo {
        var device_id: FirmwareDeviceId = FirmwareDeviceId.FIRMWARE_DEVICE_ID_UNKNOWN
        var sw_version: String = ""
        var hw_version: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // On an unrecognised number, device_id keeps what it held before: the default, or an
            // earlier tag-1 value.
            1 -> try {
              device_id = FirmwareDeviceId.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> sw_version = ProtoAdapter.STRING.decode(reader)
            3 -> hw_version = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FirmwareVersionInfo(
          device_id = device_id,
          sw_version = sw_version,
          hw_version = hw_version,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped, and the device id and both version strings pass
      // through unchanged.
      override fun redact(`value`: FirmwareVersionInfo): FirmwareVersionInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
