/*
 * Models an immutable proto3 message carrying an unsigned 64-bit timestamp, an unsigned event
 * code, a packed list of floats and an unsigned auto-clear value, and converts it to and from
 * protobuf bytes through ADAPTER. Values enter through the constructor, the Builder or copy, and
 * each of these paths ends in the constructor, so params always passes through immutableCopyOf.
 * ADAPTER skips scalar fields equal to zero and appends any unknown fields kept from decoding, so
 * tags this class does not know survive a decode and re-encode.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * timestamp_us is a UINT64 held in a Long, and the UINT32 fields are held in an Int, so wire
 * values above the signed maximum read back as negative numbers; for example, 4294967295 on tag 4
 * becomes -1.
 */
class UpdateHmsEventReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timestampUs",
    schemaIndex = 0
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val event: Int = 0,
  params: List<Float> = emptyList(),
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "autoClearAfterMs",
    schemaIndex = 3
  )
  @JvmField
  val auto_clear_after_ms: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UpdateHmsEventReq, UpdateHmsEventReq.Builder>(ADAPTER, unknownFields) {
  /**
   * params is a body property rather than a constructor val so that the incoming list passes
   * through immutableCopyOf before it is stored.
   */
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.PACKED,
    schemaIndex = 2
  )
  @JvmField
  val params: List<Float> = immutableCopyOf("params", params)

  /**
   * The builder receives the same params list reference as this message, and build runs it through
   * the constructor again.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = timestamp_us
    builder.event = event
    builder.params = params
    builder.auto_clear_after_ms = auto_clear_after_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdateHmsEventReq) return false
    // Unknown fields are compared first, so messages with equal known fields but different
    // unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (event != other.event) return false
    if (params != other.params) return false
    if (auto_clear_after_ms != other.auto_clear_after_ms) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cache slot inherited from Message, where 0 means not yet computed; a message
    // whose hash really is 0 recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + event.hashCode()
      result = result * 37 + params.hashCode()
      result = result * 37 + auto_clear_after_ms.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp_us=$timestamp_us"""
    result += """event=$event"""
    // An empty params list is left out of the text, while zero scalars are still printed; unknown
    // fields never appear.
    if (params.isNotEmpty()) result += """params=$params"""
    result += """auto_clear_after_ms=$auto_clear_after_ms"""
    return result.joinToString(prefix = "UpdateHmsEventReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp_us: Long = this.timestamp_us,
    event: Int = this.event,
    params: List<Float> = this.params,
    auto_clear_after_ms: Int = this.auto_clear_after_ms,
    unknownFields: ByteString = this.unknownFields
  ): UpdateHmsEventReq = UpdateHmsEventReq(timestamp_us, event, params, auto_clear_after_ms, unknownFields)

  class Builder : Message.Builder<UpdateHmsEventReq, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var event: Int = 0

    @JvmField
    var params: List<Float> = emptyList()

    @JvmField
    var auto_clear_after_ms: Int = 0

    override fun build(): UpdateHmsEventReq = UpdateHmsEventReq(
      timestamp_us = timestamp_us,
      event = event,
      params = params,
      auto_clear_after_ms = auto_clear_after_ms,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdateHmsEventReq> = object :
        ProtoAdapter<UpdateHmsEventReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdateHmsEventReq::class, 
      "type.googleapis.com/insta360.messages.fc.UpdateHmsEventReq", 
      PROTO_3, 
      null, 
      "commands/hms.proto"
    ) {
      // Each term is counted only where encode writes that field. For example, event = 5 alone
      // adds 2 bytes (one key byte and one varint byte), and three floats in params add 14 bytes
      // (key, length byte and 12 data bytes).
      override fun encodedSize(value: UpdateHmsEventReq): Int {
        var size = value.unknownFields.size
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
        if (value.event != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.event)
        // This field has no zero check; the packed adapter receives the list as it is, whether
        // empty or not.
        size += ProtoAdapter.FLOAT.asPacked().encodedSizeWithTag(3, value.params)
        if (value.auto_clear_after_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.auto_clear_after_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, value: UpdateHmsEventReq) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.event)
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 3, value.params)
        if (value.auto_clear_after_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.auto_clear_after_ms)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order
      // to the forward encode to give the same byte layout.
      override fun encode(writer: ReverseProtoWriter, value: UpdateHmsEventReq) {
        writer.writeBytes(value.unknownFields)
        if (value.auto_clear_after_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.auto_clear_after_ms)
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 3, value.params)
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.event)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
      }

      override fun decode(reader: ProtoReader): UpdateHmsEventReq {
        var timestamp_us: Long = 0L
        var event: Int = 0
        var params: MutableList<Float>? = null
        var auto_clear_after_ms: Int = 0
        // forEachTag reads until the message ends and returns the bytes gathered by
        // readUnknownField for unlisted tags; a repeated scalar tag overwrites the earlier value,
        // so the last one wins.
        val unknownFields = reader.forEachTag { tag -> when (tag) {
          1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
          2 -> event = ProtoAdapter.UINT32.decode(reader)
          3 -> {
            if (params == null) {
              // Presize from the remaining field length; each packed float takes 4 bytes.
              val initialCapacity = (reader.nextFieldMinLengthInBytes() / 4L)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
              params = ArrayList(initialCapacity)
            }
            // One float is appended per tag-3 hit, so values spread over several tag-3 entries
            // accumulate in order.
            params!!.add(ProtoAdapter.FLOAT.decode(reader))
          }
          4 -> auto_clear_after_ms = ProtoAdapter.UINT32.decode(reader)
          else -> reader.readUnknownField(tag)
        } }
        // Absent fields keep their zero defaults, and a params list that was never started becomes
        // an empty list.
        return UpdateHmsEventReq(
          timestamp_us = timestamp_us,
          event = event,
          params = params ?: emptyList(),
          auto_clear_after_ms = auto_clear_after_ms,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown bytes and keeps every known field.
      override fun redact(value: UpdateHmsEventReq): UpdateHmsEventReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
