/*
 * Wraps a single command string as a protobuf message. The companion ADAPTER sizes, encodes and
 * decodes it, while the Builder, newBuilder and copy carry unknown fields along. An empty cmd is
 * the proto3 default, so it is left off the wire, and an empty message decodes back to "".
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class ExecCmd(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val cmd: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExecCmd, ExecCmd.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd = cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExecCmd) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    return true
  }

  /**
   * Caches the result in super.hashCode; a computed value of 0 looks the same as "not cached" and
   * is recomputed each time.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The command text goes through sanitize before printing rather than being inserted raw.
    result += """cmd=${sanitize(cmd)}"""
    return result.joinToString(prefix = "ExecCmd{", separator = ", ", postfix = "}")
  }

  fun copy(cmd: String = this.cmd, unknownFields: ByteString = this.unknownFields): ExecCmd =
      ExecCmd(cmd, unknownFields)

  class Builder : Message.Builder<ExecCmd, Builder>() {
    @JvmField
    var cmd: String = ""

    // buildUnknownFields collects whatever was added through addUnknownFields, which is how
    // newBuilder hands over this message's own unknown fields.
    override fun build(): ExecCmd {
      return ExecCmd(
        cmd = cmd,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExecCmd> = object : ProtoAdapter<ExecCmd>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExecCmd::class, 
      "type.googleapis.com/insta360.messages.ExecCmd", 
      Syntax.PROTO_3, 
      null, 
      "commands/exec_cmd.proto" 
    ) {
      override fun encodedSize(value: ExecCmd): Int {
        var size = value.unknownFields.size
        // For cmd "ls" this adds 4 bytes: the tag byte for field 1 as length-delimited, one length
        // byte and two UTF-8 bytes.
        if (value.cmd != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.cmd)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ExecCmd) {
        if (value.cmd != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.cmd)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: ExecCmd) {
        writer.writeBytes(value.unknownFields)
        if (value.cmd != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.cmd)
      }

      override fun decode(reader: ProtoReader): ExecCmd {
        var cmd: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites the earlier string, so the last one wins; any other tag
            // is stored as an unknown field.
            1 -> cmd = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ExecCmd(
          cmd = cmd,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are cleared; cmd is kept unchanged.
      override fun redact(value: ExecCmd): ExecCmd = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
