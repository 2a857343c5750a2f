/*
 * Models a proto3 request that holds a single unsigned 64-bit event identifier plus any unknown
 * wire fields. Instances come from the constructor, copy or Builder.build, and newBuilder copies
 * an instance back into a Builder. ADAPTER reads and writes the wire form: it leaves out event_id
 * when it is 0 and restores 0 when tag 1 is absent.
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

/**
 * event_id is a signed Kotlin Long carried as UINT64, so identifiers at or above 2^63 show up here
 * as negative numbers.
 */
class GetResultCache(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "eventId",
    schemaIndex = 0
  )
  @JvmField
  var event_id: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetResultCache, GetResultCache.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies event_id and the retained unknown bytes, so an unchanged builder rebuilds an equal
   * request.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.eventId = event_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetResultCache) return false
    if (unknownFields != other.unknownFields) return false
    if (event_id != other.event_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    // For example, with unknown hash u and event_id 5, Long.hashCode gives 5, so the result is
    // u*37+5.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "event_id=$event_id"
    return result.joinToString(prefix = "GetResultCache{", separator = ", ", postfix = "}")
  }

  fun copy(event_id: Long = this.event_id, unknownFields: ByteString = this.unknownFields):
      GetResultCache = GetResultCache(event_id, unknownFields)

  class Builder : Message.Builder<GetResultCache, Builder>() {
    @JvmField
    var eventId: Long = 0L

    override fun build(): GetResultCache {
      return GetResultCache(
        eventId, buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetResultCache> =
      object : ProtoAdapter<GetResultCache>(
        FieldEncoding.LENGTH_DELIMITED,
        GetResultCache::class,
        "type.googleapis.com/insta360.messages.GetResultCache",
        Syntax.PROTO_3,
        null,
        "commands/get_result_cache.proto"
      ) {
        // Tag 1 as a varint needs one key byte; event_id 300 needs two varint bytes, so it adds 3
        // to the unknown-byte count.
        override fun encodedSize(value: GetResultCache): Int {
          var size = value.unknownFields.size
          if (value.event_id != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.event_id)
          return size
        }

        override fun encode(writer: ReverseProtoWriter, value: GetResultCache) {
          writer.writeBytes(value.unknownFields)
          // Zero is skipped to match encodedSize and the forward encoder; the reader fills 0 back
          // in.
          if (value.event_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.event_id)
        }

        override fun encode(writer: ProtoWriter, value: GetResultCache) {
          if (value.event_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.event_id)
          writer.writeBytes(value.unknownFields)
        }

        override fun decode(reader: ProtoReader): GetResultCache {
          var event_id: Long = 0L
          val unknownFields = reader.beginMessage()
          while (true) {
            when (val tag = reader.nextTag()) {
              -1 -> break
              // A repeated tag 1 overwrites the earlier value, so the last occurrence wins.
              1 -> event_id = ProtoAdapter.UINT64.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return GetResultCache(
            event_id = event_id,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
          )
        }

        // Only the unknown bytes are dropped; event_id is kept as it is.
        override fun redact(value: GetResultCache): GetResultCache = value.copy(
          unknownFields = ByteString.EMPTY
        )
      }

    private const val serialVersionUID: Long = 0L
  }
}
