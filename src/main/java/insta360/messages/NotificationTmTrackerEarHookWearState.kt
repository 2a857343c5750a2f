/*
 * Wraps one enum-typed wear state as a proto3 message, with ADAPTER converting it to and from wire
 * bytes. Decoding turns tag 1 into a TmTrackerEarHookWearStateEnum constant through the enum's own
 * adapter. A number with no matching constant goes into the unknown bytes instead, where both
 * encode paths write it back out. The kTmTrackerEarHookWearUnknown constant is the default, so it
 * is never written and is also what a message without tag 1 decodes to.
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

class NotificationTmTrackerEarHookWearState(
  @field:WireField(tag = 1, adapter = "insta360.messages.TmTrackerEarHookWearStateEnum#ADAPTER", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "wearState", schemaIndex = 0)
  @JvmField
  var wear_state: TmTrackerEarHookWearStateEnum =
      TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown,
  unknown: ByteString = ByteString.EMPTY
) : Message<NotificationTmTrackerEarHookWearState, NotificationTmTrackerEarHookWearState.Builder>(
    ADAPTER, unknown) {
  /**
   * Compares the unknown bytes and the enum constant. Two messages holding the same state can
   * still differ here if one kept an unrecognised enum number among its unknown bytes.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationTmTrackerEarHookWearState) return false
    if (unknownFields != other.unknownFields) return false
    return wear_state == other.wear_state
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Folds the enum constant's hash into the unknown-bytes hash with multiplier 37; the result
      // is also stored in the base class hashCode field.
      result = result * 37 + wear_state.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * The Builder starts from this state and these unknown bytes, so its build() gives an equal
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wearState = this.wear_state
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """wear_state=$wear_state"""
    return result.joinToString(prefix = "NotificationTmTrackerEarHookWearState{", separator = ", ",
        postfix = "}")
  }

  /**
   * Arguments not given keep the current wear_state and unknown bytes.
   */
  fun copy(wear_state: TmTrackerEarHookWearStateEnum = this.wear_state, unknown: ByteString =
      this.unknownFields): NotificationTmTrackerEarHookWearState =
      NotificationTmTrackerEarHookWearState(wear_state, unknown)

  /**
   * Builder fields start at the same default constant as the message, so building without setting
   * wearState writes nothing for tag 1.
   */
  class Builder : Message.Builder<NotificationTmTrackerEarHookWearState, Builder>() {
    @JvmField
    var wearState: TmTrackerEarHookWearStateEnum =
        TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown

    override fun build(): NotificationTmTrackerEarHookWearState =
        NotificationTmTrackerEarHookWearState(wearState, buildUnknownFields())
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<NotificationTmTrackerEarHookWearState> = object :
        ProtoAdapter<NotificationTmTrackerEarHookWearState>(
      FieldEncoding.LENGTH_DELIMITED,
      NotificationTmTrackerEarHookWearState::class,
      "type.googleapis.com/insta360.messages.NotificationTmTrackerEarHookWearState",
      Syntax.PROTO_3, null,
      "notifications/tm_tracker_ear_hook_wear_state.proto"
    ) {
      override fun encodedSize(value: NotificationTmTrackerEarHookWearState): Int {
        var size = value.unknownFields.size
        // Enum constants are single instances, so the identity check against the default constant
        // picks exactly the messages where tag 1 is written. The size must match what the two
        // encode methods produce.
        if (value.wear_state !== TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown) size +=
            TmTrackerEarHookWearStateEnum.ADAPTER.encodedSizeWithTag(1, value.wear_state)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationTmTrackerEarHookWearState) {
        if (value.wear_state !== TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown)
            TmTrackerEarHookWearStateEnum.ADAPTER.encodeWithTag(writer, 1, value.wear_state)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits fields back to front, so unknown fields go first.
      override fun encode(writer: ReverseProtoWriter, value: NotificationTmTrackerEarHookWearState) {
        writer.writeBytes(value.unknownFields)
        if (value.wear_state !== TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown)
            TmTrackerEarHookWearStateEnum.ADAPTER.encodeWithTag(writer, 1, value.wear_state)
      }

      override fun decode(reader: ProtoReader): NotificationTmTrackerEarHookWearState {
        // Starts at the default constant, so a message with no usable tag 1 decodes to
        // kTmTrackerEarHookWearUnknown.
        var wearState: TmTrackerEarHookWearStateEnum =
            TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown
        val unknownFields = reader.beginMessage()
        loop@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@loop
            1 ->
            try {
              // If a number fails to match, wearState keeps the last recognised value or the
              // default. A later valid tag 1 still overwrites it.
              wearState = TmTrackerEarHookWearStateEnum.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown varint fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationTmTrackerEarHookWearState(
            wear_state = wearState,
            unknown = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction drops only the unknown bytes. This also discards any unrecognised enum numbers
      // stored there, while the wear state is kept.
      override fun redact(value: NotificationTmTrackerEarHookWearState):
          NotificationTmTrackerEarHookWearState = value.copy(
        unknown = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
