/*
 * Holds a proto3 request with an unsigned id under tag 1 and a packed list of unsigned slot values
 * under tag 2, and turns it into bytes and back through the companion ADAPTER. The constructor
 * freezes the slot list, and Builder and copy both go back through that constructor, so a built
 * message cannot change. A zero id is never written, while the list is written only when it has
 * elements. Decoding fills the list lazily and keeps unrecognized tags as unknown bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString
import com.squareup.wire.`internal`.immutableCopyOf

class UpdateAsrResultReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "intentionId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val intention_id: Int = 0,
  intention_slots: List<Int> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UpdateAsrResultReq, UpdateAsrResultReq.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "intentionSlots",
    label = WireField.Label.PACKED,
    schemaIndex = 1,
  )
  /**
   * The caller's list is copied into an unmodifiable one, so changing the argument later leaves
   * the message as it was.
   */
  @JvmField
  val intention_slots: List<Int> = immutableCopyOf("intention_slots", intention_slots)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.intentionId = intention_id
    // The builder receives the frozen list itself; build() sends it back through the constructor,
    // which copies it again.
    builder.intentionSlots = intention_slots
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdateAsrResultReq) return false
    if (unknownFields != other.unknownFields) return false
    if (intention_id != other.intention_id) return false
    // List equality goes element by element and respects order, so slots [1, 2] and [2, 1] make
    // different requests.
    if (intention_slots != other.intention_slots) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + intention_id.hashCode()
      result = result * 37 + intention_slots.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """intention_id=$intention_id"""
    // An empty slot list is left out of the text, but intention_id is always shown, even at 0.
    if (intention_slots.isNotEmpty()) result += """intention_slots=$intention_slots"""
    return result.joinToString(prefix = "UpdateAsrResultReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    intention_id: Int = this.intention_id,
    intention_slots: List<Int> = this.intention_slots,
    unknownFields: ByteString = this.unknownFields,
  ): UpdateAsrResultReq = UpdateAsrResultReq(intention_id, intention_slots, unknownFields)

  class Builder : Message.Builder<UpdateAsrResultReq, Builder>() {
    @JvmField
    var intentionId: Int = 0

    @JvmField
    var intentionSlots: List<Int> = emptyList()

    override fun build(): UpdateAsrResultReq = UpdateAsrResultReq(
      intention_id = intentionId,
      intention_slots = intentionSlots,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdateAsrResultReq> = object : ProtoAdapter<UpdateAsrResultReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdateAsrResultReq::class, 
      "type.googleapis.com/insta360.messages.fc.UpdateAsrResultReq", 
      PROTO_3, 
      null, 
      "commands/fc_asr.proto"
    ) {
      override fun encodedSize(`value`: UpdateAsrResultReq): Int {
        var size = value.unknownFields.size
        if (value.intention_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.intention_id)
        // Packed encoding puts all slots under one tag and one length prefix, and an empty list
        // adds nothing. Example: slots [1, 300] take 1 and 2 varint bytes, so with the tag byte
        // and the length byte the field is 5 bytes.
        size += ProtoAdapter.UINT32.asPacked().encodedSizeWithTag(2, value.intention_slots)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UpdateAsrResultReq): Unit {
        if (value.intention_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.intention_id)
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 2, value.intention_slots)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer receives the fields back to front.
      override fun encode(writer: ReverseProtoWriter, `value`: UpdateAsrResultReq): Unit {
        writer.writeBytes(value.unknownFields)
        // The slots go in before the id so that, once the output is reversed, the id comes first
        // as in the forward encode.
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 2, value.intention_slots)
        if (value.intention_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.intention_id)
      }

      override fun decode(reader: ProtoReader): UpdateAsrResultReq {
        var intention_id: Int = 0
        // This stays null until the first slot arrives, so a request with no slots ends up with
        // emptyList() and no allocation.
        var intention_slots: MutableList<Int>? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> intention_id = ProtoAdapter.UINT32.decode(reader)
            2 -> {
              if (intention_slots == null) {
                // Pre-size the list from the remaining field length.
                val initialCapacity = reader.nextFieldMinLengthInBytes()
                  .coerceAtMost(Int.MAX_VALUE.toLong())
                  .toInt()
                intention_slots = ArrayList(initialCapacity)
              }
              // This branch runs once per element, so values are appended in the order they are
              // read.
              intention_slots!!.add(ProtoAdapter.UINT32.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return UpdateAsrResultReq(
          intention_id = intention_id,
          intention_slots = intention_slots ?: emptyList(),
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; the id and the slots are kept.
      override fun redact(`value`: UpdateAsrResultReq): UpdateAsrResultReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
