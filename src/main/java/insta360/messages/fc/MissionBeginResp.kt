/*
 * Defines an immutable proto3 message holding an unsigned 64-bit timestamp, a signed 32-bit status
 * and a MissionBeginState, with the Wire adapter that sizes, encodes, decodes and redacts it. The
 * constructor, copy, Builder.build() and ADAPTER.decode all create instances through the same
 * constructor. Fields equal to 0, 0 or LAND are never written. A decoded message therefore cannot
 * tell an absent field from one set to that value.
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
import okio.ByteString

class MissionBeginResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timestampUs",
    schemaIndex = 0,
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val status: Int = 0,
  @WireField(
    tag = 3,
    adapter = "insta360.messages.fc.MissionBeginState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "beginState",
    schemaIndex = 2,
  )
  @JvmField
  val begin_state: MissionBeginState = MissionBeginState.LAND,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionBeginResp, MissionBeginResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all three fields and the retained unknown bytes, so build() on the result gives an
   * equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = timestamp_us
    builder.status = status
    builder.begin_state = begin_state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality: two messages with the same three fields but different
   * unknown tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionBeginResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    if (begin_state != other.begin_state) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // The hash is cached in the base class field, where zero means not yet computed. A message
    // whose computed hash happens to be zero is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + begin_state.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp_us=$timestamp_us"""
    result += """status=$status"""
    result += """begin_state=$begin_state"""
    return result.joinToString(prefix = "MissionBeginResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestampUs: Long = timestamp_us,
    status: Int = this.status,
    beginState: MissionBeginState = begin_state,
    unknownFields: ByteString = this.unknownFields,
  ): MissionBeginResp = MissionBeginResp(timestampUs, status, beginState, unknownFields)

  class Builder : Message.Builder<MissionBeginResp, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var status: Int = 0

    @JvmField
    var begin_state: MissionBeginState = MissionBeginState.LAND

    override fun build(): MissionBeginResp = MissionBeginResp(
      timestamp_us, status, begin_state, buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionBeginResp> = object : ProtoAdapter<MissionBeginResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionBeginResp::class, 
      "type.googleapis.com/insta360.messages.fc.MissionBeginResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // This must agree byte for byte with both encode methods. Example: timestamp_us = 1, status
      // = -1 and begin_state = LAND give 2 bytes for tag 1 (one key byte, one value byte). Tag 2
      // adds 11 bytes, since a negative INT32 is written as a ten-byte varint. That makes 13 in
      // total, plus the raw length of any unknown bytes.
      override fun encodedSize(value: MissionBeginResp): Int {
        var size = value.unknownFields.size
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        if (value.begin_state != MissionBeginState.LAND) size += MissionBeginState.ADAPTER.encodedSizeWithTag(3, value.begin_state)
        return size
      }

      override fun encode(writer: ProtoWriter, value: MissionBeginResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.begin_state != MissionBeginState.LAND) MissionBeginState.ADAPTER.encodeWithTag(writer, 3, value.begin_state)
        // Unknown bytes are appended after the known tags, so a re-encoded message may order
        // fields differently from the bytes it was decoded from.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields are emitted in the opposite
      // order (unknown bytes, then 3, 2, 1). This gives the same byte layout as the forward
      // encoder.
      override fun encode(writer: ReverseProtoWriter, value: MissionBeginResp) {
        writer.writeBytes(value.unknownFields)
        if (value.begin_state != MissionBeginState.LAND) MissionBeginState.ADAPTER.encodeWithTag(writer, 3, value.begin_state)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
      }

      override fun decode(reader: ProtoReader): MissionBeginResp {
        var timestamp_us: Long = 0L
        var status: Int = 0
        var begin_state: MissionBeginState = MissionBeginState.LAND
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are consumed. A tag seen twice simply
          // overwrites the earlier value, so the last one wins.
          if (tag == -1) break
          when (tag) {
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            // An enum number with no matching constant is kept as a varint unknown field instead
            // of failing, so it survives re-encoding. begin_state then keeps its previous value.
            3 -> try {
              begin_state = MissionBeginState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return MissionBeginResp(
          timestamp_us = timestamp_us,
          status = status,
          begin_state = begin_state,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; the three fields are kept as they are.
      override fun redact(value: MissionBeginResp): MissionBeginResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
