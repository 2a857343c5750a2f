/*
 * Wraps a single MissionType value as a protobuf request and converts it to and from bytes through
 * the companion ADAPTER. MissionType.NONE is the default. A request for NONE with no unknown bytes
 * therefore encodes to an empty payload, and an empty payload decodes back to NONE.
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

class SwitchMissionReq(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.MissionType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "missionType",
    schemaIndex = 0
  )
  @JvmField
  val mission_type: MissionType = MissionType.NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchMissionReq, SwitchMissionReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.missionType = mission_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SwitchMissionReq) return false
    if (unknownFields != other.unknownFields) return false
    if (mission_type != other.mission_type) return false
    return true
  }

  /**
   * Seeds the hash with the unknown bytes. Two requests with the same mission_type but different
   * retained unknown fields therefore hash differently and are not equal.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mission_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "mission_type=$mission_type"
    return result.joinToString(prefix = "SwitchMissionReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    mission_type: MissionType = this.mission_type,
    unknownFields: ByteString = this.unknownFields
  ): SwitchMissionReq = SwitchMissionReq(mission_type, unknownFields)

  class Builder : Message.Builder<SwitchMissionReq, Builder>() {
    @JvmField
    var missionType: MissionType = MissionType.NONE

    override fun build(): SwitchMissionReq = SwitchMissionReq(
        mission_type = missionType,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchMissionReq> = object : ProtoAdapter<SwitchMissionReq>(
      FieldEncoding.LENGTH_DELIMITED,
      SwitchMissionReq::class,
      "type.googleapis.com/insta360.messages.fc.SwitchMissionReq",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: SwitchMissionReq): Int {
        var size = value.unknownFields.size
        // Only a type other than NONE is sized: 1 tag byte plus the varint length of the enum
        // number.
        if (value.mission_type != MissionType.NONE) size +=
            MissionType.ADAPTER.encodedSizeWithTag(1, value.mission_type)
        return size
      }

      // Unknown bytes go in first because this writer prepends, which puts them after tag 1 in the
      // output, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SwitchMissionReq) {
        writer.writeBytes(value.unknownFields)
        if (value.mission_type != MissionType.NONE) MissionType.ADAPTER.encodeWithTag(writer, 1,
            value.mission_type)
      }

      override fun encode(writer: ProtoWriter, value: SwitchMissionReq) {
        if (value.mission_type != MissionType.NONE) MissionType.ADAPTER.encodeWithTag(writer, 1,
            value.mission_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SwitchMissionReq {
        // Starts at NONE, so a missing tag 1, or one whose number is unknown, leaves the request
        // at NONE.
        var missionType: MissionType = MissionType.NONE
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // An unrecognised number is stored as a varint unknown field under tag 1, so
            // forwarding the decoded request still carries it.
            1 -> try {
              missionType = MissionType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised enum value is kept as an unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchMissionReq(
            mission_type = missionType,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction drops the unknown bytes, including any unrecognised mission number saved by
      // decode, and keeps mission_type.
      override fun redact(value: SwitchMissionReq): SwitchMissionReq = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
