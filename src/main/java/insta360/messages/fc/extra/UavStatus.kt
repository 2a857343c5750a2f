/*
 * Holds one snapshot of an aircraft's flight status as an immutable proto3 message and converts it
 * to and from the protobuf wire format through the Wire library. The snapshot holds a timestamp, a
 * flight state, a mission and seven boolean module flags. Instances come from the constructor,
 * from copy, or from the mutable Builder, whose build() passes its fields and any buffered unknown
 * fields to the constructor. The companion ADAPTER writes fields 1 to 10 but skips each one equal
 * to its proto3 default. It decodes by starting every field at that default and overwriting it as
 * tags arrive, and unrecognised tags or rejected enum numbers are kept in unknownFields so that
 * re-encoding passes them through.
 */
package insta360.messages.fc.extra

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
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * The flight status information of UAV.
 */
class UavStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val timestamp: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.fc.extra.UavStatus${'$'}FlightState#ADAPTER",
    jsonName = "uavState",
    label = OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val uav_state: FlightState = FlightState.GROUND_NORMAL,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.fc.extra.FlightMission#ADAPTER",
    jsonName = "flightMission",
    label = OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val flight_mission: FlightMission = FlightMission.NO_MISSION,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "obstacleAvoidMode",
    label = OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val obstacle_avoid_mode: Boolean = false,
  /**
   * Obstacle-avoid module status
   */
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isObstacleAvoidValid",
    label = OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val is_obstacle_avoid_valid: Boolean = false,
  /**
   * VIO module status
   */
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isVioValid",
    label = OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  val is_vio_valid: Boolean = false,
  /**
   * Tof module status
   */
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isOaTofValid",
    label = OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  val is_oa_tof_valid: Boolean = false,
  /**
   * Vision status of bottom vision.
   */
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isBottomCamOnline",
    label = OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  val is_bottom_cam_online: Boolean = false,
  /**
   * Vision status of front vision.
   */
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isFrontCamOnline",
    label = OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  val is_front_cam_online: Boolean = false,
  /**
   * Vision status of rear vision.
   */
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isRearCamOnline",
    label = OMIT_IDENTITY,
    schemaIndex = 9
  )
  @JvmField
  val is_rear_cam_online: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UavStatus, UavStatus.Builder>(ADAPTER, unknownFields) {
  // Copies all ten fields and the retained unknown bytes into a fresh Builder, so edits there
  // never touch this instance; calling build() on the untouched Builder yields a message equal to
  // this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.uav_state = uav_state
    builder.flight_mission = flight_mission
    builder.obstacle_avoid_mode = obstacle_avoid_mode
    builder.is_obstacle_avoid_valid = is_obstacle_avoid_valid
    builder.is_vio_valid = is_vio_valid
    builder.is_oa_tof_valid = is_oa_tof_valid
    builder.is_bottom_cam_online = is_bottom_cam_online
    builder.is_front_cam_online = is_front_cam_online
    builder.is_rear_cam_online = is_rear_cam_online
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // unknownFields take part in equality, so two messages with identical known values but different
  // retained unknown bytes compare unequal; the field checks run in the same order that hashCode
  // folds them.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UavStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (uav_state != other.uav_state) return false
    if (flight_mission != other.flight_mission) return false
    if (obstacle_avoid_mode != other.obstacle_avoid_mode) return false
    if (is_obstacle_avoid_valid != other.is_obstacle_avoid_valid) return false
    if (is_vio_valid != other.is_vio_valid) return false
    if (is_oa_tof_valid != other.is_oa_tof_valid) return false
    if (is_bottom_cam_online != other.is_bottom_cam_online) return false
    if (is_front_cam_online != other.is_front_cam_online) return false
    if (is_rear_cam_online != other.is_rear_cam_online) return false
    return true
  }

  // The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
  // hash that genuinely works out to 0 is recomputed on every call; the fields are immutable, so
  // the cache never goes stale. Each step multiplies by 37 and adds the next field's hash, e.g. a
  // running value r followed by timestamp 5 becomes r * 37 + 5.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + uav_state.hashCode()
      result = result * 37 + flight_mission.hashCode()
      result = result * 37 + obstacle_avoid_mode.hashCode()
      result = result * 37 + is_obstacle_avoid_valid.hashCode()
      result = result * 37 + is_vio_valid.hashCode()
      result = result * 37 + is_oa_tof_valid.hashCode()
      result = result * 37 + is_bottom_cam_online.hashCode()
      result = result * 37 + is_front_cam_online.hashCode()
      result = result * 37 + is_rear_cam_online.hashCode()
      hashCode = result
    }
    return result
  }

  // All ten fields are printed even when they hold defaults, but unknownFields are not, e.g.
  // "UavStatus{timestamp=0, uav_state=GROUND_NORMAL, ...}".
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp=$timestamp"""
    result += """uav_state=$uav_state"""
    result += """flight_mission=$flight_mission"""
    result += """obstacle_avoid_mode=$obstacle_avoid_mode"""
    result += """is_obstacle_avoid_valid=$is_obstacle_avoid_valid"""
    result += """is_vio_valid=$is_vio_valid"""
    result += """is_oa_tof_valid=$is_oa_tof_valid"""
    result += """is_bottom_cam_online=$is_bottom_cam_online"""
    result += """is_front_cam_online=$is_front_cam_online"""
    result += """is_rear_cam_online=$is_rear_cam_online"""
    return result.joinToString(prefix = "UavStatus{", separator = ", ", postfix = "}")
  }

  // Every argument defaults to this instance's current value, so only the named arguments change;
  // unknownFields are carried over unless replaced, which redact relies on to drop them.
  fun copy(
    timestamp: Long = this.timestamp,
    uav_state: FlightState = this.uav_state,
    flight_mission: FlightMission = this.flight_mission,
    obstacle_avoid_mode: Boolean = this.obstacle_avoid_mode,
    is_obstacle_avoid_valid: Boolean = this.is_obstacle_avoid_valid,
    is_vio_valid: Boolean = this.is_vio_valid,
    is_oa_tof_valid: Boolean = this.is_oa_tof_valid,
    is_bottom_cam_online: Boolean = this.is_bottom_cam_online,
    is_front_cam_online: Boolean = this.is_front_cam_online,
    is_rear_cam_online: Boolean = this.is_rear_cam_online,
    unknownFields: ByteString = this.unknownFields
  ): UavStatus = UavStatus(timestamp, uav_state, flight_mission, obstacle_avoid_mode,
      is_obstacle_avoid_valid, is_vio_valid, is_oa_tof_valid, is_bottom_cam_online,
      is_front_cam_online, is_rear_cam_online, unknownFields)

  // A mutable counterpart whose fields start at the same defaults as the constructor; setters do
  // no validation and return this so that calls can be chained.
  class Builder : Message.Builder<UavStatus, Builder>() {
    // Stored as a signed Long but read and written with the UINT64 adapter, so wire values above
    // Long.MAX_VALUE show up here as negative numbers.
    @JvmField
    var timestamp: Long = 0L

    // GROUND_NORMAL is enum number 0, which the encoder omits, so a state explicitly set to
    // GROUND_NORMAL and one never set produce identical bytes.
    @JvmField
    var uav_state: FlightState = FlightState.GROUND_NORMAL

    @JvmField
    var flight_mission: FlightMission = FlightMission.NO_MISSION

    @JvmField
    var obstacle_avoid_mode: Boolean = false

    @JvmField
    var is_obstacle_avoid_valid: Boolean = false

    @JvmField
    var is_vio_valid: Boolean = false

    @JvmField
    var is_oa_tof_valid: Boolean = false

    @JvmField
    var is_bottom_cam_online: Boolean = false

    @JvmField
    var is_front_cam_online: Boolean = false

    @JvmField
    var is_rear_cam_online: Boolean = false

    // This setter, like each setter below, only assigns its field and returns the same Builder;
    // none of them reads or changes another field.
    fun timestamp(timestamp: Long): Builder {
      this.timestamp = timestamp
      return this
    }

    fun uav_state(uav_state: FlightState): Builder {
      this.uav_state = uav_state
      return this
    }

    fun flight_mission(flight_mission: FlightMission): Builder {
      this.flight_mission = flight_mission
      return this
    }

    fun obstacle_avoid_mode(obstacle_avoid_mode: Boolean): Builder {
      this.obstacle_avoid_mode = obstacle_avoid_mode
      return this
    }

    /**
     * Obstacle-avoid module status
     */
    fun is_obstacle_avoid_valid(is_obstacle_avoid_valid: Boolean): Builder {
      this.is_obstacle_avoid_valid = is_obstacle_avoid_valid
      return this
    }

    /**
     * VIO module status
     */
    fun is_vio_valid(is_vio_valid: Boolean): Builder {
      this.is_vio_valid = is_vio_valid
      return this
    }

    /**
     * Tof module status
     */
    fun is_oa_tof_valid(is_oa_tof_valid: Boolean): Builder {
      this.is_oa_tof_valid = is_oa_tof_valid
      return this
    }

    /**
     * Vision status of bottom vision.
     */
    fun is_bottom_cam_online(is_bottom_cam_online: Boolean): Builder {
      this.is_bottom_cam_online = is_bottom_cam_online
      return this
    }

    /**
     * Vision status of front vision.
     */
    fun is_front_cam_online(is_front_cam_online: Boolean): Builder {
      this.is_front_cam_online = is_front_cam_online
      return this
    }

    /**
     * Vision status of rear vision.
     */
    fun is_rear_cam_online(is_rear_cam_online: Boolean): Builder {
      this.is_rear_cam_online = is_rear_cam_online
      return this
    }

    // buildUnknownFields() returns the unknown bytes added to this Builder, for example by
    // newBuilder, so they survive the round trip into the new message.
    override fun build(): UavStatus = UavStatus(timestamp, uav_state, flight_mission,
        obstacle_avoid_mode, is_obstacle_avoid_valid, is_vio_valid, is_oa_tof_valid,
        is_bottom_cam_online, is_front_cam_online, is_rear_cam_online, buildUnknownFields())
  }

  // The numbers come in blocks of 256 that line up with the name prefixes: 0 to 2, 256, 512 to
  // 513, 768 to 772 and 1024 to 1027. For example, 770 is 3 * 256 + 2, the third RETURNING entry.
  enum class FlightState(
    override val value: Int
  ) : WireEnum {
    GROUND_NORMAL(0),
    COLLISION_GENERAL(1),
    TAKEOFF_ERROR(2),
    TAKEOFFING(256),
    FLYING_MISSION(512),
    FLYING_IDLE(513),
    RETURNING_AUTO(768),
    RETURNING_GESTURE(769),
    RETURNING_LOW_BATTERY(770),
    RETURNING_EMERGENCY(771),
    RETURNING_LOST_SIGNAL(772),
    LANDING_LOW_BATTERY(1024),
    LANDING_PALM(1025),
    LANDING_EMERGENCY(1026),
    LANDING_AUTO(1027);

    companion object {
      /**
       * EnumAdapter treats GROUND_NORMAL as the proto3 identity value and delegates lookup to
       * fromValue. When that lookup yields null, decoding throws EnumConstantNotFoundException,
       * which UavStatus.ADAPTER catches.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<FlightState> = object : EnumAdapter<FlightState>(
        FlightState::class,
        Syntax.PROTO_3,
        GROUND_NORMAL
      ) {
        override fun fromValue(value: Int): FlightState? = FlightState.fromValue(value)
      }

      /**
       * Only exact numbers map to a constant; gap values such as 3, 257 or 514 give null rather
       * than the nearest state.
       */
      @JvmStatic
      fun fromValue(value: Int): FlightState? = when (value) {
        0 -> GROUND_NORMAL
        1 -> COLLISION_GENERAL
        2 -> TAKEOFF_ERROR
        256 -> TAKEOFFING
        512 -> FLYING_MISSION
        513 -> FLYING_IDLE
        768 -> RETURNING_AUTO
        769 -> RETURNING_GESTURE
        770 -> RETURNING_LOW_BATTERY
        771 -> RETURNING_EMERGENCY
        772 -> RETURNING_LOST_SIGNAL
        1024 -> LANDING_LOW_BATTERY
        1025 -> LANDING_PALM
        1026 -> LANDING_EMERGENCY
        1027 -> LANDING_AUTO
        else -> null
      }
    }
  }

  companion object {
    /**
     * The adapter is LENGTH_DELIMITED because a message is embedded in a parent as a
     * length-prefixed byte run. The remaining arguments record the type URL, the proto3 syntax and
     * the schema file that defines it.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<UavStatus> = object : ProtoAdapter<UavStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      UavStatus::class, 
      "type.googleapis.com/insta360.messages.fc.extra.UavStatus", 
      PROTO_3, 
      null, 
      "flight_extra.proto"
    ) {
      // The size starts from the retained unknown bytes and adds key-plus-value bytes only for
      // non-default fields, under the same conditions that both encoders test, so length prefixes
      // match the bytes actually written. For example, timestamp 300 costs 1 key byte plus 2
      // varint bytes, giving 3. A true flag costs 2, and TAKEOFFING (256) costs 1 plus 2, giving
      // 3.
      override fun encodedSize(value: UavStatus): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        if (value.uav_state != FlightState.GROUND_NORMAL) size += FlightState.ADAPTER.encodedSizeWithTag(2, value.uav_state)
        if (value.flight_mission != FlightMission.NO_MISSION) size += FlightMission.ADAPTER.encodedSizeWithTag(3, value.flight_mission)
        if (value.obstacle_avoid_mode != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.obstacle_avoid_mode)
        if (value.is_obstacle_avoid_valid != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.is_obstacle_avoid_valid)
        if (value.is_vio_valid != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_vio_valid)
        if (value.is_oa_tof_valid != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(7, value.is_oa_tof_valid)
        if (value.is_bottom_cam_online != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.is_bottom_cam_online)
        if (value.is_front_cam_online != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(9, value.is_front_cam_online)
        if (value.is_rear_cam_online != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.is_rear_cam_online)
        return size
      }

      // The forward writer emits known fields in ascending tag order and appends the unknown bytes
      // after them.
      override fun encode(writer: ProtoWriter, value: UavStatus) {
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (value.uav_state != FlightState.GROUND_NORMAL) FlightState.ADAPTER.encodeWithTag(writer, 2, value.uav_state)
        if (value.flight_mission != FlightMission.NO_MISSION) FlightMission.ADAPTER.encodeWithTag(writer, 3, value.flight_mission)
        if (value.obstacle_avoid_mode != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.obstacle_avoid_mode)
        if (value.is_obstacle_avoid_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.is_obstacle_avoid_valid)
        if (value.is_vio_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_vio_valid)
        if (value.is_oa_tof_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.is_oa_tof_valid)
        if (value.is_bottom_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.is_bottom_cam_online)
        if (value.is_front_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.is_front_cam_online)
        if (value.is_rear_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_rear_cam_online)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so the steps run mirrored:
      // unknown bytes first, then tags 10 down to 1. The finished output therefore has the same
      // byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: UavStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.is_rear_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_rear_cam_online)
        if (value.is_front_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.is_front_cam_online)
        if (value.is_bottom_cam_online != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.is_bottom_cam_online)
        if (value.is_oa_tof_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.is_oa_tof_valid)
        if (value.is_vio_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_vio_valid)
        if (value.is_obstacle_avoid_valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.is_obstacle_avoid_valid)
        if (value.obstacle_avoid_mode != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.obstacle_avoid_mode)
        if (value.flight_mission != FlightMission.NO_MISSION) FlightMission.ADAPTER.encodeWithTag(writer, 3, value.flight_mission)
        if (value.uav_state != FlightState.GROUND_NORMAL) FlightState.ADAPTER.encodeWithTag(writer, 2, value.uav_state)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      // Each local starts at its proto3 default, so a field absent from the input stays at that
      // default. forEachTag visits each field in input order, and a tag that appears twice keeps
      // its last value because each assignment overwrites. forEachTag also returns every byte
      // routed to the unknown-field buffer.
      override fun decode(reader: ProtoReader): UavStatus {
        var timestamp: Long = 0L
        var uav_state: FlightState = FlightState.GROUND_NORMAL
        var flight_mission: FlightMission = FlightMission.NO_MISSION
        var obstacle_avoid_mode: Boolean = false
        var is_obstacle_avoid_valid: Boolean = false
        var is_vio_valid: Boolean = false
        var is_oa_tof_valid: Boolean = false
        var is_bottom_cam_online: Boolean = false
        var is_front_cam_online: Boolean = false
        var is_rear_cam_online: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            // If the state number has no constant, for example 3, the exception's number is stored
            // as a varint unknown field under tag 2 and uav_state keeps its earlier value.
            // Re-encoding then writes tag 2 with value 3 from unknownFields, after all the known
            // fields.
            2 -> try {
              uav_state = FlightState.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Mission numbers the FlightMission adapter rejects are kept the same way under tag 3,
            // leaving flight_mission at NO_MISSION or at its last accepted value.
            3 -> try {
              flight_mission = FlightMission.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> obstacle_avoid_mode = ProtoAdapter.BOOL.decode(reader)
            5 -> is_obstacle_avoid_valid = ProtoAdapter.BOOL.decode(reader)
            6 -> is_vio_valid = ProtoAdapter.BOOL.decode(reader)
            7 -> is_oa_tof_valid = ProtoAdapter.BOOL.decode(reader)
            8 -> is_bottom_cam_online = ProtoAdapter.BOOL.decode(reader)
            9 -> is_front_cam_online = ProtoAdapter.BOOL.decode(reader)
            10 -> is_rear_cam_online = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Named arguments tie each decoded local to its constructor parameter, so a reordering of
        // the constructor cannot swap two same-typed Boolean flags.
        return UavStatus(
          timestamp = timestamp,
          uav_state = uav_state,
          flight_mission = flight_mission,
          obstacle_avoid_mode = obstacle_avoid_mode,
          is_obstacle_avoid_valid = is_obstacle_avoid_valid,
          is_vio_valid = is_vio_valid,
          is_oa_tof_valid = is_oa_tof_valid,
          is_bottom_cam_online = is_bottom_cam_online,
          is_front_cam_online = is_front_cam_online,
          is_rear_cam_online = is_rear_cam_online,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; no field is marked for redaction, so the timestamp,
      // the state, the mission and all the flags pass through unchanged.
      override fun redact(value: UavStatus): UavStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs body against a fresh Builder and builds the result, e.g. UavStatus.build { timestamp =
     * 5; is_vio_valid = true }; any field the body leaves unset keeps its default.
     */
    fun build(body: Builder.() -> Unit): UavStatus = Builder().apply(body).build()
  }
}
