/*
 * Holds a proto3 message with one unsigned 32-bit delete_operation code and converts it to and
 * from protobuf bytes through the companion's Wire ADAPTER. Instances are immutable: copy, or
 * newBuilder (seeded with the current value and unknown fields) followed by Builder.build, makes
 * new ones. Decoding keeps any tag other than 1 as raw unknownFields, and both encode paths write
 * them back, so unrecognised data survives a decode/encode round trip.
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

public class NotificationDeleteFileOperation(
  deleteOperation: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationDeleteFileOperation, NotificationDeleteFileOperation.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Tag 1 uses OMIT_IDENTITY, so a value of 0 is never written and decode cannot tell an explicit
   * 0 from an absent field. UINT32 values of 2^31 or more appear in this Int as negative numbers.
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deleteOperation",
    schemaIndex = 0,
  )
  @JvmField
  public val delete_operation: Int = deleteOperation

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.deleteOperation = delete_operation
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationDeleteFileOperation) return false
    // Unknown fields count toward equality, so two messages with the same delete_operation but
    // different preserved unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (delete_operation != other.delete_operation) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, where 0 means not yet computed, so a message whose
    // hash really is 0 recomputes it on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + delete_operation.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """delete_operation=$delete_operation"""
    return result.joinToString(prefix = "NotificationDeleteFileOperation{", separator = ", ", postfix = "}")
  }

  public fun copy(deleteOperation: Int = this.delete_operation, unknownFields: ByteString =
      this.unknownFields): NotificationDeleteFileOperation =
      NotificationDeleteFileOperation(deleteOperation, unknownFields)

  public class Builder : Message.Builder<NotificationDeleteFileOperation, Builder>() {
    @JvmField
    public var deleteOperation: Int = 0

    override fun build(): NotificationDeleteFileOperation = NotificationDeleteFileOperation(
      deleteOperation = deleteOperation,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationDeleteFileOperation> =
        object : ProtoAdapter<NotificationDeleteFileOperation>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationDeleteFileOperation::class, 
      "type.googleapis.com/insta360.messages.NotificationDeleteFileOperation", 
      Syntax.PROTO_3, 
      null, 
      "notifications/delete_file_operation.proto"
    ) {
      override fun encodedSize(`value`: NotificationDeleteFileOperation): Int {
        var size = value.unknownFields.size
        // For delete_operation = 5 this adds one key byte for tag 1 plus one varint byte, 2 bytes
        // on top of the unknown fields; a value of 0 adds nothing.
        if (value.delete_operation != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.delete_operation)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: NotificationDeleteFileOperation) {
        // The reverse writer fills its output from the end, so writing the unknown fields first
        // places them after tag 1, giving the same layout as the forward encode below.
        writer.writeBytes(value.unknownFields)
        if (value.delete_operation != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.delete_operation)
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationDeleteFileOperation) {
        if (value.delete_operation != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.delete_operation)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): NotificationDeleteFileOperation {
        var deleteOperation: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 occurs more than once, each read overwrites the previous one, so the last
            // value wins.
            1 -> deleteOperation = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationDeleteFileOperation(
          deleteOperation = deleteOperation,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; delete_operation is kept unchanged.
      override fun redact(`value`: NotificationDeleteFileOperation): NotificationDeleteFileOperation = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
