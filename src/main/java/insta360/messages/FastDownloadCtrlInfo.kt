/*
 * Defines the proto3 message that carries a fast-download control command and an optional file
 * request, together with the Wire adapter that converts it to and from bytes. The value type, its
 * Builder and copy all carry the same two fields plus any retained unknown bytes. On encode, cmd
 * is written only when it differs from FAST_DOWNLOAD_CMD_NULL, and fastdown_files only when it is
 * non-null. decode applies those same defaults to absent fields, so an all-default message
 * round-trips through zero bytes.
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

/**
 * The value is immutable, and a field left at its default is treated the same as one that was
 * never sent, so a receiver cannot tell the two apart.
 */
public class FastDownloadCtrlInfo(
  @field:WireField(
    adapter = "insta360.messages.FastDownloadCtrlCmd_e#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1,
  )
  @JvmField
  public val cmd: FastDownloadCtrlCmd_e = FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL,
  @field:WireField(
    adapter = "insta360.messages.PBFastDownFilesReq#ADAPTER",
    jsonName = "fastdownFiles",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2,
  )
  @JvmField
  public val fastdown_files: PBFastDownFilesReq? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownloadCtrlInfo, FastDownloadCtrlInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Unknown fields are copied into the builder as well, so calling build() on the result gives a
   * message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd = this.cmd
    builder.fastdown_files = this.fastdown_files
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Retained unknown bytes take part in equality, so two messages with the same cmd and
   * fastdown_files are unequal if they were decoded from inputs carrying different extra fields.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FastDownloadCtrlInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    if (fastdown_files != other.fastdown_files) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed. For
   * unknown-field hash u, command hash c and null files, the result is (u*37 + c)*37 + 0. A result
   * that happens to be 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd.hashCode()
      result = result * 37 + (fastdown_files?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * cmd is always printed, even at its default, while fastdown_files appears only when non-null.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cmd=$cmd"""
    if (fastdown_files != null) result += """fastdown_files=$fastdown_files"""
    return result.joinToString(prefix = "FastDownloadCtrlInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    cmd: FastDownloadCtrlCmd_e = this.cmd,
    fastdown_files: PBFastDownFilesReq? = this.fastdown_files,
    unknownFields: ByteString = this.unknownFields,
  ): FastDownloadCtrlInfo = FastDownloadCtrlInfo(cmd, fastdown_files, unknownFields)

  /**
   * The builder is mutable and not shared with any built message, because build() reads its fields
   * into a new immutable instance.
   */
  public class Builder : Message.Builder<FastDownloadCtrlInfo, Builder>() {
    @JvmField
    public var cmd: FastDownloadCtrlCmd_e = FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL

    @JvmField
    public var fastdown_files: PBFastDownFilesReq? = null

    @Suppress("DEPRECATION")
    public override fun build(): FastDownloadCtrlInfo = FastDownloadCtrlInfo(
      cmd = cmd,
      fastdown_files = fastdown_files,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The type URL and the proto path given here identify this message to Wire, for example when
     * it is packed into an Any.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadCtrlInfo> = object :
        ProtoAdapter<FastDownloadCtrlInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FastDownloadCtrlInfo::class, 
      "type.googleapis.com/insta360.messages.FastDownloadCtrlInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/fast_download_ctrl.proto"
    ) {
      // This must count exactly the bytes that both encode overloads write. A default cmd and a
      // null fastdown_files add nothing, so an empty message with no unknown bytes has size 0. An
      // enum value below 128 at tag 1 adds 2 bytes: one for the key and one for the varint.
      public override fun encodedSize(value: FastDownloadCtrlInfo): Int {
        var size = value.unknownFields.size
        if (value.cmd != FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL) size +=
            FastDownloadCtrlCmd_e.ADAPTER.encodedSizeWithTag(1, value.cmd)
        if (value.fastdown_files != null) size +=
            PBFastDownFilesReq.ADAPTER.encodedSizeWithTag(2, value.fastdown_files)
        return size
      }

      // The reverse writer receives the fields last to first.
      public override fun encode(writer: ReverseProtoWriter, value: FastDownloadCtrlInfo) {
        // Unknown bytes are written first here so that they land after the known fields, which
        // matches the output of the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.fastdown_files != null)
            PBFastDownFilesReq.ADAPTER.encodeWithTag(writer, 2, value.fastdown_files)
        if (value.cmd != FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL)
            FastDownloadCtrlCmd_e.ADAPTER.encodeWithTag(writer, 1, value.cmd)
      }

      // Fields are written in ascending tag order, using the same default checks as encodedSize,
      // and the retained unknown bytes come last.
      public override fun encode(writer: ProtoWriter, value: FastDownloadCtrlInfo) {
        if (value.cmd != FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL)
            FastDownloadCtrlCmd_e.ADAPTER.encodeWithTag(writer, 1, value.cmd)
        if (value.fastdown_files != null)
            PBFastDownFilesReq.ADAPTER.encodeWithTag(writer, 2, value.fastdown_files)
        writer.writeBytes(value.unknownFields)
      }

      // Each field starts at its proto3 default, so a tag that never appears keeps that default,
      // and nextTag returning -1 marks the end of the message.
      public override fun decode(reader: ProtoReader): FastDownloadCtrlInfo {
        var cmd: FastDownloadCtrlCmd_e = FastDownloadCtrlCmd_e.FAST_DOWNLOAD_CMD_NULL
        var fastdown_files: PBFastDownFilesReq? = null
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> try {
              // If tag 1 occurs more than once, the last value read replaces any earlier one.
              cmd = FastDownloadCtrlCmd_e.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> fastdown_files = PBFastDownFilesReq.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The unknown-field bytes gathered since beginMessage become part of the new instance, so
        // re-encoding keeps them.
        return FastDownloadCtrlInfo(
          cmd = cmd,
          fastdown_files = fastdown_files,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // The nested request is redacted through its own adapter and retained unknown bytes are
      // dropped, while cmd is kept as is.
      public override fun redact(value: FastDownloadCtrlInfo): FastDownloadCtrlInfo = 
          value.copy(
        fastdown_files = value.fastdown_files?.let(PBFastDownFilesReq.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
