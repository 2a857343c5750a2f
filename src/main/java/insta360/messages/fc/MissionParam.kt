/*
 * Defines a proto3 message that holds up to thirteen optional nested parameter messages, each
 * under its own field tag (1, then 3 through 14), plus any unrecognised bytes kept in
 * unknownFields. Instances are immutable. Changes go through copy or, from Java, through
 * newBuilder and Builder, whose build call creates a new instance. The companion ADAPTER is the
 * single path for sizing, encoding and decoding. encodedSize and both encode overloads hand each
 * present field to that field type's own ADAPTER, and decode builds a new instance from whatever
 * tags arrive. Nothing in the shown code makes the fields exclusive, so several may be set at
 * once.
 */
package insta360.messages.fc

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
 * Each constructor parameter is one field, and null means the field is absent. With OMIT_IDENTITY,
 * a null field contributes no bytes when encoded. Each WireField names the ADAPTER used for its
 * field. schemaIndex follows declaration order 0 to 12, while the tags skip 2.
 */
public class MissionParam(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.FollowMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "followMissionParam",
    schemaIndex = 0,
  )
  public val follow_mission_param: FollowMissionParam? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.fc.ManualMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "manualMissionParam",
    schemaIndex = 1,
  )
  public val manual_mission_param: ManualMissionParam? = null,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.fc.PlanActionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "planActionParam",
    schemaIndex = 2,
  )
  public val plan_action_param: PlanActionParam? = null,
  @field:WireField(
    tag = 5,
    adapter = "insta360.messages.fc.PresetOrbitParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "presetOrbitParam",
    schemaIndex = 3,
  )
  public val preset_orbit_param: PresetOrbitParam? = null,
  @field:WireField(
    tag = 6,
    adapter = "insta360.messages.fc.PresetRetreatParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "presetRetreatParam",
    schemaIndex = 4,
  )
  public val preset_retreat_param: PresetRetreatParam? = null,
  @field:WireField(
    tag = 7,
    adapter = "insta360.messages.fc.PresetRocketParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "presetRocketParam",
    schemaIndex = 5,
  )
  public val preset_rocket_param: PresetRocketParam? = null,
  @field:WireField(
    tag = 8,
    adapter = "insta360.messages.fc.PresetSpiralParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "presetSpiralParam",
    schemaIndex = 6,
  )
  public val preset_spiral_param: PresetSpiralParam? = null,
  @field:WireField(
    tag = 9,
    adapter = "insta360.messages.fc.PresetCommetParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "presetCometParam",
    schemaIndex = 7,
  )
  public val preset_comet_param: PresetCommetParam? = null,
  @field:WireField(
    tag = 10,
    adapter = "insta360.messages.fc.CombineMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "combineMissionParam",
    schemaIndex = 8,
  )
  public val combine_mission_param: CombineMissionParam? = null,
  @field:WireField(
    tag = 11,
    adapter = "insta360.messages.fc.CreativeMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "creativeMissionParam",
    schemaIndex = 9,
  )
  public val creative_mission_param: CreativeMissionParam? = null,
  @field:WireField(
    tag = 12,
    adapter = "insta360.messages.fc.SelfieStickMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "selfieStickMissionParam",
    schemaIndex = 10,
  )
  public val selfie_stick_mission_param: SelfieStickMissionParam? = null,
  @field:WireField(
    tag = 13,
    adapter = "insta360.messages.fc.CyclingMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cyclingMissionParam",
    schemaIndex = 11,
  )
  public val cycling_mission_param: CyclingMissionParam? = null,
  @field:WireField(
    tag = 14,
    adapter = "insta360.messages.fc.SkiMissionParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "skiMissionParam",
    schemaIndex = 12,
  )
  public val ski_mission_param: SkiMissionParam? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionParam, MissionParam.Builder>(ADAPTER, unknownFields) {
  // The HIDDEN level keeps newBuilder out of reach of Kotlin callers, who use copy instead; Java
  // code still sees and calls it.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Copies every field and the retained unknown bytes into a fresh Builder, so building it
  // unchanged yields an instance equal to this one. Nested messages are shared by reference, not
  // deep-copied.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.follow_mission_param = follow_mission_param
    builder.manual_mission_param = manual_mission_param
    builder.plan_action_param = plan_action_param
    builder.preset_orbit_param = preset_orbit_param
    builder.preset_retreat_param = preset_retreat_param
    builder.preset_rocket_param = preset_rocket_param
    builder.preset_spiral_param = preset_spiral_param
    builder.preset_comet_param = preset_comet_param
    builder.combine_mission_param = combine_mission_param
    builder.creative_mission_param = creative_mission_param
    builder.selfie_stick_mission_param = selfie_stick_mission_param
    builder.cycling_mission_param = cycling_mission_param
    builder.ski_mission_param = ski_mission_param
    // Without this step, the unknown bytes would be lost on a round trip through the builder, and
    // the rebuilt message would no longer equal the original.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Structural equality, field by field. Nested fields compare with their own equals, and a null
  // field equals only null.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionParam) return false
    // unknownFields take part in equality. A message decoded from bytes that carry an unhandled
    // tag, such as tag 2, therefore differs from one built directly with the same thirteen fields.
    if (unknownFields != other.unknownFields) return false
    if (follow_mission_param != other.follow_mission_param) return false
    if (manual_mission_param != other.manual_mission_param) return false
    if (plan_action_param != other.plan_action_param) return false
    if (preset_orbit_param != other.preset_orbit_param) return false
    if (preset_retreat_param != other.preset_retreat_param) return false
    if (preset_rocket_param != other.preset_rocket_param) return false
    if (preset_spiral_param != other.preset_spiral_param) return false
    if (preset_comet_param != other.preset_comet_param) return false
    if (combine_mission_param != other.combine_mission_param) return false
    if (creative_mission_param != other.creative_mission_param) return false
    if (selfie_stick_mission_param != other.selfie_stick_mission_param) return false
    if (cycling_mission_param != other.cycling_mission_param) return false
    if (ski_mission_param != other.ski_mission_param) return false
    return true
  }

  // Caches the result in the base class field super.hashCode and uses 0 to mean "not yet
  // computed". If the real hash happens to be 0, it is simply recomputed on every call, with the
  // same result each time.
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Folds the fields in declaration order with a multiplier of 37, and a null field adds 0.
      // Example: with unknown-field hash h and only follow_mission_param set with hash f, result
      // is 37h + f after this line. Each of the twelve remaining null fields then multiplies by 37
      // again, giving (37h + f) * 37^12, with Int overflow wrapping silently.
      result = result * 37 + (follow_mission_param?.hashCode() ?: 0)
      result = result * 37 + (manual_mission_param?.hashCode() ?: 0)
      result = result * 37 + (plan_action_param?.hashCode() ?: 0)
      result = result * 37 + (preset_orbit_param?.hashCode() ?: 0)
      result = result * 37 + (preset_retreat_param?.hashCode() ?: 0)
      result = result * 37 + (preset_rocket_param?.hashCode() ?: 0)
      result = result * 37 + (preset_spiral_param?.hashCode() ?: 0)
      result = result * 37 + (preset_comet_param?.hashCode() ?: 0)
      result = result * 37 + (combine_mission_param?.hashCode() ?: 0)
      result = result * 37 + (creative_mission_param?.hashCode() ?: 0)
      result = result * 37 + (selfie_stick_mission_param?.hashCode() ?: 0)
      result = result * 37 + (cycling_mission_param?.hashCode() ?: 0)
      result = result * 37 + (ski_mission_param?.hashCode() ?: 0)
      // Storing the value lets later calls return after the first check. Concurrent first calls
      // would each compute and store the same value.
      super.hashCode = result
    }
    return result
  }

  // Lists only non-null fields, in declaration order, using each nested message's toString. An
  // empty message prints as MissionParam{}, and one with only the ski field prints as
  // MissionParam{ski_mission_param=...}. unknownFields are never shown.
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (follow_mission_param != null) result += """follow_mission_param=$follow_mission_param"""
    if (manual_mission_param != null) result += """manual_mission_param=$manual_mission_param"""
    if (plan_action_param != null) result += """plan_action_param=$plan_action_param"""
    if (preset_orbit_param != null) result += """preset_orbit_param=$preset_orbit_param"""
    if (preset_retreat_param != null) result += """preset_retreat_param=$preset_retreat_param"""
    if (preset_rocket_param != null) result += """preset_rocket_param=$preset_rocket_param"""
    if (preset_spiral_param != null) result += """preset_spiral_param=$preset_spiral_param"""
    if (preset_comet_param != null) result += """preset_comet_param=$preset_comet_param"""
    if (combine_mission_param != null) result += """combine_mission_param=$combine_mission_param"""
    if (creative_mission_param != null) result += """creative_mission_param=$creative_mission_param"""
    if (selfie_stick_mission_param != null) result += """selfie_stick_mission_param=$selfie_stick_mission_param"""
    if (cycling_mission_param != null) result += """cycling_mission_param=$cycling_mission_param"""
    if (ski_mission_param != null) result += """ski_mission_param=$ski_mission_param"""
    return result.joinToString(prefix = "MissionParam{", separator = ", ", postfix = "}")
  }

  // Each argument defaults to the current value. For example, copy(ski_mission_param = null)
  // clears only that field and keeps the others and the unknown bytes. Passing unknownFields =
  // ByteString.EMPTY drops retained unknown data, which is how redact calls it.
  public fun copy(
    follow_mission_param: FollowMissionParam? = this.follow_mission_param,
    manual_mission_param: ManualMissionParam? = this.manual_mission_param,
    plan_action_param: PlanActionParam? = this.plan_action_param,
    preset_orbit_param: PresetOrbitParam? = this.preset_orbit_param,
    preset_retreat_param: PresetRetreatParam? = this.preset_retreat_param,
    preset_rocket_param: PresetRocketParam? = this.preset_rocket_param,
    preset_spiral_param: PresetSpiralParam? = this.preset_spiral_param,
    preset_comet_param: PresetCommetParam? = this.preset_comet_param,
    combine_mission_param: CombineMissionParam? = this.combine_mission_param,
    creative_mission_param: CreativeMissionParam? = this.creative_mission_param,
    selfie_stick_mission_param: SelfieStickMissionParam? = this.selfie_stick_mission_param,
    cycling_mission_param: CyclingMissionParam? = this.cycling_mission_param,
    ski_mission_param: SkiMissionParam? = this.ski_mission_param,
    unknownFields: ByteString = this.unknownFields,
  ): MissionParam = MissionParam(follow_mission_param, manual_mission_param, plan_action_param,
      preset_orbit_param, preset_retreat_param, preset_rocket_param, preset_spiral_param, preset_comet_param,
      combine_mission_param, creative_mission_param, selfie_stick_mission_param, cycling_mission_param,
      ski_mission_param, unknownFields)

  // Mutable counterpart of the message for Java callers. @JvmField exposes each field as a plain
  // public Java field with no getter or setter. Fields start as null, and build can be called
  // repeatedly, each call producing a new independent instance from the current field values.
  public class Builder : Message.Builder<MissionParam, Builder>() {
    @JvmField
    public var follow_mission_param: FollowMissionParam? = null

    @JvmField
    public var manual_mission_param: ManualMissionParam? = null

    @JvmField
    public var plan_action_param: PlanActionParam? = null

    @JvmField
    public var preset_orbit_param: PresetOrbitParam? = null

    @JvmField
    public var preset_retreat_param: PresetRetreatParam? = null

    @JvmField
    public var preset_rocket_param: PresetRocketParam? = null

    @JvmField
    public var preset_spiral_param: PresetSpiralParam? = null

    @JvmField
    public var preset_comet_param: PresetCommetParam? = null

    @JvmField
    public var combine_mission_param: CombineMissionParam? = null

    @JvmField
    public var creative_mission_param: CreativeMissionParam? = null

    @JvmField
    public var selfie_stick_mission_param: SelfieStickMissionParam? = null

    @JvmField
    public var cycling_mission_param: CyclingMissionParam? = null

    @JvmField
    public var ski_mission_param: SkiMissionParam? = null

    // Unknown bytes come from buildUnknownFields, which returns whatever was added through
    // addUnknownFields, such as the bytes newBuilder copies in.
    override fun build(): MissionParam = MissionParam(
      follow_mission_param = follow_mission_param,
      manual_mission_param = manual_mission_param,
      plan_action_param = plan_action_param,
      preset_orbit_param = preset_orbit_param,
      preset_retreat_param = preset_retreat_param,
      preset_rocket_param = preset_rocket_param,
      preset_spiral_param = preset_spiral_param,
      preset_comet_param = preset_comet_param,
      combine_mission_param = combine_mission_param,
      creative_mission_param = creative_mission_param,
      selfie_stick_mission_param = selfie_stick_mission_param,
      cycling_mission_param = cycling_mission_param,
      ski_mission_param = ski_mission_param,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * One shared adapter for the type. Its arguments declare length-delimited wire encoding, the
     * type URL used when the message is packed into an Any, proto3 syntax, no identity value
     * (null), and the .proto source path.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<MissionParam> = object : ProtoAdapter<MissionParam>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionParam::class, 
      "type.googleapis.com/insta360.messages.fc.MissionParam", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // Must agree byte for byte with both encode overloads, because the writer uses this size to
      // write the length prefix when the message is nested. encodedSizeWithTag returns 0 for a
      // null value, so absent fields add nothing. A present field adds its tag, its length prefix
      // and its nested size, and unknownFields count as raw bytes.
      override fun encodedSize(value: MissionParam): Int {
        var size = value.unknownFields.size
        size += FollowMissionParam.ADAPTER.encodedSizeWithTag(1,
            value.follow_mission_param)
        size += ManualMissionParam.ADAPTER.encodedSizeWithTag(3,
            value.manual_mission_param)
        size += PlanActionParam.ADAPTER.encodedSizeWithTag(4, value.plan_action_param)
        // Example: if only preset_orbit_param is set and its nested size n is under 128, this adds
        // n + 2. One byte is the tag key for field 5 with length-delimited type, (5 << 3) | 2 =
        // 42, and one byte is the length prefix. The other twelve calls add 0.
        size += PresetOrbitParam.ADAPTER.encodedSizeWithTag(5, value.preset_orbit_param)
        size += PresetRetreatParam.ADAPTER.encodedSizeWithTag(6,
            value.preset_retreat_param)
        size += PresetRocketParam.ADAPTER.encodedSizeWithTag(7, value.preset_rocket_param)
        size += PresetSpiralParam.ADAPTER.encodedSizeWithTag(8, value.preset_spiral_param)
        size += PresetCommetParam.ADAPTER.encodedSizeWithTag(9, value.preset_comet_param)
        size += CombineMissionParam.ADAPTER.encodedSizeWithTag(10,
            value.combine_mission_param)
        size += CreativeMissionParam.ADAPTER.encodedSizeWithTag(11,
            value.creative_mission_param)
        size += SelfieStickMissionParam.ADAPTER.encodedSizeWithTag(12,
            value.selfie_stick_mission_param)
        size += CyclingMissionParam.ADAPTER.encodedSizeWithTag(13,
            value.cycling_mission_param)
        size += SkiMissionParam.ADAPTER.encodedSizeWithTag(14, value.ski_mission_param)
        return size
      }

      // Writes the fields in ascending tag order and skips nulls. It then appends the retained
      // unknown bytes verbatim, so unhandled fields survive a decode and re-encode, but they move
      // to the end.
      override fun encode(writer: ProtoWriter, value: MissionParam) {
        FollowMissionParam.ADAPTER.encodeWithTag(writer, 1, value.follow_mission_param)
        ManualMissionParam.ADAPTER.encodeWithTag(writer, 3, value.manual_mission_param)
        PlanActionParam.ADAPTER.encodeWithTag(writer, 4, value.plan_action_param)
        PresetOrbitParam.ADAPTER.encodeWithTag(writer, 5, value.preset_orbit_param)
        PresetRetreatParam.ADAPTER.encodeWithTag(writer, 6, value.preset_retreat_param)
        PresetRocketParam.ADAPTER.encodeWithTag(writer, 7, value.preset_rocket_param)
        PresetSpiralParam.ADAPTER.encodeWithTag(writer, 8, value.preset_spiral_param)
        PresetCommetParam.ADAPTER.encodeWithTag(writer, 9, value.preset_comet_param)
        CombineMissionParam.ADAPTER.encodeWithTag(writer, 10, value.combine_mission_param)
        CreativeMissionParam.ADAPTER.encodeWithTag(writer, 11, value.creative_mission_param)
        SelfieStickMissionParam.ADAPTER.encodeWithTag(writer, 12, value.selfie_stick_mission_param)
        CyclingMissionParam.ADAPTER.encodeWithTag(writer, 13, value.cycling_mission_param)
        SkiMissionParam.ADAPTER.encodeWithTag(writer, 14, value.ski_mission_param)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so these calls run in exactly
      // the opposite order of the forward encode: unknownFields first, then tag 14 down to tag 1.
      // The result is the same byte layout as the forward encoder. A field added to one method
      // must be inserted at the mirrored position in the other.
      override fun encode(writer: ReverseProtoWriter, value: MissionParam) {
        writer.writeBytes(value.unknownFields)
        SkiMissionParam.ADAPTER.encodeWithTag(writer, 14, value.ski_mission_param)
        CyclingMissionParam.ADAPTER.encodeWithTag(writer, 13, value.cycling_mission_param)
        SelfieStickMissionParam.ADAPTER.encodeWithTag(writer, 12, value.selfie_stick_mission_param)
        CreativeMissionParam.ADAPTER.encodeWithTag(writer, 11, value.creative_mission_param)
        CombineMissionParam.ADAPTER.encodeWithTag(writer, 10, value.combine_mission_param)
        PresetCommetParam.ADAPTER.encodeWithTag(writer, 9, value.preset_comet_param)
        PresetSpiralParam.ADAPTER.encodeWithTag(writer, 8, value.preset_spiral_param)
        PresetRocketParam.ADAPTER.encodeWithTag(writer, 7, value.preset_rocket_param)
        PresetRetreatParam.ADAPTER.encodeWithTag(writer, 6, value.preset_retreat_param)
        PresetOrbitParam.ADAPTER.encodeWithTag(writer, 5, value.preset_orbit_param)
        PlanActionParam.ADAPTER.encodeWithTag(writer, 4, value.plan_action_param)
        ManualMissionParam.ADAPTER.encodeWithTag(writer, 3, value.manual_mission_param)
        FollowMissionParam.ADAPTER.encodeWithTag(writer, 1, value.follow_mission_param)
      }

      // Starts every field as null and lets forEachTag walk the tags of this message. Each known
      // tag decodes a nested message with that type's adapter. Bytes for any other tag are kept
      // through readUnknownField and come back as the ByteString that forEachTag returns.
      override fun decode(reader: ProtoReader): MissionParam {
        var follow_mission_param: FollowMissionParam? = null
        var manual_mission_param: ManualMissionParam? = null
        var plan_action_param: PlanActionParam? = null
        var preset_orbit_param: PresetOrbitParam? = null
        var preset_retreat_param: PresetRetreatParam? = null
        var preset_rocket_param: PresetRocketParam? = null
        var preset_spiral_param: PresetSpiralParam? = null
        var preset_comet_param: PresetCommetParam? = null
        var combine_mission_param: CombineMissionParam? = null
        var creative_mission_param: CreativeMissionParam? = null
        var selfie_stick_mission_param: SelfieStickMissionParam? = null
        var cycling_mission_param: CyclingMissionParam? = null
        var ski_mission_param: SkiMissionParam? = null
        // Tags may arrive in any order. A tag seen twice replaces the earlier value rather than
        // merging with it. Tag 2 has no case here, so it ends up in unknownFields along with every
        // other unrecognised tag.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> follow_mission_param = FollowMissionParam.ADAPTER.decode(reader)
            3 -> manual_mission_param = ManualMissionParam.ADAPTER.decode(reader)
            4 -> plan_action_param = PlanActionParam.ADAPTER.decode(reader)
            5 -> preset_orbit_param = PresetOrbitParam.ADAPTER.decode(reader)
            6 -> preset_retreat_param = PresetRetreatParam.ADAPTER.decode(reader)
            7 -> preset_rocket_param = PresetRocketParam.ADAPTER.decode(reader)
            8 -> preset_spiral_param = PresetSpiralParam.ADAPTER.decode(reader)
            9 -> preset_comet_param = PresetCommetParam.ADAPTER.decode(reader)
            10 -> combine_mission_param = CombineMissionParam.ADAPTER.decode(reader)
            11 -> creative_mission_param = CreativeMissionParam.ADAPTER.decode(reader)
            12 -> selfie_stick_mission_param = SelfieStickMissionParam.ADAPTER.decode(reader)
            13 -> cycling_mission_param = CyclingMissionParam.ADAPTER.decode(reader)
            14 -> ski_mission_param = SkiMissionParam.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // A field missing from the input stays null. An empty input yields a message with all
        // thirteen fields null and no unknown bytes.
        return MissionParam(
          follow_mission_param = follow_mission_param,
          manual_mission_param = manual_mission_param,
          plan_action_param = plan_action_param,
          preset_orbit_param = preset_orbit_param,
          preset_retreat_param = preset_retreat_param,
          preset_rocket_param = preset_rocket_param,
          preset_spiral_param = preset_spiral_param,
          preset_comet_param = preset_comet_param,
          combine_mission_param = combine_mission_param,
          creative_mission_param = creative_mission_param,
          selfie_stick_mission_param = selfie_stick_mission_param,
          cycling_mission_param = cycling_mission_param,
          ski_mission_param = ski_mission_param,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which each present nested message is replaced by the result of its own
      // adapter's redact. Null fields stay null, and the unknown bytes are discarded, so the
      // redacted message never carries unrecognised data.
      override fun redact(value: MissionParam): MissionParam = value.copy(
        follow_mission_param = value.follow_mission_param?.let(FollowMissionParam.ADAPTER::redact),
        manual_mission_param = value.manual_mission_param?.let(ManualMissionParam.ADAPTER::redact),
        plan_action_param = value.plan_action_param?.let(PlanActionParam.ADAPTER::redact),
        preset_orbit_param = value.preset_orbit_param?.let(PresetOrbitParam.ADAPTER::redact),
        preset_retreat_param = value.preset_retreat_param?.let(PresetRetreatParam.ADAPTER::redact),
        preset_rocket_param = value.preset_rocket_param?.let(PresetRocketParam.ADAPTER::redact),
        preset_spiral_param = value.preset_spiral_param?.let(PresetSpiralParam.ADAPTER::redact),
        preset_comet_param = value.preset_comet_param?.let(PresetCommetParam.ADAPTER::redact),
        combine_mission_param = value.combine_mission_param?.let(CombineMissionParam.ADAPTER::redact),
        creative_mission_param = value.creative_mission_param?.let(CreativeMissionParam.ADAPTER::redact),
        selfie_stick_mission_param = value.selfie_stick_mission_param?.let(SelfieStickMissionParam.ADAPTER::redact),
        cycling_mission_param = value.cycling_mission_param?.let(CyclingMissionParam.ADAPTER::redact),
        ski_mission_param = value.ski_mission_param?.let(SkiMissionParam.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Version identifier for Java serialization of MissionParam instances, fixed at 0.
     */
    private const val serialVersionUID: Long = 0L
  }
}
