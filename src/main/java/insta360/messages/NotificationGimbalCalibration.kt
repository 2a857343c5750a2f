/*
 * Defines a proto3 message for a gimbal calibration notification: an id, enum type, state and
 * result values, a progress number, and any fields this class does not recognise. The companion
 * ADAPTER turns bytes into instances through decode, turns instances back into bytes through
 * either encode, and computes the size that a length-delimited write needs. newBuilder, copy and
 * Builder.build each produce a new instance and never change an existing one. Fields left at their
 * default (0 or the UNKNOWN constant) are skipped on write and restored on read, so an instance
 * with every field at its default and no unknown fields encodes to zero bytes.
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
 * An immutable value whose unknownFields holds the raw bytes of undeclared tags and of enum
 * numbers that have no matching constant; it is passed to the Message base class together with
 * ADAPTER.
 */
public class NotificationGimbalCalibration(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#SINT32",
    jsonName = "caliId",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val cali_id: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.GimbalCaliType#ADAPTER",
    jsonName = "gimbalCaliType",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val gimbal_cali_type: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.GimbalCaliState#ADAPTER",
    jsonName = "gimbalCaliState",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val gimbal_cali_state: GimbalCaliState = GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.GimbalCaliResult#ADAPTER",
    jsonName = "gimbalCaliResult",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val gimbal_cali_result: GimbalCaliResult = GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#SINT32",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val progress: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationGimbalCalibration,
    NotificationGimbalCalibration.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the retained unknown bytes into a fresh Builder, so calling build() on
   * an unmodified builder yields an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.caliId = cali_id
    builder.gimbalCaliType = gimbal_cali_type
    builder.gimbalCaliState = gimbal_cali_state
    builder.gimbalCaliResult = gimbal_cali_result
    builder.progress = progress
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Each argument defaults to the current value, so copy(progress = 50) changes only progress and
   * keeps the unknown bytes.
   */
  public fun copy(
    cali_id: Int = this.cali_id,
    gimbal_cali_type: GimbalCaliType = this.gimbal_cali_type,
    gimbal_cali_state: GimbalCaliState = this.gimbal_cali_state,
    gimbal_cali_result: GimbalCaliResult = this.gimbal_cali_result,
    progress: Int = this.progress,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationGimbalCalibration = NotificationGimbalCalibration(cali_id, gimbal_cali_type,
      gimbal_cali_state, gimbal_cali_result, progress, unknownFields)

  /**
   * Unknown bytes take part in equality, so two messages with identical known fields differ if one
   * of them carries an extra unrecognised tag.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationGimbalCalibration) return false
    if (unknownFields != other.unknownFields) return false
    if (cali_id != other.cali_id) return false
    if (gimbal_cali_type != other.gimbal_cali_type) return false
    if (gimbal_cali_state != other.gimbal_cali_state) return false
    if (gimbal_cali_result != other.gimbal_cali_result) return false
    if (progress != other.progress) return false
    return true
  }

  /**
   * Caches the result in the base class's hashCode field, where 0 means not yet computed; the
   * fields are folded in the same order that equals checks them, multiplying by 37 at each step.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cali_id.hashCode()
      result = result * 37 + gimbal_cali_type.hashCode()
      result = result * 37 + gimbal_cali_state.hashCode()
      result = result * 37 + gimbal_cali_result.hashCode()
      result = result * 37 + progress.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists every known field even when it holds its default; the unknown bytes are not printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cali_id=$cali_id"""
    result += """gimbal_cali_type=$gimbal_cali_type"""
    result += """gimbal_cali_state=$gimbal_cali_state"""
    result += """gimbal_cali_result=$gimbal_cali_result"""
    result += """progress=$progress"""
    return result.joinToString(prefix = "NotificationGimbalCalibration{", separator = ", ", postfix
        = "}")
  }

  /**
   * Mutable counterpart whose properties start at the same defaults as the constructor; each call
   * to build() creates a new instance.
   */
  public class Builder : Message.Builder<NotificationGimbalCalibration, Builder>() {
    public var caliId: Int = 0

    public var gimbalCaliType: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN

    public var gimbalCaliState: GimbalCaliState = GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN

    public var gimbalCaliResult: GimbalCaliResult = GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN

    public var progress: Int = 0

    /**
     * buildUnknownFields() collects the bytes added through addUnknownFields, such as those that
     * newBuilder copies in.
     */
    override fun build(): NotificationGimbalCalibration = NotificationGimbalCalibration(
      cali_id = caliId,
      gimbal_cali_type = gimbalCaliType,
      gimbal_cali_state = gimbalCaliState,
      gimbal_cali_result = gimbalCaliResult,
      progress = progress,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationGimbalCalibration> = object :
        ProtoAdapter<NotificationGimbalCalibration>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationGimbalCalibration::class, 
      "type.googleapis.com/insta360.messages.NotificationGimbalCalibration", 
      Syntax.PROTO_3, 
      null, 
      "notifications/gimbal_calibration.proto"
    ) {
      // Must skip exactly the fields that encode skips, or a length prefix written from this size
      // would not match the bytes that follow. SINT32 uses zigzag form, so cali_id = -1 becomes 1
      // and costs one tag byte plus one value byte, 2 in all.
      override fun encodedSize(value: NotificationGimbalCalibration): Int {
        var size = value.unknownFields.size
        if (value.cali_id != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(1, value.cali_id)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            size += GimbalCaliType.ADAPTER.encodedSizeWithTag(2, value.gimbal_cali_type)
        if (value.gimbal_cali_state != GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN)
            size += GimbalCaliState.ADAPTER.encodedSizeWithTag(3, value.gimbal_cali_state)
        if (value.gimbal_cali_result != GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN)
            size += GimbalCaliResult.ADAPTER.encodedSizeWithTag(4, value.gimbal_cali_result)
        if (value.progress != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(5, value.progress)
        return size
      }

      // Writes the tags in ascending order, then appends the unknown bytes unchanged.
      override fun encode(writer: ProtoWriter, value: NotificationGimbalCalibration) {
        if (value.cali_id != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 1, value.cali_id)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            GimbalCaliType.ADAPTER.encodeWithTag(writer, 2, value.gimbal_cali_type)
        if (value.gimbal_cali_state != GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN)
            GimbalCaliState.ADAPTER.encodeWithTag(writer, 3, value.gimbal_cali_state)
        if (value.gimbal_cali_result != GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN)
            GimbalCaliResult.ADAPTER.encodeWithTag(writer, 4, value.gimbal_cali_result)
        if (value.progress != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 5, value.progress)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so these steps run opposite to the
      // forward encode. The bytes still come out in the same order: tags 1 to 5, then the unknown
      // bytes.
      override fun encode(writer: ReverseProtoWriter, value: NotificationGimbalCalibration) {
        writer.writeBytes(value.unknownFields)
        if (value.progress != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 5, value.progress)
        if (value.gimbal_cali_result != GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN)
            GimbalCaliResult.ADAPTER.encodeWithTag(writer, 4, value.gimbal_cali_result)
        if (value.gimbal_cali_state != GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN)
            GimbalCaliState.ADAPTER.encodeWithTag(writer, 3, value.gimbal_cali_state)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            GimbalCaliType.ADAPTER.encodeWithTag(writer, 2, value.gimbal_cali_type)
        if (value.cali_id != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 1, value.cali_id)
      }

      // Locals start at the proto3 defaults, so any tag absent from the input leaves its field at
      // that default; if a tag appears twice, the later value overwrites the earlier one.
      override fun decode(reader: ProtoReader): NotificationGimbalCalibration {
        var cali_id: Int = 0
        var gimbal_cali_type: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN
        var gimbal_cali_state: GimbalCaliState = GimbalCaliState.GIMBAL_CALI_STATE_UNKNOWN
        var gimbal_cali_result: GimbalCaliResult = GimbalCaliResult.GIMBAL_CALI_RES_UNKNOWN
        var progress: Int = 0
        // forEachTag runs the block once per tag and returns the bytes gathered by
        // readUnknownField and addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> cali_id = ProtoAdapter.SINT32.decode(reader)
            // An enum number with no matching constant raises EnumConstantNotFoundException. The
            // field then keeps its default, and the raw number is stored as a varint unknown
            // field, so re-encoding writes it back under the same tag.
            2 -> try {
              gimbal_cali_type = GimbalCaliType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> try {
              gimbal_cali_state = GimbalCaliState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> try {
              gimbal_cali_result = GimbalCaliResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> progress = ProtoAdapter.SINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationGimbalCalibration(
          cali_id = cali_id,
          gimbal_cali_type = gimbal_cali_type,
          gimbal_cali_state = gimbal_cali_state,
          gimbal_cali_result = gimbal_cali_result,
          progress = progress,
          unknownFields = unknownFields
        )
      }

      // Removes only the unknown bytes; every declared field is kept as it is.
      override fun redact(value: NotificationGimbalCalibration): NotificationGimbalCalibration =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
