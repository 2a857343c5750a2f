/*
 * Models a proto3 request that carries one FindmyAlarmCmd value, and serializes it with the Wire
 * ADAPTER in the companion object. FINDMY_ALARM_START is both the default and the identity value:
 * it is never written, and it is what a payload without tag 1 decodes to. Numbers the enum does
 * not define are not dropped. decode stores them as unknown varint fields, and encode later writes
 * them back after the known field.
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
 * Because START is the omitted default, sending START and sending nothing produce the same bytes.
 */
class FindmyAlarmCtrlReq(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.FindmyAlarmCmd#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "alarmCmd",
    schemaIndex = 0,
  )
  @JvmField
  val alarm_cmd: FindmyAlarmCmd = FindmyAlarmCmd.FINDMY_ALARM_START,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FindmyAlarmCtrlReq, FindmyAlarmCtrlReq.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the command and the unknown bytes so that build() gives back an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.alarmCmd = alarm_cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FindmyAlarmCtrlReq) return false
    if (unknownFields != other.unknownFields) return false
    // Enum constants are singletons, so this check compares which constant each message holds.
    if (alarm_cmd != other.alarm_cmd) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + alarm_cmd.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """alarm_cmd=$alarm_cmd"""
    return result.joinToString(prefix = "FindmyAlarmCtrlReq{", separator = ", ", postfix = "}")
  }

  /**
   * Creates a new message. Passing unknownFields = ByteString.EMPTY discards any kept unrecognised
   * command numbers, the same way redact does.
   */
  fun copy(
    alarm_cmd: FindmyAlarmCmd = this.alarm_cmd,
    unknownFields: ByteString = this.unknownFields,
  ): FindmyAlarmCtrlReq = FindmyAlarmCtrlReq(alarm_cmd, unknownFields)

  class Builder : Message.Builder<FindmyAlarmCtrlReq, Builder>() {
    @JvmField
    var alarmCmd: FindmyAlarmCmd = FindmyAlarmCmd.FINDMY_ALARM_START

    override fun build(): FindmyAlarmCtrlReq = FindmyAlarmCtrlReq(
      alarm_cmd = alarmCmd,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FindmyAlarmCtrlReq> = object :
        ProtoAdapter<FindmyAlarmCtrlReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      FindmyAlarmCtrlReq::class, 
      "type.googleapis.com/insta360.messages.fc.FindmyAlarmCtrlReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/findmy_alarm_ctrl.proto"
    ) {
      override fun encodedSize(value: FindmyAlarmCtrlReq): Int {
        var size = value.unknownFields.size
        // The enum adapter writes the constant's number as a varint under tag 1. This branch is
        // skipped for START, so START adds nothing to the size.
        if (value.alarm_cmd != FindmyAlarmCmd.FINDMY_ALARM_START) size += FindmyAlarmCmd.ADAPTER.encodedSizeWithTag(1, value.alarm_cmd)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FindmyAlarmCtrlReq) {
        if (value.alarm_cmd != FindmyAlarmCmd.FINDMY_ALARM_START) FindmyAlarmCmd.ADAPTER.encodeWithTag(writer, 1, value.alarm_cmd)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits unknown fields first, then the fields.
      override fun encode(writer: ReverseProtoWriter, value: FindmyAlarmCtrlReq) {
        // The reverse writer prepends, so the unknown bytes written here come out after the
        // command, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.alarm_cmd != FindmyAlarmCmd.FINDMY_ALARM_START) FindmyAlarmCmd.ADAPTER.encodeWithTag(writer, 1, value.alarm_cmd)
      }

      override fun decode(reader: ProtoReader): FindmyAlarmCtrlReq {
        // Starts from START so that a missing or unreadable tag 1 leaves the default in place.
        var alarmCmd: FindmyAlarmCmd = FindmyAlarmCmd.FINDMY_ALARM_START
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 carries a number that FindmyAlarmCmd does not define, alarmCmd keeps its
            // previous value (START or an earlier decoded command), and the raw number goes to
            // unknownFields. When alarmCmd is still START, re-encoding the message emits tag 1
            // only from those unknown bytes.
            1 -> try {
              alarmCmd = FindmyAlarmCmd.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Keep unrecognised enum values as unknown varint fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return FindmyAlarmCtrlReq(
          alarm_cmd = alarmCmd,
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown bytes, including any unrecognised command numbers kept during
      // decode. alarm_cmd itself stays as it is.
      override fun redact(value: FindmyAlarmCtrlReq): FindmyAlarmCtrlReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
