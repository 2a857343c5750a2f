/*
 * Holds one button state as a proto3 message and converts it to and from the wire format through
 * Wire. ADAPTER writes the state as field 1 only when it is not BUTTON_UNKNOWN. On decode, a
 * missing field leaves the state at BUTTON_UNKNOWN. Builder, copy and newBuilder all produce fresh
 * immutable instances. They carry the unknown field bytes along, so those bytes survive a decode
 * followed by a re-encode.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

/**
 * OMIT_IDENTITY treats BUTTON_UNKNOWN as the proto3 default and leaves it off the wire. So a
 * decoded message with no field 1 equals one built with no arguments.
 */
class ButtonStatus(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.ButtonStatus${'$'}ButtonState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val state: ButtonState = ButtonStatus.ButtonState.BUTTON_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ButtonStatus, ButtonStatus.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ButtonStatus) return false
    // Unknown field bytes count toward equality. Two messages with the same state but different
    // preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    return state == other.state
  }

  override fun hashCode(): Int {
    var result = hashCode
    // Zero marks the cached hash as not yet computed. If the real hash is zero, it is recomputed
    // on every call, with the same result.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    return result.joinToString(prefix = "ButtonStatus{", separator = ", ", postfix = "}")
  }

  fun copy(state: ButtonState = this.state, unknownFields: ByteString = this.unknownFields): ButtonStatus = ButtonStatus(state, unknownFields)

  /**
   * newBuilder and the companion build both use this mutable form. build combines the current
   * state and the collected unknown fields into a new message.
   */
  class Builder : Message.Builder<ButtonStatus, Builder>() {
    @JvmField
    var state: ButtonState = ButtonStatus.ButtonState.BUTTON_UNKNOWN

    fun state(state: ButtonState): Builder {
      this.state = state
      return this
    }

    override fun build(): ButtonStatus = ButtonStatus(
      state = state,
      unknownFields = buildUnknownFields(),
    )
  }

  enum class ButtonState(
    override val value: Int,
  ) : WireEnum {
    BUTTON_UNKNOWN(0),

    BUTTON_POWER_DONW(1),

    BUTTON_SHOOT_DONW(2),

    BUTTON_BOTH_DONW(3),

    BUTTON_NONE_DONW(4),

    BUTTON_POWER_PRESS_1S(5),

    BUTTON_POWER_PRESS_2S(6),

    BUTTON_POWER_DOUBLE_CLICK(7),

    BUTTON_SHOOT_PRESS_1S(8),

    BUTTON_SHOOT_DOUBLE_CLICK(9),

    BUTTON_MODESW_DONW(10),

    BUTTON_MODESW_PRESS_1S(11),

    BUTTON_MODESW_DOUBLE_CLICK(12),

    BUTTON_USRCSTM_DONW(13),

    BUTTON_USRCSTM_PRESS_1S(14),

    BUTTON_USRCSTM_DOUBLE_CLICK(15),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ButtonState> = object :
          EnumAdapter<ButtonState>(ButtonState::class, Syntax.PROTO_3, BUTTON_UNKNOWN) {
        override fun fromValue(`value`: Int): ButtonState? = ButtonState.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): ButtonState? = when (value) {
        0 -> BUTTON_UNKNOWN
        1 -> BUTTON_POWER_DONW
        2 -> BUTTON_SHOOT_DONW
        3 -> BUTTON_BOTH_DONW
        4 -> BUTTON_NONE_DONW
        5 -> BUTTON_POWER_PRESS_1S
        6 -> BUTTON_POWER_PRESS_2S
        7 -> BUTTON_POWER_DOUBLE_CLICK
        8 -> BUTTON_SHOOT_PRESS_1S
        9 -> BUTTON_SHOOT_DOUBLE_CLICK
        10 -> BUTTON_MODESW_DONW
        11 -> BUTTON_MODESW_PRESS_1S
        12 -> BUTTON_MODESW_DOUBLE_CLICK
        13 -> BUTTON_USRCSTM_DONW
        14 -> BUTTON_USRCSTM_PRESS_1S
        15 -> BUTTON_USRCSTM_DOUBLE_CLICK
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonStatus> = object : ProtoAdapter<ButtonStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      ButtonStatus::class, 
      "type.googleapis.com/insta360.messages.ButtonStatus", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_current_button_status.proto"
    ) {
      override fun encodedSize(`value`: ButtonStatus): Int {
        var size = value.unknownFields.size
        if (value.state != ButtonStatus.ButtonState.BUTTON_UNKNOWN) size +=
            ButtonStatus.ButtonState.ADAPTER.encodedSizeWithTag(1, value.state)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ButtonStatus) {
        // For example, BUTTON_SHOOT_DONW (value 2) writes tag byte 0x08 and then varint 2. That is
        // two bytes, matching what encodedSize adds.
        if (value.state != ButtonStatus.ButtonState.BUTTON_UNKNOWN) ButtonStatus.ButtonState.ADAPTER.encodeWithTag(writer, 1, value.state)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end backward. Writing the unknown bytes first puts them
      // after field 1, giving the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ButtonStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.state != ButtonStatus.ButtonState.BUTTON_UNKNOWN) ButtonStatus.ButtonState.ADAPTER.encodeWithTag(writer, 1, value.state)
      }

      override fun decode(reader: ProtoReader): ButtonStatus {
        var state: ButtonStatus.ButtonState = ButtonStatus.ButtonState.BUTTON_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              state = ButtonStatus.ButtonState.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return ButtonStatus(
          state = state,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops the unknown bytes; the state is kept.
      override fun redact(`value`: ButtonStatus): ButtonStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs block on a fresh Builder and then builds, e.g. build { state =
     * ButtonState.BUTTON_POWER_PRESS_1S }.
     */
    inline fun build(block: Builder.() -> Unit): ButtonStatus = Builder().apply(block).build()
  }
}
