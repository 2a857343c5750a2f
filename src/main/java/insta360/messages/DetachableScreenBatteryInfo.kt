/*
 * Holds three values (a power-source enum, an unsigned 32-bit level and a connection-state enum)
 * as an immutable proto3 message, and converts it to and from protobuf bytes through the companion
 * ADAPTER. The Builder collects values and build() creates the message; newBuilder() and copy() go
 * the other way. Encoding skips any field equal to its default, so a message with all defaults
 * encodes only its unknown bytes. Bytes the decoder cannot map are kept in unknownFields and
 * written back on encode.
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
 * detachabel_screen电池信息
 */
class DetachableScreenBatteryInfo(
  @field:JvmField
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.DetachableScreenBatteryInfo\$PowerType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "powerType",
    schemaIndex = 0,
  )
  val power_type: insta360.messages.DetachableScreenBatteryInfo.PowerType =
      insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY,
  @field:JvmField
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "batteryLevel",
    schemaIndex = 1,
  )
  val battery_level: Int = 0,
  @field:JvmField
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.DetachableScreenConnectionType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "detachableScreenConnectionState",
    schemaIndex = 2,
  )
  val detachable_screen_connection_state: DetachableScreenConnectionType =
      insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DetachableScreenBatteryInfo, DetachableScreenBatteryInfo.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Copies all three fields and the retained unknown bytes, so calling build() on the result gives
   * a message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.power_type = power_type
    builder.battery_level = battery_level
    builder.detachable_screen_connection_state = detachable_screen_connection_state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Retained unknown bytes count toward equality, so two messages with the same three values but
   * different unknown bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DetachableScreenBatteryInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (power_type != other.power_type) return false
    if (battery_level != other.battery_level) return false
    if (detachable_screen_connection_state != other.detachable_screen_connection_state) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means "not yet computed"; a hash
   * that happens to be 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + power_type.hashCode()
      result = result * 37 + battery_level.hashCode()
      result = result * 37 + detachable_screen_connection_state.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out; an all-default message prints as
   * DetachableScreenBatteryInfo{power_type=BATTERY, battery_level=0,
   * detachable_screen_connection_state=RS_STATE_INIT}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += "power_type=$power_type"
    result += "battery_level=$battery_level"
    result += "detachable_screen_connection_state=$detachable_screen_connection_state"
    return result.joinToString(prefix = "DetachableScreenBatteryInfo{", separator = ", ", postfix =
        "}")
  }

  /**
   * Any argument left out keeps this message's value; redact() relies on this to replace only
   * unknownFields.
   */
  fun copy(
    power_type: insta360.messages.DetachableScreenBatteryInfo.PowerType = this.power_type,
    battery_level: Int = this.battery_level,
    detachable_screen_connection_state: DetachableScreenConnectionType =
        this.detachable_screen_connection_state,
    unknownFields: ByteString = this.unknownFields
  ): DetachableScreenBatteryInfo =
      DetachableScreenBatteryInfo(power_type, battery_level, detachable_screen_connection_state,
      unknownFields)

  /**
   * Mutable counterpart of the message; its defaults match the constructor defaults, so an
   * untouched Builder builds the default message.
   */
  class Builder : Message.Builder<DetachableScreenBatteryInfo, Builder>() {
    @JvmField
    public var power_type: insta360.messages.DetachableScreenBatteryInfo.PowerType =
        insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY

    @JvmField
    public var battery_level: Int = 0

    @JvmField
    public var detachable_screen_connection_state: DetachableScreenConnectionType =
        insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT

    @JvmName("power_type")
    fun power_type(power_type: insta360.messages.DetachableScreenBatteryInfo.PowerType): Builder =
        apply {
      this.power_type = power_type
    }

    @JvmName("battery_level")
    fun battery_level(battery_level: Int): Builder = apply {
      this.battery_level = battery_level
    }

    @JvmName("detachable_screen_connection_state")
    fun detachable_screen_connection_state(detachable_screen_connection_state:
        DetachableScreenConnectionType): Builder = apply {
      this.detachable_screen_connection_state = detachable_screen_connection_state
    }

    // buildUnknownFields() carries over bytes added through addUnknownFields, such as those copied
    // in by newBuilder().
    public override fun build(): DetachableScreenBatteryInfo = DetachableScreenBatteryInfo(power_type, battery_level, detachable_screen_connection_state, buildUnknownFields())
  }

  /**
   * BATTERY has wire value 0, the proto3 default, which is why the adapter never writes it.
   */
  enum class PowerType(
    override val value: Int
  ) : WireEnum {
    /**
     * 电池供电
     */
    BATTERY(0),
    /**
     * 适配器_普通充电
     */
    ADAPTER_NORMAL(1),
    /**
     * 适配器_快充
     */
    ADAPTER_FAST(2),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<PowerType> = object : EnumAdapter<PowerType>(
          PowerType::class,
          Syntax.PROTO_3,
          BATTERY
      ) {
        // Returning null for an unlisted number makes the enum adapter throw
        // EnumConstantNotFoundException, which decode() catches.
        override fun fromValue(value: Int): PowerType? = PowerType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): PowerType? = when (value) {
        0 -> BATTERY
        1 -> ADAPTER_NORMAL
        2 -> ADAPTER_FAST
        else -> null
      }
    }
  }

  companion object {
    /**
     * Length-delimited adapter for proto3 that also records the type URL and the source .proto
     * file name.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<DetachableScreenBatteryInfo> = object :
        ProtoAdapter<DetachableScreenBatteryInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      DetachableScreenBatteryInfo::class, 
      "type.googleapis.com/insta360.messages.DetachableScreenBatteryInfo", 
      Syntax.PROTO_3, 
      null, 
      "detachable_screen_battery.proto"
    ) {
      // Must count exactly the bytes encode() writes, with the same default checks; for example
      // ADAPTER_FAST with level 80 gives 2 + 2 = 4 bytes plus any unknown bytes.
      public override fun encodedSize(`value`: DetachableScreenBatteryInfo): Int {
        var size = value.unknownFields.size
        if (value.power_type != insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY) size += insta360.messages.DetachableScreenBatteryInfo.PowerType.ADAPTER.encodedSizeWithTag(1, value.power_type)
        if (value.battery_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.battery_level)
        if (value.detachable_screen_connection_state != insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT) size += insta360.messages.DetachableScreenConnectionType.ADAPTER.encodedSizeWithTag(3, value.detachable_screen_connection_state)
        return size
      }

      // Writes fields in tag order 1, 2, 3 and appends the retained unknown bytes last.
      public override fun encode(writer: ProtoWriter, `value`: DetachableScreenBatteryInfo) {
        if (value.power_type != insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY) insta360.messages.DetachableScreenBatteryInfo.PowerType.ADAPTER.encodeWithTag(writer, 1, value.power_type)
        if (value.battery_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.battery_level)
        if (value.detachable_screen_connection_state != insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT) insta360.messages.DetachableScreenConnectionType.ADAPTER.encodeWithTag(writer, 3, value.detachable_screen_connection_state)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so steps run in the opposite order
      // (unknown bytes, then tags 3, 2, 1) to yield the same byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: DetachableScreenBatteryInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.detachable_screen_connection_state != insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT) insta360.messages.DetachableScreenConnectionType.ADAPTER.encodeWithTag(writer, 3, value.detachable_screen_connection_state)
        if (value.battery_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.battery_level)
        if (value.power_type != insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY) insta360.messages.DetachableScreenBatteryInfo.PowerType.ADAPTER.encodeWithTag(writer, 1, value.power_type)
      }

      // Each field starts at its default, so a tag missing from the input leaves the default; if a
      // tag appears more than once, the last value read is kept.
      public override fun decode(reader: ProtoReader): DetachableScreenBatteryInfo {
        var power_type: insta360.messages.DetachableScreenBatteryInfo.PowerType =
            insta360.messages.DetachableScreenBatteryInfo.PowerType.BATTERY
        var battery_level: Int = 0
        var detachable_screen_connection_state: DetachableScreenConnectionType =
            insta360.messages.DetachableScreenConnectionType.RS_STATE_INIT
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unlisted number, such as 7, leaves power_type at BATTERY and is stored as an
            // unknown varint under tag 1, so re-encoding still emits it.
            1 -> try {
              power_type = insta360.messages.DetachableScreenBatteryInfo.PowerType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // uint32 is held in a signed Int, so wire values of 2^31 or more read as negative
            // numbers.
            2 -> battery_level = ProtoAdapter.UINT32.decode(reader)
            3 -> try {
              detachable_screen_connection_state = insta360.messages.DetachableScreenConnectionType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return DetachableScreenBatteryInfo(
          power_type = power_type,
          battery_level = battery_level,
          detachable_screen_connection_state = detachable_screen_connection_state,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; all three typed values pass through unchanged.
      public override fun redact(`value`: DetachableScreenBatteryInfo): DetachableScreenBatteryInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Builds from a Builder lambda, for example build { battery_level = 50 }, with the other
     * fields left at their defaults.
     */
    fun build(body: Builder.() -> Unit): DetachableScreenBatteryInfo = Builder().apply(body).build()
  }
}
