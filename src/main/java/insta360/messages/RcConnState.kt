/*
 * Wraps one enum field, the connection state, in a proto3 message that ADAPTER can size, encode,
 * decode and redact. Instances come from the constructor, Builder or the companion build block,
 * and newBuilder and copy carry unknownFields so unrecognised bytes survive a round trip. State is
 * written only when it differs from RC_CONN_STATE_TYPE_UNKNOWN, and decode starts from that
 * default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import insta360.messages.RcConnState.RcConnStateType.RC_CONN_STATE_TYPE_UNKNOWN
import okio.ByteString

class RcConnState(
  @field:WireField(
      tag = 1,
      adapter = "insta360.messages.RcConnState${'$'}RcConnStateType#ADAPTER",
      label = OMIT_IDENTITY
  )
  val state: RcConnStateType = RC_CONN_STATE_TYPE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RcConnState, RcConnState.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, so two messages with the same state but different
   * preserved fields are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RcConnState) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    return true
  }

  /**
   * The hash is cached in the Message base field, where 0 means not yet computed, so a hash that
   * works out to 0 is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    return result.joinToString(prefix = "RcConnState{", separator = ", ", postfix = "}")
  }

  fun copy(state: RcConnStateType = this.state, unknownFields: ByteString = this.unknownFields):
      RcConnState = RcConnState(state, unknownFields)

  class Builder : Message.Builder<RcConnState, Builder>() {
    @JvmField
    var state: RcConnStateType = RC_CONN_STATE_TYPE_UNKNOWN

    fun state(state: RcConnStateType): Builder {
      this.state = state
      return this
    }

    // State starts at RC_CONN_STATE_TYPE_UNKNOWN, so building without setting it yields the
    // default message.
    override fun build(): RcConnState = RcConnState(
      state,
      buildUnknownFields()
    )
  }

  enum class RcConnStateType(
    override val value: Int
  ) : WireEnum {
    RC_CONN_STATE_TYPE_UNKNOWN(0),

    RC_CONN_STATE_TYPE_CONNECTED(1),

    RC_CONN_STATE_TYPE_DISCONNECTED(2);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<RcConnStateType> = object : EnumAdapter<RcConnStateType>(
        RcConnStateType::class, Syntax.PROTO_3, RC_CONN_STATE_TYPE_UNKNOWN) {
        override fun fromValue(`value`: Int): RcConnStateType? = RcConnStateType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): RcConnStateType? = when (value) {
        0 -> RC_CONN_STATE_TYPE_UNKNOWN
        1 -> RC_CONN_STATE_TYPE_CONNECTED
        2 -> RC_CONN_STATE_TYPE_DISCONNECTED
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RcConnState> = object : ProtoAdapter<RcConnState>(
      FieldEncoding.LENGTH_DELIMITED, 
      RcConnState::class, 
      "type.googleapis.com/insta360.messages.RcConnState", 
      PROTO_3, 
      null, 
      "tc_single_info.proto"
    ) {
      // For state CONNECTED, the key for tag 1 with varint type is one byte (8) and the value 1 is
      // one byte, so the size is 2 plus the unknown bytes.
      override fun encodedSize(value: RcConnState): Int {
        var size = value.unknownFields.size
        if (value.state != RC_CONN_STATE_TYPE_UNKNOWN) size += RcConnStateType.ADAPTER.encodedSizeWithTag(1, value.state)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RcConnState) {
        if (value.state != RC_CONN_STATE_TYPE_UNKNOWN) RcConnStateType.ADAPTER.encodeWithTag(writer, 1, value.state)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer back to front. Writing the unknown bytes first here
      // makes them land after field 1, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: RcConnState) {
        writer.writeBytes(value.unknownFields)
        if (value.state != RC_CONN_STATE_TYPE_UNKNOWN) RcConnStateType.ADAPTER.encodeWithTag(writer, 1, value.state)
      }

      override fun decode(reader: ProtoReader): RcConnState {
        var state: RcConnStateType = RC_CONN_STATE_TYPE_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unlisted number such as 7 leaves state at UNKNOWN and is kept as a varint unknown
            // field under tag 1, so re-encoding still emits it.
            1 -> try {
              state = RcConnStateType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return RcConnState(
          state = state,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops the unknown bytes; the state is kept as it is.
      override fun redact(value: RcConnState): RcConnState = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs body against a fresh Builder and then builds it, for example build { state =
     * RC_CONN_STATE_TYPE_CONNECTED }.
     */
    fun build(body: Builder.() -> Unit): RcConnState {
      val builder = Builder()
      builder.body()
      return builder.build()
    }

    private const val serialVersionUID: Long = 0L
  }
}
