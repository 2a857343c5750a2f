/*
 * Holds two unsigned 32-bit numbers, index and count, and its ADAPTER encodes and decodes them as
 * protobuf varints. Each field is written only when it is non-zero, so zero and absent look the
 * same on the wire. Tags other than 1 and 2 are kept in unknownFields and written back after the
 * known fields. PresetCommand embeds this type as its field 2 and hands those bytes to this
 * ADAPTER.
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

public class PresetCommandValue(
  index: Int = 0,
  count: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<PresetCommandValue, PresetCommandValue.Builder>(ADAPTER,
    unknownFields) {
  /**
   * This is a uint32 held in a Kotlin Int, so values above 2147483647 appear here as negative
   * numbers.
   */
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val index: Int = index

  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val count: Int = count

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.index = index
    builder.count = count
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PresetCommandValue) return false
    if (unknownFields != other.unknownFields) return false
    if (index != other.index) return false
    // index and count are compared after the unknown bytes, and all three must match.
    return count == other.count
  }

  public override fun hashCode(): Int {
    // The hash is computed once and cached in the base message.
    var result = super.hashCode
    // Zero marks the hash as not yet stored, so a result of 0 is computed again on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + index.hashCode()
      result = result * 37 + count.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """index=$index"""
    result += """count=$count"""
    // Both fields are printed even when zero, but the unknown bytes are not printed.
    return result.joinToString(prefix = "PresetCommandValue{", separator = ", ", postfix = "}")
  }

  public fun copy(
          index: Int = this.index,
          count: Int = this.count,
          unknownFields: ByteString = this.unknownFields
  ): PresetCommandValue = PresetCommandValue(index, count, unknownFields)

  public class Builder : com.squareup.wire.Message.Builder<PresetCommandValue, Builder>() {
    @JvmField
    public var index: Int = 0

    @JvmField
    public var count: Int = 0

    public override fun build(): PresetCommandValue = PresetCommandValue(
            index = this.index,
            count = this.count,
            unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PresetCommandValue> = object :
            ProtoAdapter<PresetCommandValue>(
                    FieldEncoding.LENGTH_DELIMITED,
                    PresetCommandValue::class,
                    "type.googleapis.com/insta360.messages.PresetCommandValue",
                    Syntax.PROTO_3,
                    null,
                    "preset_param.proto"
            ) {
      // Redaction keeps index and count and drops only the unknown bytes.
      public override fun redact(`value`: PresetCommandValue): PresetCommandValue = value.copy(
              unknownFields = ByteString.EMPTY
      )

      public override fun encodedSize(`value`: PresetCommandValue): Int {
        var size = value.unknownFields.size
        // Example: index = 3 and count = 300 cost 2 and 3 bytes, one key byte each, with 300
        // needing two varint bytes, so 5 in total; both at 0 cost nothing.
        if (value.index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.index)
        if (value.count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.count)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PresetCommandValue): Unit {
        // The reverse writer takes the unknown fields first and the fields back to front.
        writer.writeBytes(value.unknownFields)
        if (value.count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.count)
        if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.index)
      }

      public override fun encode(writer: ProtoWriter, `value`: PresetCommandValue): Unit {
        // Produces the same bytes as the reverse writer: tag 1, then tag 2, then the unknown
        // fields.
        if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.index)
        if (value.count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.count)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PresetCommandValue {
        var index: Int = 0
        var count: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag overwrites the earlier value, so the last one read wins.
            1 -> index = ProtoAdapter.UINT32.decode(reader)
            2 -> count = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Absent fields come back as 0, which matches what encode leaves out.
        return PresetCommandValue(
                index = index,
                count = count,
                unknownFields = unknownFields
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
