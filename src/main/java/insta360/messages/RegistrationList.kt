/*
 * Holds a list of RegistrationItem messages under repeated protobuf field 1, plus any unknown
 * fields. Decoding through ADAPTER appends each tag-1 record, in arrival order, to a mutable list
 * that the constructor passes through immutableCopyOf before storing it; the Builder and copy feed
 * the same constructor. Encoding writes each item as its own tagged, length-delimited record, and
 * redact hands every element to RegistrationItem.ADAPTER.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

public class RegistrationList(
  items: List<RegistrationItem> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RegistrationList, RegistrationList.Builder>(ADAPTER, unknownFields) {
  /**
   * Repeated message field: each element becomes a separate tag-1 record, so an empty list writes
   * nothing and decodes back as empty.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.RegistrationItem#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  @JvmField
  public val items: List<RegistrationItem> = immutableCopyOf("items", items)

  public override fun newBuilder(): Builder = Builder().also { builder ->
    builder.items = this.items
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RegistrationList) return false
    // Unknown bytes count toward equality, so two lists with the same items but different unknown
    // fields are unequal.
    if (unknownFields != other.unknownFields) return false
    if (items != other.items) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode, with 0 meaning not yet computed; a message whose hash
   * works out to exactly 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + items.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so a message with no items prints as RegistrationList{}.
    if (items.isNotEmpty()) result += """items=$items"""
    return result.joinToString(prefix = "RegistrationList{", separator = ", ", postfix = "}")
  }

  public fun copy(items: List<RegistrationItem> = this.items, unknownFields: ByteString =
      this.unknownFields): RegistrationList = RegistrationList(items, unknownFields)

  public class Builder : Message.Builder<RegistrationList, Builder>() {
    @JvmField
    public var items: List<RegistrationItem> = emptyList()

    public override fun build(): RegistrationList = RegistrationList(
      items = items,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RegistrationList> = object : ProtoAdapter<RegistrationList>(
      FieldEncoding.LENGTH_DELIMITED, RegistrationList::class, "type.googleapis.com/insta360.messages.RegistrationList",
      Syntax.PROTO_3, null, "registration_message.proto"
    ) {
      public override fun encodedSize(`value`: RegistrationList): Int {
        var size = value.unknownFields.size
        // Each item costs a tag byte, a length varint and its own size: two 3-byte items give 2 ×
        // (1 + 1 + 3) = 10 bytes.
        size += RegistrationItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.items)
        return size
      }

      // ReverseProtoWriter fills its buffer from the end, so writing the unknown fields first
      // places them after the items, the same order the forward writer below produces.
      public override fun encode(writer: ReverseProtoWriter, `value`: RegistrationList) {
        writer.writeBytes(value.unknownFields)
        RegistrationItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
      }

      public override fun encode(writer: ProtoWriter, `value`: RegistrationList) {
        RegistrationItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): RegistrationList {
        val items = mutableListOf<RegistrationItem>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Repeated occurrences are appended, so the input's order and any duplicates are kept.
            1 -> items.add(RegistrationItem.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return RegistrationList(
          items = items,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: RegistrationList): RegistrationList = value.copy(
        items = value.items.redactElements(RegistrationItem.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
