/*
 * Holds a protobuf response with a signed 32-bit status and an unsigned 64-bit configuration
 * version, plus the Wire adapter that encodes and decodes it. Both fields follow proto3 defaults:
 * zero is never written and a missing tag decodes to zero. A response with both fields at zero and
 * no unknown fields therefore encodes to no bytes at all. Instances are immutable, and copy or
 * newBuilder then build produce new ones.
 */
package insta360.messages.fc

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
 * config_version is unsigned on the wire but stored in a signed Long, so 2^64 - 1 appears as -1L.
 */
class SetGimbalPitchConfigResp(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0, tag = 1)
  @JvmField
  val status: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "configVersion",
      label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  val config_version: Long = 0L,
  unknown: ByteString = ByteString.EMPTY
) : Message<SetGimbalPitchConfigResp, SetGimbalPitchConfigResp.Builder>(ADAPTER, unknown) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.configVersion = config_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetGimbalPitchConfigResp) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (config_version != other.config_version) return false
    return true
  }


  /**
   * Combines unknown fields, status and version with a factor of 37 and caches the result. A
   * computed value of 0 is not cached and is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + config_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Both fields are always listed, even when they hold 0 and were never written.
   */
  override fun toString(): String {
    val array = ArrayList<String>()
    array.add("status=$status")
    array.add("config_version=$config_version")
    return array.joinToString(", ", prefix = "SetGimbalPitchConfigResp{", postfix = "}")
  }

  fun copy(
    status: Int = this.status,
    config_version: Long = this.config_version,
    unknown: ByteString = this.unknownFields
  ): SetGimbalPitchConfigResp = SetGimbalPitchConfigResp(status, config_version, unknown)

  
  /**
   * Both builder fields start at zero, so an untouched builder builds the same value as the decode
   * of an empty message.
   */
  class Builder : Message.Builder<SetGimbalPitchConfigResp, Builder>() {
    @JvmField var status: Int = 0

    @JvmField var configVersion: Long = 0L

    override fun build(): SetGimbalPitchConfigResp {
      return SetGimbalPitchConfigResp(status, configVersion, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetGimbalPitchConfigResp> =
        object : ProtoAdapter<SetGimbalPitchConfigResp>(
      FieldEncoding.LENGTH_DELIMITED,
      SetGimbalPitchConfigResp::class,
      "type.googleapis.com/insta360.messages.fc.SetGimbalPitchConfigResp",
      Syntax.PROTO_3,
      null,
      "commands/gimbal_pitch_config.proto"
    ) {
      // Fields go in reverse order (unknown bytes, tag 2, tag 1) because the reverse writer
      // prepends. The result matches the forward encode byte for byte.
      override fun encode(writer: ReverseProtoWriter, value: SetGimbalPitchConfigResp) {
        writer.writeBytes(value.unknownFields)
        if (value.config_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.config_version)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      override fun encode(writer: ProtoWriter, value: SetGimbalPitchConfigResp) {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        if (value.config_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.config_version)
        writer.writeBytes(value.unknownFields)
      }

      // Must match encode exactly. Example: status 5 costs key 0x08 plus one byte, so 2. Status -1
      // is sign-extended to a 10-byte varint and costs 11. Version 0 adds nothing.
      override fun encodedSize(value: SetGimbalPitchConfigResp): Int {
        var size = value.unknownFields.size
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        if (value.config_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
            value.config_version)
        return size
      }

      // Only the unknown fields are dropped; status and version are kept.
      override fun redact(value: SetGimbalPitchConfigResp): SetGimbalPitchConfigResp = value.copy(
        unknown = ByteString.EMPTY
      )

      // Both locals start at zero, so an absent tag leaves its default. If a tag repeats, the last
      // value read wins.
      override fun decode(reader: ProtoReader): SetGimbalPitchConfigResp {
        var status: Int = 0
        var configVersion: Long = 0L
        val token = reader.beginMessage()
        OUTER@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@OUTER
            1 -> status = ProtoAdapter.INT32.decode(reader)
            2 -> configVersion = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The token must be the one returned by beginMessage. The call returns the bytes of all
        // unrecognised tags gathered since then.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return SetGimbalPitchConfigResp(status, configVersion, unknownFields)
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
