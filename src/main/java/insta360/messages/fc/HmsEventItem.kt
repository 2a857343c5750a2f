/*
 * Holds one HMS event record, made of two unsigned 32-bit numbers and a list of float parameters,
 * and converts it to and from proto3 wire bytes. The companion ADAPTER sizes, writes and reads the
 * record. params travels as a packed repeated float field, and the two numbers are left out when
 * zero. Decode builds params only when tag 3 appears and passes emptyList() otherwise, so params
 * is never null. Unknown tags are kept in unknownFields and written back after the known fields.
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
import okio.ByteString

/**
 * event and unique_id are UINT32 on the wire but held in Int, so a value such as 3000000000 reads
 * back as a negative Int.
 */
public class HmsEventItem(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val event: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "uniqueId",
    schemaIndex = 1,
  )
  @JvmField
  public val unique_id: Int = 0,
  params: List<Float> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<HmsEventItem, HmsEventItem.Builder>(ADAPTER, unknownFields) {
  /**
   * The constructor argument is not stored as given; this property holds what immutableCopyOf
   * returns for it, tagged with the name "params".
   */
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.PACKED,
    schemaIndex = 2,
  )
  @JvmField
  public val params: List<Float> = immutableCopyOf("params", params)

  /**
   * The builder receives this message's params list, and build() passes it back through the
   * constructor and so through immutableCopyOf.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.event = event
    builder.unique_id = unique_id
    builder.params = params
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * params is compared element by element through List.equals, and unknown bytes also count.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HmsEventItem) return false
    if (unknownFields != other.unknownFields) return false
    if (event != other.event) return false
    if (unique_id != other.unique_id) return false
    if (params != other.params) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field, with 0 meaning not yet computed; params adds its list
   * hash, which is built from each float.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event.hashCode()
      result = result * 37 + unique_id.hashCode()
      result = result * 37 + params.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * An empty params list is left out of the text, while the two numbers always print, zero
   * included.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """event=$event"""
    result += """unique_id=$unique_id"""
    if (params.isNotEmpty()) result += """params=$params"""
    return result.joinToString(prefix = "HmsEventItem{", separator = ", ", postfix = "}")
  }

  public fun copy(
    event: Int = this.event,
    unique_id: Int = this.unique_id,
    params: List<Float> = this.params,
    unknownFields: ByteString = this.unknownFields,
  ): HmsEventItem = HmsEventItem(event, unique_id, params, unknownFields)

  /**
   * build() hands params to the constructor, which applies immutableCopyOf to it.
   */
  public class Builder : Message.Builder<HmsEventItem, Builder>() {
    @JvmField
    public var event: Int = 0

    @JvmField
    public var unique_id: Int = 0

    @JvmField
    public var params: List<Float> = emptyList()

    public override fun build(): HmsEventItem =
        HmsEventItem(
          event = event,
          unique_id = unique_id,
          params = params,
          unknownFields = buildUnknownFields()
        )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<HmsEventItem> = object : ProtoAdapter<HmsEventItem>(
      FieldEncoding.LENGTH_DELIMITED,
      HmsEventItem::class,
      "type.googleapis.com/insta360.messages.fc.HmsEventItem",
      Syntax.PROTO_3,
      null,
      "commands/hms.proto"
    ) {
      // The packed adapter sizes the whole list at once. Three floats take 14 bytes: one tag byte,
      // one length byte and 12 data bytes.
      public override fun encodedSize(`value`: HmsEventItem): Int {
        var size = value.unknownFields.size
        // A UINT32 value below 128 takes one varint byte plus the tag byte, while a negative Int
        // is sized as its unsigned value, five bytes.
        if (value.event != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.event)
        if (value.unique_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.unique_id)
        size += ProtoAdapter.FLOAT.asPacked().encodedSizeWithTag(3, value.params)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: HmsEventItem) {
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.event)
        if (value.unique_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.unique_id)
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 3, value.params)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first and the fields in descending tag order.
      public override fun encode(writer: ReverseProtoWriter, `value`: HmsEventItem) {
        writer.writeBytes(value.unknownFields)
        // Reversing the order makes the finished bytes read event, unique_id, params, then unknown
        // bytes, as the forward encode does.
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 3, value.params)
        if (value.unique_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.unique_id)
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.event)
      }

      public override fun decode(reader: ProtoReader): HmsEventItem {
        val token = reader.beginMessage()
        var event: Int = 0
        var params: MutableList<Float>? = null
        var unique_id: Int = 0
        while (true) {
          // -1 marks the end of this message's bytes.
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> event = ProtoAdapter.UINT32.decode(reader)
            2 -> unique_id = ProtoAdapter.UINT32.decode(reader)
            3 -> {
              // The list is made only on the first tag-3 entry, and later entries append to it, so
              // values split across several tag-3 runs end up in one list in arrival order.
              if (params == null) {
                // A packed float takes at least 4 bytes, which bounds the element count.
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 4L)
                  .coerceAtMost(Int.MAX_VALUE.toLong())
                  .toInt()
                // For example, a 12-byte packed run gives 12 / 4 = 3 slots.
                params = ArrayList(initialCapacity)
              }
              // Each pass adds one float, whether the field arrived packed or as a single entry.
              params.add(ProtoAdapter.FLOAT.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return HmsEventItem(
          event = event,
          unique_id = unique_id,
          params = params ?: emptyList(),
          unknownFields = unknownFields
        )
      }

      // event, unique_id and params survive; only the unknown bytes are dropped.
      public override fun redact(`value`: HmsEventItem): HmsEventItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
