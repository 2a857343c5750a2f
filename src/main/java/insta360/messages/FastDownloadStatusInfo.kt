/*
 * Defines the proto3 message that reports fast-download status: optional download information and
 * a toast type. Its Wire adapter measures, writes, reads and redacts the message. The constructor,
 * Builder and copy all carry the same two fields plus retained unknown bytes. On encode,
 * download_info is omitted when null and toast_type is omitted when it equals
 * FAST_DOWNLOAD_TOAST_NULL. decode restores those defaults for absent tags, and it keeps enum
 * numbers it does not recognise as unknown fields instead of failing.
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
 * A toast_type left at FAST_DOWNLOAD_TOAST_NULL is never written, so on the receiving side it
 * cannot be told apart from a message that omitted the field.
 */
public class FastDownloadStatusInfo(
  @field:WireField(
    adapter = "insta360.messages.FastDownLoadInfo#ADAPTER",
    jsonName = "downloadInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1,
  )
  @JvmField
  public val download_info: FastDownLoadInfo? = null,
  @field:WireField(
    adapter = "insta360.messages.FastDownloadToastType#ADAPTER",
    jsonName = "toastType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2,
  )
  @JvmField
  public val toast_type: FastDownloadToastType = FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownloadStatusInfo, FastDownloadStatusInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * The new builder also receives the retained unknown bytes, so calling build() without changes
   * yields an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.download_info = this.download_info
    builder.toast_type = this.toast_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Retained unknown bytes must match as well, so messages that agree on both fields can still be
   * unequal after decoding different inputs.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FastDownloadStatusInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (download_info != other.download_info) return false
    if (toast_type != other.toast_type) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, where 0 means not yet computed. With
   * unknown-field hash u, null download_info and toast hash t, the result is (u*37 + 0)*37 + t. A
   * computed value of 0 is never cached, so it is recomputed on each call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (download_info?.hashCode() ?: 0)
      result = result * 37 + toast_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * download_info is printed only when present, while toast_type is always printed, including at
   * its default.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (download_info != null) result += """download_info=$download_info"""
    result += """toast_type=$toast_type"""
    return result.joinToString(prefix = "FastDownloadStatusInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    download_info: FastDownLoadInfo? = this.download_info,
    toast_type: FastDownloadToastType = this.toast_type,
    unknownFields: ByteString = this.unknownFields,
  ): FastDownloadStatusInfo = FastDownloadStatusInfo(download_info, toast_type, unknownFields)

  /**
   * The builder's fields are mutable, and build() copies their current values into a new immutable
   * message together with the collected unknown bytes.
   */
  public class Builder : Message.Builder<FastDownloadStatusInfo, Builder>() {
    @JvmField
    public var download_info: FastDownLoadInfo? = null

    @JvmField
    public var toast_type: FastDownloadToastType = FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL

    @Suppress("DEPRECATION")
    public override fun build(): FastDownloadStatusInfo = FastDownloadStatusInfo(
      download_info = download_info,
      toast_type = toast_type,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The type URL and proto path given here identify this message to Wire, for example when it is
     * resolved from an Any.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadStatusInfo> = object :
        ProtoAdapter<FastDownloadStatusInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FastDownloadStatusInfo::class, 
      "type.googleapis.com/insta360.messages.FastDownloadStatusInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/fast_download_ctrl.proto"
    ) {
      // This total must equal what either encode overload writes. A null download_info and a
      // default toast_type add 0 bytes. A toast_type whose number is below 128 adds 2 bytes: one
      // for the tag-2 key and one for the varint.
      public override fun encodedSize(value: FastDownloadStatusInfo): Int {
        var size = value.unknownFields.size
        if (value.download_info != null) size +=
            FastDownLoadInfo.ADAPTER.encodedSizeWithTag(1, value.download_info)
        if (value.toast_type != FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL) size +=
            FastDownloadToastType.ADAPTER.encodedSizeWithTag(2, value.toast_type)
        return size
      }

      // The reverse writer receives the fields last to first.
      public override fun encode(writer: ReverseProtoWriter, value: FastDownloadStatusInfo) {
        // Writing unknown bytes first puts them at the end of the final output, the same position
        // the forward encoder gives them.
        writer.writeBytes(value.unknownFields)
        if (value.toast_type != FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL)
            FastDownloadToastType.ADAPTER.encodeWithTag(writer, 2, value.toast_type)
        if (value.download_info != null)
            FastDownLoadInfo.ADAPTER.encodeWithTag(writer, 1, value.download_info)
      }

      // Tag 1 is written before tag 2, each behind the same default check used in encodedSize, and
      // the unknown bytes are appended at the end.
      public override fun encode(writer: ProtoWriter, value: FastDownloadStatusInfo) {
        if (value.download_info != null)
            FastDownLoadInfo.ADAPTER.encodeWithTag(writer, 1, value.download_info)
        if (value.toast_type != FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL)
            FastDownloadToastType.ADAPTER.encodeWithTag(writer, 2, value.toast_type)
        writer.writeBytes(value.unknownFields)
      }

      // Both locals start at their proto3 defaults, so an absent tag leaves that default in place,
      // and -1 from nextTag ends the loop.
      public override fun decode(reader: ProtoReader): FastDownloadStatusInfo {
        var download_info: FastDownLoadInfo? = null
        var toast_type: FastDownloadToastType = FastDownloadToastType.FAST_DOWNLOAD_TOAST_NULL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // A repeated tag 1 replaces the previously decoded value rather than combining with
            // it.
            1 -> download_info = FastDownLoadInfo.ADAPTER.decode(reader)
            2 -> try {
              toast_type = FastDownloadToastType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Unknown fields collected between beginMessage and this point are attached to the result,
        // so they survive re-encoding.
        return FastDownloadStatusInfo(
          download_info = download_info,
          toast_type = toast_type,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only download_info is redacted, through its own adapter. toast_type is kept and retained
      // unknown bytes are cleared.
      public override fun redact(value: FastDownloadStatusInfo): FastDownloadStatusInfo = 
          value.copy(
        download_info = value.download_info?.let(FastDownLoadInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
