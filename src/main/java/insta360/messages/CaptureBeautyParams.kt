/*
 * Holds three beauty settings for a capture plus a list of reserved unsigned numbers, and turns
 * them to and from protobuf bytes through the ADAPTER in the companion object. The constructor
 * takes the values, and newBuilder, copy and the Builder make changed copies that all come back
 * through that constructor. The encoders leave out any field still at its default. encodedSize
 * must agree with what either encode writes. decode reads tags in any order and keeps tags it does
 * not know in unknownFields, which the encoders write back unchanged.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

class CaptureBeautyParams(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "skinCareStrength",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1,
  )
  @JvmField
  val skin_care_strength: Float = 0.0f,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "blemishRemovalStrength",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2,
  )
  @JvmField
  val blemish_removal_strength: Float = 0.0f,
  rsv: kotlin.collections.List<Int> = emptyList(),
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "oneClickBeautySwitch",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 4,
  )
  @JvmField
  val one_click_beauty_switch: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CaptureBeautyParams, CaptureBeautyParams.Builder>(ADAPTER, unknownFields) {
  /**
   * Stored as an immutable copy of the constructor argument, so changing the caller's list
   * afterwards does not change the message. It is encoded packed, with all values in one
   * length-delimited field under tag 3.
   */
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.PACKED,
      schemaIndex = 2, tag = 3)
  @JvmField
  val rsv: kotlin.collections.List<Int> = immutableCopyOf("rsv", rsv)

  /**
   * Passes the current values, the same immutable rsv list and the unknown fields to the builder,
   * so building an untouched builder gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.skin_care_strength = skin_care_strength
    builder.blemish_removal_strength = blemish_removal_strength
    builder.rsv = rsv
    builder.one_click_beauty_switch = one_click_beauty_switch
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Each argument defaults to the current value, so copy(one_click_beauty_switch = true) changes
   * only that field and keeps the unknown fields.
   */
  fun copy(
    skin_care_strength: Float = this.skin_care_strength,
    blemish_removal_strength: Float = this.blemish_removal_strength,
    rsv: kotlin.collections.List<Int> = this.rsv,
    one_click_beauty_switch: Boolean = this.one_click_beauty_switch,
    unknownFields: ByteString = this.unknownFields,
  ): CaptureBeautyParams =
      CaptureBeautyParams(skin_care_strength, blemish_removal_strength, rsv,
      one_click_beauty_switch, unknownFields)

  /**
   * Unknown fields count as well: two messages with the same known values but different
   * unrecognised tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CaptureBeautyParams) return false
    if (unknownFields != other.unknownFields) return false
    return skin_care_strength == other.skin_care_strength &&
        blemish_removal_strength == other.blemish_removal_strength &&
        rsv == other.rsv &&
        one_click_beauty_switch == other.one_click_beauty_switch
  }

  /**
   * The result is cached in the hashCode field of the Message base, where 0 means not yet
   * computed, so a hash that really comes out as 0 is recomputed on every call. Each field is
   * folded in as result * 37 + its hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + skin_care_strength.hashCode()
      result = result * 37 + blemish_removal_strength.hashCode()
      result = result * 37 + rsv.hashCode()
      result = result * 37 + one_click_beauty_switch.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """skin_care_strength=$skin_care_strength"""
    result += """blemish_removal_strength=$blemish_removal_strength"""
    // Only an empty rsv is left out of the text; the other three fields always print, e.g.
    // CaptureBeautyParams{skin_care_strength=0.0, blemish_removal_strength=0.0,
    // one_click_beauty_switch=false}.
    if (rsv.isNotEmpty()) result += """rsv=$rsv"""
    result += """one_click_beauty_switch=$one_click_beauty_switch"""
    return result.joinToString(prefix = "CaptureBeautyParams{", separator = ", ", postfix = "}")
  }

  /**
   * Fields start at the same defaults as the constructor. build passes them in, so rsv is copied
   * there and any unknown fields added through the base builder are attached.
   */
  class Builder : Message.Builder<CaptureBeautyParams, Builder>() {
    @JvmField
    var skin_care_strength: Float = 0.0f

    @JvmField
    var blemish_removal_strength: Float = 0.0f

    @JvmField
    var rsv: kotlin.collections.List<Int> = emptyList()

    @JvmField
    var one_click_beauty_switch: Boolean = false

    override fun build(): CaptureBeautyParams = CaptureBeautyParams(
      skin_care_strength = skin_care_strength,
      blemish_removal_strength = blemish_removal_strength,
      rsv = rsv,
      one_click_beauty_switch = one_click_beauty_switch,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<CaptureBeautyParams> = object :
        ProtoAdapter<CaptureBeautyParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      CaptureBeautyParams::class, 
      "type.googleapis.com/insta360.messages.CaptureBeautyParams", 
      Syntax.PROTO_3, 
      null, 
      "capture_beauty_info.proto"
    ) {
      // Adds the tag and payload of each field that will be written, plus the raw unknown bytes.
      // Example: skin_care_strength 0.5, rsv [1, 2], the switch on and no unknown fields give 5
      // (tag byte and four float bytes) + 4 (tag, length, two one-byte values) + 2 (tag and one
      // byte) = 11.
      override fun encodedSize(`value`: CaptureBeautyParams): Int {
        var size = value.unknownFields.size
        if (!value.skin_care_strength.equals(0.0f)) size += FLOAT.encodedSizeWithTag(1,
            value.skin_care_strength)
        if (!value.blemish_removal_strength.equals(0.0f)) size +=
            FLOAT.encodedSizeWithTag(2, value.blemish_removal_strength)
        // Has no emptiness guard, because the packed adapter counts and writes nothing for an
        // empty list, in step with both encode methods.
        size += UINT32.asPacked().encodedSizeWithTag(3, value.rsv)
        if (value.one_click_beauty_switch) size += BOOL.encodedSizeWithTag(4,
            value.one_click_beauty_switch)
        return size
      }

      // The reverse writer takes the fields from the last tag to the first.
      override fun encode(writer: ReverseProtoWriter, `value`: CaptureBeautyParams) {
        // Unknown bytes go first here so that, after the reversal, they follow the known fields,
        // as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.one_click_beauty_switch) BOOL.encodeWithTag(writer, 4,
            value.one_click_beauty_switch)
        UINT32.asPacked().encodeWithTag(writer, 3, value.rsv)
        if (!value.blemish_removal_strength.equals(0.0f)) FLOAT.encodeWithTag(writer, 2,
            value.blemish_removal_strength)
        if (!value.skin_care_strength.equals(0.0f)) FLOAT.encodeWithTag(writer, 1,
            value.skin_care_strength)
      }

      override fun encode(writer: ProtoWriter, `value`: CaptureBeautyParams) {
        if (!value.skin_care_strength.equals(0.0f)) FLOAT.encodeWithTag(writer, 1,
            value.skin_care_strength)
        if (!value.blemish_removal_strength.equals(0.0f)) FLOAT.encodeWithTag(writer, 2,
            value.blemish_removal_strength)
        UINT32.asPacked().encodeWithTag(writer, 3, value.rsv)
        if (value.one_click_beauty_switch) BOOL.encodeWithTag(writer, 4,
            value.one_click_beauty_switch)
        // Unknown fields kept from an earlier decode are written back unchanged after the known
        // ones.
        writer.writeBytes(value.unknownFields)
      }

      // Starts from the defaults, so a field missing from the input keeps its default, and a
      // scalar tag seen twice keeps the last value read.
      override fun decode(reader: ProtoReader): CaptureBeautyParams {
        var skin_care_strength: Float = 0.0f
        var blemish_removal_strength: Float = 0.0f
        var rsv: MutableList<Int>? = null
        var one_click_beauty_switch: Boolean = false
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> skin_care_strength = FLOAT.decode(reader)
            2 -> blemish_removal_strength = FLOAT.decode(reader)
            // Values of the packed field arrive one at a time under tag 3. Later values, including
            // those from a repeated tag 3 field, append in order.
            3 -> {
              // The list is created only once. coerceAtMost keeps the Long size hint within Int
              // range, so toInt cannot wrap to a negative capacity.
              if (rsv == null) {
                // Presize the list from the bytes left in the field.
                rsv = ArrayList<Int>(reader.nextFieldMinLengthInBytes()
                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
              }
              rsv.add(UINT32.decode(reader))
            }
            4 -> one_click_beauty_switch = BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // If tag 3 never appeared, rsv is still null and the message gets an empty list.
        return CaptureBeautyParams(
          skin_care_strength = skin_care_strength,
          blemish_removal_strength = blemish_removal_strength,
          rsv = rsv ?: emptyList(),
          one_click_beauty_switch = one_click_beauty_switch,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown fields are dropped. No field is marked for redaction, so all four values
      // stay.
      override fun redact(`value`: CaptureBeautyParams): CaptureBeautyParams = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
