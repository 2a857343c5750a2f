/*
 * Carries a list of text lines in one repeated proto3 string field, and converts it through the
 * Wire library's companion ADAPTER. The constructor stores an immutable copy of the list. Builder,
 * newBuilder and copy pass whole lists in and out rather than editing them in place. On the wire,
 * each line is its own tag-1 record. Decoding gathers these records in order, and encoding writes
 * them back in the same order.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * 联合参数里面的所有信息，一行一行的
 */
class CombineAllParam(
  all_combine_lines: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CombineAllParam, CombineAllParam.Builder>(ADAPTER, unknownFields) {
  /**
   * The REPEATED label means the field has no identity check: an empty list simply writes nothing.
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "allCombineLines",
    schemaIndex = 0
  )
  @JvmField
  val all_combine_lines: List<String> = immutableCopyOf("all_combine_lines", all_combine_lines)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder receives the message's unmodifiable list, so changing lines means assigning a
    // new list rather than adding to this one.
    builder.allCombineLines = all_combine_lines
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CombineAllParam) return false
    if (unknownFields != other.unknownFields) return false
    if (all_combine_lines != other.all_combine_lines) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + all_combine_lines.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out entirely, giving "CombineAllParam{}"; otherwise the lines are
    // passed through sanitize before printing.
    if (all_combine_lines.isNotEmpty()) result += """all_combine_lines=${sanitize(all_combine_lines)}"""
    return result.joinToString(prefix = "CombineAllParam{", separator = ", ", postfix = "}")
  }

  public fun copy(
    all_combine_lines: List<String> = this.all_combine_lines,
    unknownFields: ByteString = this.unknownFields
  ): CombineAllParam = CombineAllParam(all_combine_lines, unknownFields)

  public class Builder : Message.Builder<CombineAllParam, Builder>() {
    @JvmField
    public var allCombineLines: List<String> = emptyList()

    override fun build(): CombineAllParam = CombineAllParam(allCombineLines,
        buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CombineAllParam> = object : ProtoAdapter<CombineAllParam>(
      FieldEncoding.LENGTH_DELIMITED, 
      CombineAllParam::class, 
      "type.googleapis.com/insta360.messages.fc.CombineAllParam", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: CombineAllParam): Int {
        var size = value.unknownFields.size
        // Strings are not packed, so each line costs its own tag and length; for example, ["ab"]
        // adds 1 tag byte + 1 length byte + 2 = 4 bytes.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.all_combine_lines)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CombineAllParam) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.all_combine_lines)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CombineAllParam) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.all_combine_lines)
      }

      override fun decode(reader: ProtoReader): CombineAllParam {
        val all_combine_lines = mutableListOf<String>()
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // Each tag-1 record appends one line, so duplicates are kept and order follows the
            // byte stream.
            1 -> all_combine_lines.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list built during decoding is copied by the constructor into the immutable
        // field.
        return CombineAllParam(
          all_combine_lines = all_combine_lines,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only unknown bytes are dropped; the lines themselves stay in the redacted copy.
      override fun redact(value: CombineAllParam): CombineAllParam = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
