/*
 * Defines a proto3 message that holds an optional nested FastDownloadResultSync and a
 * FastDownloadSyncType enum, along with the ProtoAdapter that sizes, encodes, decodes and redacts
 * it. Encoding leaves out any field still at its default (null for syncInfo,
 * FAST_DOWNLOAD_SYNC_STATUS_NULL for toastType). Decoding restores those defaults when a tag is
 * absent, so a default value and a missing field cannot be told apart. Bytes for tags this class
 * does not know are carried in unknownFields, count in equals and hashCode, and are written back
 * on encode. The fields are read-only, so changes go through newBuilder or copy.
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

public class FastDownloadStatusSyncInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.FastDownloadResultSync#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val syncInfo: FastDownloadResultSync? = null,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FastDownloadSyncType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val toastType: FastDownloadSyncType = FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FastDownloadStatusSyncInfo, FastDownloadStatusSyncInfoBuilder>(ADAPTER, unknownFields) {
  /**
   * Seeds a mutable builder with the current values and unknown fields, so calling build() on an
   * untouched builder gives an equal message.
   */
  override fun newBuilder(): FastDownloadStatusSyncInfoBuilder {
    val builder = FastDownloadStatusSyncInfoBuilder()
    builder.syncInfo = syncInfo
    builder.toastType = toastType
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields count toward equality, so two messages with the same known fields differ if
   * only one was decoded from bytes carrying an extra tag.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FastDownloadStatusSyncInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (syncInfo != other.syncInfo) return false
    if (toastType != other.toastType) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, where 0 means not yet computed. A message
   * whose hash really works out to 0 is therefore recomputed on every call. Each step multiplies
   * by 37 before adding the next field's hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (syncInfo?.hashCode() ?: 0)
      result = result * 37 + toastType.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * syncInfo is printed only when set, while toastType is printed even at its default.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (syncInfo != null) result += """syncInfo=$syncInfo"""
    result += """toastType=$toastType"""
    return result.joinToString(prefix = "FastDownloadStatusSyncInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    syncInfo: FastDownloadResultSync? = this.syncInfo,
    toastType: FastDownloadSyncType = this.toastType,
    unknownFields: ByteString = this.unknownFields
  ): FastDownloadStatusSyncInfo = FastDownloadStatusSyncInfo(syncInfo, toastType, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadStatusSyncInfo> = object : ProtoAdapter<FastDownloadStatusSyncInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FastDownloadStatusSyncInfo::class, 
      "type.googleapis.com/insta360.messages.FastDownloadStatusSyncInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/fast_download_ctrl.proto"
    ) {
      // Returns the body size without this message's own key or length prefix. It is the
      // unknown-field bytes plus each non-default field's key and value, and syncInfo's part
      // includes its length prefix. It must agree byte for byte with what both encode methods
      // write.
      override fun encodedSize(value: FastDownloadStatusSyncInfo): Int {
        var size = value.unknownFields.size
        if (value.syncInfo != null) size += FastDownloadResultSync.ADAPTER.encodedSizeWithTag(1, value.syncInfo)
        if (value.toastType != FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL) size += FastDownloadSyncType.ADAPTER.encodedSizeWithTag(2, value.toastType)
        return size
      }

      // The reverse writer fills its buffer back to front, so fields go in descending order with
      // unknown bytes first. They come out as tag 1, tag 2, then unknown bytes, the same order as
      // the forward encode below.
      override fun encode(writer: ReverseProtoWriter, value: FastDownloadStatusSyncInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.toastType != FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL) FastDownloadSyncType.ADAPTER.encodeWithTag(writer, 2, value.toastType)
        if (value.syncInfo != null) FastDownloadResultSync.ADAPTER.encodeWithTag(writer, 1, value.syncInfo)
      }

      override fun encode(writer: ProtoWriter, value: FastDownloadStatusSyncInfo) {
        if (value.syncInfo != null) FastDownloadResultSync.ADAPTER.encodeWithTag(writer, 1, value.syncInfo)
        if (value.toastType != FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL) FastDownloadSyncType.ADAPTER.encodeWithTag(writer, 2, value.toastType)
        writer.writeBytes(value.unknownFields)
      }

      // Reads tags until nextTag returns -1 at the end of this message's bytes, starting from
      // defaults so that absent tags keep them.
      override fun decode(reader: ProtoReader): FastDownloadStatusSyncInfo {
        var syncInfo: FastDownloadResultSync? = null
        var toastType: FastDownloadSyncType = FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // If tag 1 appears more than once, the last decoded message replaces any earlier one
            // rather than merging with it.
            1 -> syncInfo = FastDownloadResultSync.ADAPTER.decode(reader)
            // An enum number with no matching FastDownloadSyncType constant is stored as an
            // unknown varint under tag 2, so it survives re-encoding. toastType keeps whatever
            // value it held before.
            2 -> try {
              toastType = FastDownloadSyncType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return FastDownloadStatusSyncInfo(
          syncInfo = syncInfo,
          toastType = toastType,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clears unknown fields and redacts the nested syncInfo through its own adapter; toastType
      // is kept unchanged.
      override fun redact(value: FastDownloadStatusSyncInfo): FastDownloadStatusSyncInfo = value.copy(
        syncInfo = value.syncInfo?.let(FastDownloadResultSync.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
