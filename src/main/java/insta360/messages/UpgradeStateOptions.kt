/*
 * Holds a proto3 message with two Upgrage_State enum fields, state and error_code, plus
 * unknownFields, the wire bytes it did not recognise. The companion ADAPTER writes a field only
 * when it differs from UPGRADE_STATE_IDLE, as a varint under tag 1 or 2. Decoding starts both
 * fields at IDLE and keeps unrecognised tags and unlisted enum codes in unknownFields, so they are
 * written back on re-encoding. Instances are immutable: Builder, newBuilder and copy are how
 * altered values are made, and hashCode is computed once and cached.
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
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import insta360.messages.UpgradeStateOptions.Upgrage_State.UPGRADE_STATE_IDLE
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * error_code uses the same Upgrage_State enum as state. Both default to UPGRADE_STATE_IDLE, the
 * value left off the wire.
 */
public class UpgradeStateOptions(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.UpgradeStateOptions\$Upgrage_State#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val state: Upgrage_State = UPGRADE_STATE_IDLE,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.UpgradeStateOptions\$Upgrage_State#ADAPTER",
    jsonName = "errorCode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  public val error_code: Upgrage_State = UPGRADE_STATE_IDLE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UpgradeStateOptions, UpgradeStateOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries unknownFields across as well, so build() on an unmodified builder gives a message
   * equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.error_code = error_code
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in the comparison. Two messages with equal state and error_code but
   * different retained bytes are unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpgradeStateOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    if (error_code != other.error_code) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning "not yet computed". A
   * hash that really comes out as 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + error_code.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists both fields even when they are IDLE. unknownFields are left out of the text.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    result += """error_code=$error_code"""
    return result.joinToString(prefix = "UpgradeStateOptions{", separator = ", ", postfix = "}")
  }

  public fun copy(
    state: Upgrage_State = this.state,
    error_code: Upgrage_State = this.error_code,
    unknownFields: ByteString = this.unknownFields,
  ): UpgradeStateOptions = UpgradeStateOptions(state, error_code, unknownFields)

  /**
   * The builder fields start at IDLE. The setters return the builder for chaining, and build()
   * attaches any bytes added through addUnknownFields.
   */
  public class Builder : Message.Builder<UpgradeStateOptions, Builder>() {
    @JvmField
    public var state: Upgrage_State = UPGRADE_STATE_IDLE

    @JvmField
    public var error_code: Upgrage_State = UPGRADE_STATE_IDLE

    public fun state(state: Upgrage_State): Builder {
      this.state = state
      return this
    }

    public fun error_code(error_code: Upgrage_State): Builder {
      this.error_code = error_code
      return this
    }

    public override fun build(): UpgradeStateOptions = UpgradeStateOptions(
      state = state,
      error_code = error_code,
      unknownFields = buildUnknownFields())
  }

  /**
   * The codes run without gaps from 0 to 23.
   */
  public enum class Upgrage_State(
    public override val `value`: Int,
  ) : WireEnum {
    UPGRADE_STATE_IDLE(0),
    UPGRADE_STATE_PRE_NOFILE(1),
    UPGRADE_STATE_GET_FILE_LIST_ERROR(2),
    UPGRADE_STATE_PRE_CAME_NOPOWER(3),
    UPGRADE_STATE_PRE_CASE_NOPOWER(4),
    UPGRADE_STATE_ING_UNPACK(5),
    UPGRADE_STATE_ING_UNPACK_ERROR(6),
    UPGRADE_STATE_ING_CHECK_MD5_ERROR(7),
    UPGRADE_STATE_ING_CASE_FW_START(8),
    UPGRADE_STATE_ING_CASE_FW_ERROR(9),
    UPGRADE_STATE_ING_CASE_BT_FW_START(10),
    UPGRADE_STATE_ING_CASE_BT_FW_ERROR(11),
    UPGRADE_STATE_ING_CAME_BT_FW_START(12),
    UPGRADE_STATE_ING_CAME_BT_FW_ERROR(13),
    UPGRADE_STATE_ING_CAME_FW_START(14),
    UPGRADE_STATE_VERSION_CHECK_SUCCESS(15),
    UPGRADE_STATE_VERSION_CHECK_FAILED(16),
    UPGRADE_STATE_ING_FW_UPLOAD(17),
    UPGRADE_STATE_FW_UPLOAD_FAILED(18),
    UPGRADE_STATE_FW_UPLOAD_SUCCESS(19),
    UPGRADE_STATE_PRE_USB_SHAKEHANDS_FAIL(20),
    UPGRADE_STATE_PRE_BT_SHAKEHANDS_FAIL(21),
    UPGRADE_STATE_CAME_AND_CASE_NOPOWER(22),
    UPGRADE_STATE_ING_CAME_BT_FW_DOUBLE_START(23),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Upgrage_State> = object : EnumAdapter<Upgrage_State>(
        Upgrage_State::class,
        Syntax.PROTO_3,
        UPGRADE_STATE_IDLE
      ) {
        override fun fromValue(`value`: Int): Upgrage_State? = Upgrage_State.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Upgrage_State? = when (value) {
        0 -> UPGRADE_STATE_IDLE
        1 -> UPGRADE_STATE_PRE_NOFILE
        2 -> UPGRADE_STATE_GET_FILE_LIST_ERROR
        3 -> UPGRADE_STATE_PRE_CAME_NOPOWER
        4 -> UPGRADE_STATE_PRE_CASE_NOPOWER
        5 -> UPGRADE_STATE_ING_UNPACK
        6 -> UPGRADE_STATE_ING_UNPACK_ERROR
        7 -> UPGRADE_STATE_ING_CHECK_MD5_ERROR
        8 -> UPGRADE_STATE_ING_CASE_FW_START
        9 -> UPGRADE_STATE_ING_CASE_FW_ERROR
        10 -> UPGRADE_STATE_ING_CASE_BT_FW_START
        11 -> UPGRADE_STATE_ING_CASE_BT_FW_ERROR
        12 -> UPGRADE_STATE_ING_CAME_BT_FW_START
        13 -> UPGRADE_STATE_ING_CAME_BT_FW_ERROR
        14 -> UPGRADE_STATE_ING_CAME_FW_START
        15 -> UPGRADE_STATE_VERSION_CHECK_SUCCESS
        16 -> UPGRADE_STATE_VERSION_CHECK_FAILED
        17 -> UPGRADE_STATE_ING_FW_UPLOAD
        18 -> UPGRADE_STATE_FW_UPLOAD_FAILED
        19 -> UPGRADE_STATE_FW_UPLOAD_SUCCESS
        20 -> UPGRADE_STATE_PRE_USB_SHAKEHANDS_FAIL
        21 -> UPGRADE_STATE_PRE_BT_SHAKEHANDS_FAIL
        22 -> UPGRADE_STATE_CAME_AND_CASE_NOPOWER
        23 -> UPGRADE_STATE_ING_CAME_BT_FW_DOUBLE_START
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<UpgradeStateOptions> = object :
        ProtoAdapter<UpgradeStateOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpgradeStateOptions::class, 
      "type.googleapis.com/insta360.messages.UpgradeStateOptions", 
      PROTO_3, 
      null, 
      "fw_upgrade_state.proto"
    ) {
      // Sums the retained bytes and each non-IDLE field. For example, state
      // UPGRADE_STATE_ING_UNPACK (5) takes 1 key byte plus 1 value byte, so with error_code at
      // IDLE and no unknown bytes the size is 2.
      public override fun encodedSize(`value`: UpgradeStateOptions): Int {
        var size = value.unknownFields.size
        if (value.state != UPGRADE_STATE_IDLE) size += Upgrage_State.ADAPTER.encodedSizeWithTag(1, value.state)
        if (value.error_code != UPGRADE_STATE_IDLE) size +=
            Upgrage_State.ADAPTER.encodedSizeWithTag(2, value.error_code)
        return size
      }

      // Forward order: tag 1, then tag 2, then the retained unknown bytes.
      public override fun encode(writer: ProtoWriter, `value`: UpgradeStateOptions) {
        if (value.state != UPGRADE_STATE_IDLE) Upgrage_State.ADAPTER.encodeWithTag(writer, 1,
            value.state)
        if (value.error_code != UPGRADE_STATE_IDLE) Upgrage_State.ADAPTER.encodeWithTag(writer, 2,
            value.error_code)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its buffer from the end, so the steps run in reverse. This
      // yields the same byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: UpgradeStateOptions) {
        writer.writeBytes(value.unknownFields)
        if (value.error_code != UPGRADE_STATE_IDLE) Upgrage_State.ADAPTER.encodeWithTag(writer, 2,
            value.error_code)
        if (value.state != UPGRADE_STATE_IDLE) Upgrage_State.ADAPTER.encodeWithTag(writer, 1,
            value.state)
      }

      public override fun decode(reader: ProtoReader): UpgradeStateOptions {
        var state: Upgrage_State = UPGRADE_STATE_IDLE
        var error_code: Upgrage_State = UPGRADE_STATE_IDLE
        // forEachTag loops until the message ends and returns the bytes collected by
        // readUnknownField and addUnknownField as unknownFields. If a tag repeats, the later value
        // overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              state = Upgrage_State.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unlisted code, such as 30, cannot become a constant. It is stored as a varint
              // unknown field under its own tag, the field stays at its previous value, and the
              // code reaches the wire again on encode.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              error_code = Upgrage_State.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return UpgradeStateOptions(
          state = state,
          error_code = error_code,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are dropped. state and error_code are kept as they are.
      public override fun redact(`value`: UpgradeStateOptions): UpgradeStateOptions =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body on a fresh Builder, whose fields start at IDLE, and then builds the message.
     */
    public inline fun build(body: Builder.() -> Unit): UpgradeStateOptions = Builder().apply(body).build()
  }
}
