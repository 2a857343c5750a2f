/*
 * Models a proto3 message with a UsbCardState enum in field 1 and six UINT32 values,
 * tf_card_capacity through backup_startick, in fields 2 to 7. The message is immutable, and
 * changes go through copy or newBuilder; the Builder's camelCase names map one to one onto the
 * snake_case properties in newBuilder and build. The shared ADAPTER omits every field that equals
 * its default (USBCARD_CONNECTED or 0), so decoding an empty input gives a message equal to the
 * default instance. It also keeps unrecognized tags and unrecognized state numbers as unknown
 * fields, so they survive re-encoding.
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

public class UsbCardStatus(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.UsbCardState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val state: UsbCardState = UsbCardState.USBCARD_CONNECTED,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "tfCardCapacity",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val tf_card_capacity: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "tfCardUsedCapacity",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  public val tf_card_used_capacity: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "backupTotalFiles",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  public val backup_total_files: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "backedUpFiles",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  public val backed_up_files: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "backupProgress",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  public val backup_progress: Int = 0,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "backupStartick",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  @JvmField
  public val backup_startick: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UsbCardStatus, UsbCardStatus.Builder>(ADAPTER, unknownFields) {
  // Copies every field into a fresh Builder, including the unknown fields, so calling build on an
  // unchanged builder gives an equal message.
  public override fun newBuilder(): Builder = Builder().also {
    it.state = state
    it.tfCardCapacity = tf_card_capacity
    it.tfCardUsedCapacity = tf_card_used_capacity
    it.backupTotalFiles = backup_total_files
    it.backedUpFiles = backed_up_files
    it.backupProgress = backup_progress
    it.backupStartick = backup_startick
    it.addUnknownFields(unknownFields)
  }

  // Compares the unknown fields first and then all seven fields, so two messages decoded from
  // bytes that differ only in unrecognized tags are unequal.
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UsbCardStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    if (tf_card_capacity != other.tf_card_capacity) return false
    if (tf_card_used_capacity != other.tf_card_used_capacity) return false
    if (backup_total_files != other.backup_total_files) return false
    if (backed_up_files != other.backed_up_files) return false
    if (backup_progress != other.backup_progress) return false
    if (backup_startick != other.backup_startick) return false
    return true
  }

  // Folds the unknown fields and each of the seven fields, in declaration order, with a multiplier
  // of 37 and lets Int overflow wrap. The result is cached in the base class, where 0 means not
  // yet computed.
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + tf_card_capacity.hashCode()
      result = result * 37 + tf_card_used_capacity.hashCode()
      result = result * 37 + backup_total_files.hashCode()
      result = result * 37 + backed_up_files.hashCode()
      result = result * 37 + backup_progress.hashCode()
      result = result * 37 + backup_startick.hashCode()
      super.hashCode = result
    }
    return result
  }

  // Unknown fields are left out of the text, and state prints through the enum's own toString.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    result += """tf_card_capacity=$tf_card_capacity"""
    result += """tf_card_used_capacity=$tf_card_used_capacity"""
    result += """backup_total_files=$backup_total_files"""
    result += """backed_up_files=$backed_up_files"""
    result += """backup_progress=$backup_progress"""
    result += """backup_startick=$backup_startick"""
    return result.joinToString(prefix = "UsbCardStatus{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(backup_progress = 50) changes only that
  // field and keeps the unknown fields.
  public fun copy(
    state: UsbCardState = this.state,
    tf_card_capacity: Int = this.tf_card_capacity,
    tf_card_used_capacity: Int = this.tf_card_used_capacity,
    backup_total_files: Int = this.backup_total_files,
    backed_up_files: Int = this.backed_up_files,
    backup_progress: Int = this.backup_progress,
    backup_startick: Int = this.backup_startick,
    unknownFields: ByteString = this.unknownFields,
  ): UsbCardStatus = UsbCardStatus(state, tf_card_capacity, tf_card_used_capacity,
      backup_total_files, backed_up_files, backup_progress, backup_startick, unknownFields)

  public class Builder : Message.Builder<UsbCardStatus, Builder>() {
    // These defaults match the message constructor, so build on a new Builder gives a message
    // equal to UsbCardStatus().
    @JvmField
    public var state: UsbCardState = UsbCardState.USBCARD_CONNECTED

    // A Kotlin Int holds the UINT32 value, so numbers above 2147483647 appear negative; for
    // example, 4294967295 reads as -1 but encodes back to the same unsigned value.
    @JvmField
    public var tfCardCapacity: Int = 0

    @JvmField
    public var tfCardUsedCapacity: Int = 0

    @JvmField
    public var backupTotalFiles: Int = 0

    @JvmField
    public var backedUpFiles: Int = 0

    @JvmField
    public var backupProgress: Int = 0

    @JvmField
    public var backupStartick: Int = 0

    // Passes the builder's camelCase fields to the matching snake_case constructor parameters and
    // attaches the unknown fields collected through addUnknownFields.
    public override fun build(): UsbCardStatus = UsbCardStatus(
      state = state,
      tf_card_capacity = tfCardCapacity,
      tf_card_used_capacity = tfCardUsedCapacity,
      backup_total_files = backupTotalFiles,
      backed_up_files = backedUpFiles,
      backup_progress = backupProgress,
      backup_startick = backupStartick,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<UsbCardStatus> = object : ProtoAdapter<UsbCardStatus>(
      FieldEncoding.LENGTH_DELIMITED,
      UsbCardStatus::class,
      "type.googleapis.com/insta360.messages.UsbCardStatus",
      Syntax.PROTO_3,
      null,
      "notifications/usbcard_status.proto"
    ) {
      // Sums the tagged size of each non-default field plus the raw unknown bytes. For example, if
      // only tf_card_capacity = 300 is set, that adds 1 tag byte and 2 varint bytes, for 3 in
      // total.
      public override fun encodedSize(`value`: UsbCardStatus): Int {
        var size = value.unknownFields.size
        if (value.state != UsbCardState.USBCARD_CONNECTED) size +=
            UsbCardState.ADAPTER.encodedSizeWithTag(1, value.state)
        if (value.tf_card_capacity != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(2, value.tf_card_capacity)
        if (value.tf_card_used_capacity != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(3, value.tf_card_used_capacity)
        if (value.backup_total_files != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(4, value.backup_total_files)
        if (value.backed_up_files != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(5, value.backed_up_files)
        if (value.backup_progress != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(6, value.backup_progress)
        if (value.backup_startick != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(7, value.backup_startick)
        return size
      }

      // Writes fields in ascending tag order and then appends the unknown bytes at the end. The
      // skip conditions must stay identical to those in encodedSize, or the reported size would
      // not match the bytes written.
      public override fun encode(writer: ProtoWriter, `value`: UsbCardStatus) {
        if (value.state != UsbCardState.USBCARD_CONNECTED)
            UsbCardState.ADAPTER.encodeWithTag(writer, 1, value.state)
        if (value.tf_card_capacity != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.tf_card_capacity)
        if (value.tf_card_used_capacity != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.tf_card_used_capacity)
        if (value.backup_total_files != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.backup_total_files)
        if (value.backed_up_files != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.backed_up_files)
        if (value.backup_progress != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.backup_progress)
        if (value.backup_startick != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.backup_startick)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so unknown fields go first and fields run from tag 7 down to
      // 1, which produces the same byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: UsbCardStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.backup_startick != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.backup_startick)
        if (value.backup_progress != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.backup_progress)
        if (value.backed_up_files != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.backed_up_files)
        if (value.backup_total_files != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.backup_total_files)
        if (value.tf_card_used_capacity != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.tf_card_used_capacity)
        if (value.tf_card_capacity != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.tf_card_capacity)
        if (value.state != UsbCardState.USBCARD_CONNECTED)
            UsbCardState.ADAPTER.encodeWithTag(writer, 1, value.state)
      }

      public override fun decode(reader: ProtoReader): UsbCardStatus {
        // The locals start at the defaults, so any tag missing from the input leaves that field at
        // its default, which matches what encode omits.
        var state: UsbCardState = UsbCardState.USBCARD_CONNECTED
        var tf_card_capacity: Int = 0
        var tf_card_used_capacity: Int = 0
        var backup_total_files: Int = 0
        var backed_up_files: Int = 0
        var backup_progress: Int = 0
        var backup_startick: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A state number that the enum does not know is not dropped. It is stored back as a
            // varint unknown field under tag 1, while state keeps whatever value it already had,
            // so re-encoding reproduces the number.
            1 -> try {
              state = UsbCardState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag overwrites the earlier value, so the last occurrence wins for each
            // counter.
            2 -> tf_card_capacity = ProtoAdapter.UINT32.decode(reader)
            3 -> tf_card_used_capacity = ProtoAdapter.UINT32.decode(reader)
            4 -> backup_total_files = ProtoAdapter.UINT32.decode(reader)
            5 -> backed_up_files = ProtoAdapter.UINT32.decode(reader)
            6 -> backup_progress = ProtoAdapter.UINT32.decode(reader)
            7 -> backup_startick = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UsbCardStatus(
          state = state,
          tf_card_capacity = tf_card_capacity,
          tf_card_used_capacity = tf_card_used_capacity,
          backup_total_files = backup_total_files,
          backed_up_files = backed_up_files,
          backup_progress = backup_progress,
          backup_startick = backup_startick,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared, including any preserved unrecognized state numbers,
      // and all seven fields stay as they are.
      public override fun redact(`value`: UsbCardStatus): UsbCardStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version number used when the message goes through Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
