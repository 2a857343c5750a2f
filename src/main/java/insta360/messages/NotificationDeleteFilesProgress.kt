/*
 * Holds a proto3 progress message with three unsigned 32-bit counters (success_count, failed_count
 * and total_count) and converts it to and from protobuf bytes through the companion's Wire
 * ADAPTER. The message is immutable: copy, or newBuilder followed by Builder.build, produces
 * changed instances, and the builder starts from the current counters and unknown fields. The code
 * does not relate the counters to one another, so nothing checks that success plus failed stays
 * within total. Decoding keeps unrecognised tags in unknownFields, which encode writes back and
 * which equals and hashCode take into account.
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

public class NotificationDeleteFilesProgress(
  successCount: Int = 0,
  failedCount: Int = 0,
  totalCount: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationDeleteFilesProgress, NotificationDeleteFilesProgress.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Tags 1 to 3 all use OMIT_IDENTITY, so a zero counter is left off the wire and decodes back to
   * 0. Counters of 2^31 or more read back as negative Ints.
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "successCount",
    schemaIndex = 0,
  )
  @JvmField
  public val success_count: Int = successCount

  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "failedCount",
    schemaIndex = 1,
  )
  @JvmField
  public val failed_count: Int = failedCount

  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "totalCount",
    schemaIndex = 2,
  )
  @JvmField
  public val total_count: Int = totalCount

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.successCount = success_count
    builder.failedCount = failed_count
    builder.totalCount = total_count
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationDeleteFilesProgress) return false
    // Unknown bytes take part in equality, so equal counters alone do not make two messages equal.
    if (unknownFields != other.unknownFields) return false
    if (success_count != other.success_count) return false
    if (failed_count != other.failed_count) return false
    if (total_count != other.total_count) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // A cached value of 0 means not yet computed. The counters are folded in with factor 37,
    // starting from the hash of the unknown fields.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + success_count.hashCode()
      result = result * 37 + failed_count.hashCode()
      result = result * 37 + total_count.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """success_count=$success_count"""
    result += """failed_count=$failed_count"""
    result += """total_count=$total_count"""
    return result.joinToString(prefix = "NotificationDeleteFilesProgress{", separator = ", ",
        postfix = "}")
  }

  public fun copy(
    successCount: Int = this.success_count,
    failedCount: Int = this.failed_count,
    totalCount: Int = this.total_count,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationDeleteFilesProgress = NotificationDeleteFilesProgress(successCount, failedCount,
      totalCount, unknownFields)

  /**
   * Builder fields start at 0, the proto3 default, so build on a fresh Builder yields the same
   * message as the constructor's defaults.
   */
  public class Builder : Message.Builder<NotificationDeleteFilesProgress, Builder>() {
    @JvmField
    public var successCount: Int = 0

    @JvmField
    public var failedCount: Int = 0

    @JvmField
    public var totalCount: Int = 0

    override fun build(): NotificationDeleteFilesProgress = NotificationDeleteFilesProgress(
      successCount = successCount,
      failedCount = failedCount,
      totalCount = totalCount,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationDeleteFilesProgress> =
        object : ProtoAdapter<NotificationDeleteFilesProgress>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationDeleteFilesProgress::class, 
      "type.googleapis.com/insta360.messages.NotificationDeleteFilesProgress", 
      Syntax.PROTO_3, 
      null, 
      "notifications/delete_files_progress.proto"
    ) {
      override fun encodedSize(`value`: NotificationDeleteFilesProgress): Int {
        // For example, success 3, failed 0 and total 5 give 2 bytes for tag 1 and 2 bytes for tag
        // 3 (a key byte plus one varint byte each), 4 bytes in all with no unknown fields; the
        // zero failed_count costs nothing.
        var size = value.unknownFields.size
        if (value.success_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.success_count)
        if (value.failed_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.failed_count)
        if (value.total_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.total_count)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: NotificationDeleteFilesProgress) {
        // The reverse writer fills its output from the end, so writing the unknown bytes and then
        // the fields in descending tag order yields tags 1, 2, 3 followed by the unknown fields,
        // the same layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.total_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_count)
        if (value.failed_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.failed_count)
        if (value.success_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.success_count)
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationDeleteFilesProgress) {
        if (value.success_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.success_count)
        if (value.failed_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.failed_count)
        if (value.total_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_count)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): NotificationDeleteFilesProgress {
        var successCount: Int = 0
        var failedCount: Int = 0
        var totalCount: Int = 0
        // Tags may arrive in any order, and a repeated tag keeps its last value. Any tag other
        // than 1 to 3 is read into the unknown-field buffer that forEachTag returns.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> successCount = ProtoAdapter.UINT32.decode(reader)
            2 -> failedCount = ProtoAdapter.UINT32.decode(reader)
            3 -> totalCount = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationDeleteFilesProgress(
          successCount = successCount,
          failedCount = failedCount,
          totalCount = totalCount,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown fields; all three counters are kept.
      override fun redact(`value`: NotificationDeleteFilesProgress): NotificationDeleteFilesProgress = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
