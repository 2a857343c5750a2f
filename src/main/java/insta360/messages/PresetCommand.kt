/*
 * Holds a preset request made of an enum command and an optional nested PresetCommandValue, and
 * its ADAPTER converts it to and from the protobuf wire format. Decoding fills local defaults from
 * the tag stream and then builds one immutable instance. Encoding writes command only when it
 * differs from PRESET_CMD_UNKNOW, and it writes the nested value whenever it is non-null, leaving
 * the nested bytes to PresetCommandValue.ADAPTER. Tags this code does not handle stay in
 * unknownFields and are written back on encode.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

public class PresetCommand(
  command: PresetCommandType = PresetCommandType.PRESET_CMD_UNKNOW,
  value: PresetCommandValue? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<PresetCommand, PresetCommand.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.PresetCommandType#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val command: PresetCommandType = command

  /**
   * In Kotlin this field is named value_ while its declared name stays value; null means field 2
   * is absent.
   */
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.PresetCommandValue#ADAPTER",
    schemaIndex = 1,
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val value_: PresetCommandValue? = value

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.command = command
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PresetCommand) return false
    if (unknownFields != other.unknownFields) return false
    if (command != other.command) return false
    if (value_ != other.value_) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is computed once and cached in the base message.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + command.hashCode()
      // A null value_ adds 0 to the hash.
      result = result * 37 + (value_?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """command=$command"""
    // value_ is printed only when present, while command is always printed, even at its default.
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "PresetCommand{", separator = ", ", postfix = "}")
  }

  public fun copy(
    command: PresetCommandType = this.command,
    value: PresetCommandValue? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): PresetCommand = PresetCommand(command, value, unknownFields)

  public class Builder : com.squareup.wire.Message.Builder<PresetCommand, Builder>() {
    @JvmField
    public var command: PresetCommandType = PresetCommandType.PRESET_CMD_UNKNOW

    @JvmField
    public var value: PresetCommandValue? = null

    public override fun build(): PresetCommand = PresetCommand(
      command = this.command,
      value = this.value,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PresetCommand> = object :
        ProtoAdapter<PresetCommand>(
          FieldEncoding.LENGTH_DELIMITED,
          PresetCommand::class,
          "type.googleapis.com/insta360.messages.PresetCommand",
          Syntax.PROTO_3,
          null,
          "preset_param.proto"
        ) {
      // Redaction also runs through the nested value, so its unknown bytes are removed too.
      public override fun redact(`value`: PresetCommand): PresetCommand = value.copy(
        value = value.value_?.let(PresetCommandValue.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )

      public override fun encodedSize(`value`: PresetCommand): Int {
        var size = value.unknownFields.size
        // Example: command at its default adds nothing, while a non-null value_ still counts; an
        // empty PresetCommandValue() costs 2 bytes, one for the key and one for a zero length.
        if (value.command != PresetCommandType.PRESET_CMD_UNKNOW)
            size += PresetCommandType.ADAPTER.encodedSizeWithTag(1, value.command)
        // The nested adapter returns 0 for a null value, so no null check is needed here.
        size += PresetCommandValue.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PresetCommand): Unit {
        // The reverse writer takes the unknown fields first and the fields back to front.
        writer.writeBytes(value.unknownFields)
        PresetCommandValue.ADAPTER.encodeWithTag(writer, 2, value.value_)
        if (value.command != PresetCommandType.PRESET_CMD_UNKNOW)
            PresetCommandType.ADAPTER.encodeWithTag(writer, 1, value.command)
      }

      public override fun encode(writer: ProtoWriter, `value`: PresetCommand): Unit {
        if (value.command != PresetCommandType.PRESET_CMD_UNKNOW)
            PresetCommandType.ADAPTER.encodeWithTag(writer, 1, value.command)
        PresetCommandValue.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PresetCommand {
        // These defaults match what encode leaves out, so a missing tag decodes to the value that
        // would not have been written.
        var command: PresetCommandType = PresetCommandType.PRESET_CMD_UNKNOW
        var value: PresetCommandValue? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 ->
                try {
                  // In that case command keeps its default PRESET_CMD_UNKNOW, and the raw number
                  // goes out again with the unknown bytes, after the known fields.
                  command = PresetCommandType.ADAPTER.decode(reader)
                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                  // An unrecognised enum value is kept as an unknown field.
                  reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                }
            // A repeated tag 2 replaces the earlier nested value rather than merging with it.
            2 -> value = PresetCommandValue.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PresetCommand(
          command = command,
          value = value,
          unknownFields = unknownFields
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
