/*
 * Reports a live broadcast's status and error code as a two-field proto3 message, converted to and
 * from bytes by the Wire `ADAPTER` in the companion object. A field equal to its default is never
 * encoded, so the default status and error value cost no bytes. On decode, enum numbers the local
 * enums lack are kept as raw unknown fields instead of being lost. Changed instances come from
 * `copy` or from `newBuilder` followed by `build()`.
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
 * Both fields default to their identity constants, which `OMIT_IDENTITY` leaves off the wire, so
 * an absent field and an explicitly default one decode alike.
 */
class LiveBroadCastStatus(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.LiveStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveStatus",
    schemaIndex = 0,
  )
  @JvmField
  val live_status: LiveStatus = LiveStatus.LIVE_STATUS_IDLE,
  @WireField(
    tag = 2,
    adapter = "insta360.messages.LiveErrorCode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveErrorCode",
    schemaIndex = 1,
  )
  @JvmField
  val live_error_code: LiveErrorCode = LiveErrorCode.LIVE_ERROR_NONE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LiveBroadCastStatus, LiveBroadCastStatus.Builder>(ADAPTER, unknownFields) {

  /**
   * Seeds the builder with both fields and the unknown bytes, so an unedited `build()` gives an
   * equal message.
   */
  override fun newBuilder() = Builder().apply {
    liveStatus = live_status
    liveErrorCode = live_error_code
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LiveBroadCastStatus) return false
    // Unknown bytes take part in equality, so a message carrying unrecognised enum numbers differs
    // from one without them.
    if (unknownFields != other.unknownFields) return false
    if (live_status != other.live_status) return false
    if (live_error_code != other.live_error_code) return false
    return true
  }

  override fun hashCode(): Int {
    // A cached value of 0 means not yet computed, so a hash that truly equals 0 is recomputed on
    // each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + live_status.hashCode()
      result = result * 37 + live_error_code.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are enums and print by constant name. The unknown bytes are left out of the
    // text.
    result += """live_status=$live_status"""
    result += """live_error_code=$live_error_code"""
    return result.joinToString(prefix = "LiveBroadCastStatus{", separator = ", ", postfix = "}")
  }

  fun copy(
    live_status: LiveStatus = this.live_status,
    live_error_code: LiveErrorCode = this.live_error_code,
    unknownFields: ByteString = this.unknownFields,
  ): LiveBroadCastStatus = LiveBroadCastStatus(live_status, live_error_code, unknownFields)

  /**
   * Mutable fields start at the constructor defaults, and `build()` copies them into a new
   * immutable message.
   */
  class Builder : Message.Builder<LiveBroadCastStatus, Builder>() {
    @JvmField
    var liveStatus: LiveStatus = LiveStatus.LIVE_STATUS_IDLE

    @JvmField
    var liveErrorCode: LiveErrorCode = LiveErrorCode.LIVE_ERROR_NONE

    override fun build(): LiveBroadCastStatus = LiveBroadCastStatus(
      live_status = liveStatus,
      live_error_code = liveErrorCode,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveBroadCastStatus> = object :
        ProtoAdapter<LiveBroadCastStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      LiveBroadCastStatus::class, 
      "type.googleapis.com/insta360.messages.LiveBroadCastStatus", 
      Syntax.PROTO_3, 
      null, 
      "notifications/live_broadcast_status.proto"
    ) {
      // Uses the same default checks as the encoders, so the size counts exactly the bytes
      // written. A message at both defaults with no unknown bytes has size 0.
      override fun encodedSize(value: LiveBroadCastStatus): Int {
        var size = value.unknownFields.size
        if (value.live_status != LiveStatus.LIVE_STATUS_IDLE) size +=
            LiveStatus.ADAPTER.encodedSizeWithTag(1, value.live_status)
        if (value.live_error_code != LiveErrorCode.LIVE_ERROR_NONE) size +=
            LiveErrorCode.ADAPTER.encodedSizeWithTag(2, value.live_error_code)
        return size
      }

      // The reverse writer builds the output back to front, so fields go in last-to-first.
      override fun encode(writer: ReverseProtoWriter, value: LiveBroadCastStatus) {
        // Unknown bytes go first so that they land after tags 1 and 2 in the finished buffer.
        writer.writeBytes(value.unknownFields)
        if (value.live_error_code != LiveErrorCode.LIVE_ERROR_NONE)
            LiveErrorCode.ADAPTER.encodeWithTag(writer, 2, value.live_error_code)
        if (value.live_status != LiveStatus.LIVE_STATUS_IDLE)
            LiveStatus.ADAPTER.encodeWithTag(writer, 1, value.live_status)
      }

      // Writes tag 1, then tag 2, then the retained unknown bytes.
      override fun encode(writer: ProtoWriter, value: LiveBroadCastStatus) {
        if (value.live_status != LiveStatus.LIVE_STATUS_IDLE)
            LiveStatus.ADAPTER.encodeWithTag(writer, 1, value.live_status)
        if (value.live_error_code != LiveErrorCode.LIVE_ERROR_NONE)
            LiveErrorCode.ADAPTER.encodeWithTag(writer, 2, value.live_error_code)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): LiveBroadCastStatus {
        // Absent tags leave these defaults in place. For a repeated tag, the last value read wins.
        var live_status: LiveStatus = LiveStatus.LIVE_STATUS_IDLE
        var live_error_code: LiveErrorCode = LiveErrorCode.LIVE_ERROR_NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognised status number leaves `live_status` at its default and is saved as a
            // VARINT unknown field under tag 1, so it survives re-encoding.
            1 -> try {
              live_status = LiveStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Each enum gets its own catch, so an unknown status number does not stop a valid
            // error code from being read, and the reverse also holds.
            2 -> try {
              live_error_code = LiveErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return LiveBroadCastStatus(
          live_status = live_status,
          live_error_code = live_error_code,
          unknownFields = unknownFields
        )
      }

      // Redaction clears only the unknown bytes. Both enum fields are returned as they are.
      override fun redact(`value`: LiveBroadCastStatus): LiveBroadCastStatus =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
