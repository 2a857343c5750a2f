/*
 * Models a proto3 message with a single enum field, standby_mode, plus the Wire adapter that
 * converts it to and from wire bytes. The message is immutable. Builder, newBuilder and copy
 * create modified instances, and they keep the unknown fields so that unrecognised input is
 * re-emitted when encoded again. The companion ADAPTER emits tag 1 only when standby_mode is not
 * STANDBY_MODE_UNKNOWN and appends the unknown bytes afterward. Decoding begins at
 * STANDBY_MODE_UNKNOWN and assigns each tag 1 it meets, so a repeated tag leaves the last value.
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

public class SetStandbyMode(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SetStandbyMode${'$'}StandbyMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "standbyMode",
    schemaIndex = 0,
  )
  @JvmField
  public val standby_mode: StandbyMode = StandbyMode.STANDBY_MODE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetStandbyMode, SetStandbyMode.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.standby_mode = standby_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetStandbyMode) return false
    // Unrecognised bytes are part of equality, so the same standby_mode with different unknown
    // fields compares unequal.
    if (unknownFields != other.unknownFields) return false
    if (standby_mode != other.standby_mode) return false
    return true
  }

  public override fun hashCode(): Int {
    // A cached value of 0 is treated as not computed, so a genuine 0 hash is recalculated on each
    // call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + standby_mode.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """standby_mode=$standby_mode"""
    return result.joinToString(prefix = "SetStandbyMode{", separator = ", ", postfix = "}")
  }

  /**
   * Each omitted argument keeps the current value, including the unknown fields.
   */
  public fun copy(standby_mode: StandbyMode = this.standby_mode, unknownFields: ByteString =
      this.unknownFields): SetStandbyMode = SetStandbyMode(standby_mode, unknownFields)

  public class Builder : Message.Builder<SetStandbyMode, Builder>() {
    @JvmField
    public var standby_mode: StandbyMode = StandbyMode.STANDBY_MODE_UNKNOWN

    public fun standby_mode(standby_mode: StandbyMode): Builder {
      this.standby_mode = standby_mode
      return this
    }

    // buildUnknownFields returns the bytes added through addUnknownFields, which newBuilder fills
    // from the source message.
    public override fun build(): SetStandbyMode = SetStandbyMode(standby_mode, buildUnknownFields())
  }

  /**
   * value is the wire number; STANDBY_MODE_UNKNOWN (0) is the proto3 default and is omitted when
   * encoding.
   */
  public enum class StandbyMode(
    override val `value`: Int
  ) : WireEnum {
    STANDBY_MODE_UNKNOWN(0),

    STANDBY_MODE_LOW_ENERGY(1),

    STANDBY_MODE_WAKE_UP(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<StandbyMode> = object : EnumAdapter<StandbyMode>(
          StandbyMode::class, Syntax.PROTO_3, STANDBY_MODE_UNKNOWN) {
        override fun fromValue(`value`: Int): StandbyMode? = StandbyMode.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): StandbyMode? = when (value) {
        0 -> STANDBY_MODE_UNKNOWN
        1 -> STANDBY_MODE_LOW_ENERGY
        2 -> STANDBY_MODE_WAKE_UP
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetStandbyMode> = object : ProtoAdapter<SetStandbyMode>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetStandbyMode::class, 
      "type.googleapis.com/insta360.messages.SetStandbyMode", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_standby_mode.proto"
    ) {
      public override fun encodedSize(`value`: SetStandbyMode): Int {
        // STANDBY_MODE_WAKE_UP adds 2 bytes: key 8 for tag 1 as a varint, then value 2.
        var size = value.unknownFields.size
        if (value.standby_mode != StandbyMode.STANDBY_MODE_UNKNOWN) size +=
            StandbyMode.ADAPTER.encodedSizeWithTag(1, value.standby_mode)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: SetStandbyMode): Unit {
        // This uses the same skip test as encodedSize, so the written length agrees with the
        // computed one.
        if (value.standby_mode != StandbyMode.STANDBY_MODE_UNKNOWN) StandbyMode.ADAPTER.encodeWithTag(writer,
            1, value.standby_mode)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: SetStandbyMode): Unit {
        // The reverse writer prepends, so the unknown bytes written here end up after field 1 in
        // the final output.
        writer.writeBytes(value.unknownFields)
        if (value.standby_mode != StandbyMode.STANDBY_MODE_UNKNOWN) StandbyMode.ADAPTER.encodeWithTag(writer,
            1, value.standby_mode)
      }

      public override fun decode(reader: ProtoReader): SetStandbyMode {
        var standby_mode: StandbyMode = StandbyMode.STANDBY_MODE_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              standby_mode = StandbyMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unknown number such as 7 is stored as a varint unknown field, so it is written
              // back on encode while standby_mode keeps its prior value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetStandbyMode(
          standby_mode = standby_mode,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared; standby_mode is left untouched.
      public override fun redact(`value`: SetStandbyMode): SetStandbyMode = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Fields that body leaves unset stay at STANDBY_MODE_UNKNOWN and empty unknown fields.
     */
    public fun build(body: Builder.() -> Unit): SetStandbyMode {
      val builder = Builder()
      builder.body()
      return builder.build()
    }
  }
}
