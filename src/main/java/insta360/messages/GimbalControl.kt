/*
 * Describes a gimbal command as an immutable proto3 message and turns it into bytes and back
 * through ADAPTER. The command carries an action, an optional virtual remote-control input, a
 * calibration type and a calibration id. The nested VirtualRC message holds two stick axes and has
 * its own adapter, which the outer adapter calls for field 2 when sizing, encoding, decoding and
 * redacting. Scalar and enum fields use their proto3 default to mean absent, while virtual_rc uses
 * null, so only virtual_rc can be present yet empty. Builders mirror the fields under camelCase
 * names for code that fills in a message step by step.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * Each WireField annotation pairs a property with its tag number and adapter. schemaIndex gives
 * the declaration order, and jsonName gives the camelCase key used for JSON.
 */
public class GimbalControl(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.GimbalAction#ADAPTER",
    jsonName = "gimbalAction",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val gimbal_action: GimbalAction = GimbalAction.GIMBAL_ACTION_UNKNOWN,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.GimbalControl${'$'}VirtualRC#ADAPTER",
    jsonName = "virtualRc",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  public val virtual_rc: GimbalControl.VirtualRC? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.GimbalCaliType#ADAPTER",
    jsonName = "gimbalCaliType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  public val gimbal_cali_type: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#SINT32",
    jsonName = "caliId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  public val cali_id: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalControl, GimbalControl.Builder>(ADAPTER, unknownFields) {
  /**
   * Only the arguments passed change. An omitted virtual_rc means the copy shares the same nested
   * VirtualRC instance.
   */
  public fun copy(
    gimbal_action: GimbalAction = this.gimbal_action,
    virtual_rc: GimbalControl.VirtualRC? = this.virtual_rc,
    gimbal_cali_type: GimbalCaliType = this.gimbal_cali_type,
    cali_id: Int = this.cali_id,
    unknownFields: ByteString = this.unknownFields
  ): GimbalControl = GimbalControl(gimbal_action, virtual_rc, gimbal_cali_type, cali_id,
      unknownFields)

  /**
   * Every value and the unknown bytes move into the camelCase builder fields, so calling build()
   * on an untouched builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.gimbalAction = gimbal_action
    builder.virtualRc = virtual_rc
    builder.gimbalCaliType = gimbal_cali_type
    builder.caliId = cali_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GimbalControl) return false
    // Unknown fields take part in equality, so two messages with the same known values still
    // differ if one kept an unrecognized enum number during decoding.
    if (unknownFields != other.unknownFields) return false
    if (gimbal_action != other.gimbal_action) return false
    if (virtual_rc != other.virtual_rc) return false
    if (gimbal_cali_type != other.gimbal_cali_type) return false
    if (cali_id != other.cali_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + gimbal_action.hashCode()
      // A null virtual_rc contributes 0 here; otherwise the nested message's own cached hash is
      // mixed in.
      result = result * 37 + (virtual_rc?.hashCode() ?: 0)
      result = result * 37 + gimbal_cali_type.hashCode()
      result = result * 37 + cali_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """gimbal_action=$gimbal_action"""
    // virtual_rc is printed only when set, while the other three fields print even at their
    // defaults.
    if (virtual_rc != null) result += """virtual_rc=$virtual_rc"""
    result += """gimbal_cali_type=$gimbal_cali_type"""
    result += """cali_id=$cali_id"""
    return result.joinToString(prefix = "GimbalControl{", separator = ", ", postfix = "}")
  }

  /**
   * The builder starts at the same defaults as the constructor, so any field never assigned is
   * encoded as absent.
   */
  public class Builder : Message.Builder<GimbalControl, Builder>() {
    @JvmField
    public var gimbalAction: GimbalAction = GimbalAction.GIMBAL_ACTION_UNKNOWN

    @JvmField
    public var virtualRc: GimbalControl.VirtualRC? = null

    @JvmField
    public var gimbalCaliType: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN

    @JvmField
    public var caliId: Int = 0

    override fun build(): GimbalControl = GimbalControl(
      gimbal_action = gimbalAction,
      virtual_rc = virtualRc,
      gimbal_cali_type = gimbalCaliType,
      cali_id = caliId,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Holds two signed stick axes that are sent as field 2 of GimbalControl. Both use zigzag SINT32,
   * so small negative values stay as short on the wire as small positive ones.
   */
  public class VirtualRC(
    @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#SINT32",
      jsonName = "upDown",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
    )
    @JvmField
    public val up_down: Int = 0,
    @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#SINT32",
      jsonName = "leftRight",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
    )
    @JvmField
    public val left_right: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
  ) : Message<GimbalControl.VirtualRC, GimbalControl.VirtualRC.Builder>(ADAPTER, unknownFields) {
    /**
     * Omitted arguments keep this instance's axes and unknown bytes.
     */
    public fun copy(
      up_down: Int = this.up_down,
      left_right: Int = this.left_right,
      unknownFields: ByteString = this.unknownFields
    ): GimbalControl.VirtualRC = VirtualRC(up_down, left_right, unknownFields)

    override fun newBuilder(): Builder {
      val builder = Builder()
      builder.upDown = up_down
      builder.leftRight = left_right
      builder.addUnknownFields(unknownFields)
      return builder
    }

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is VirtualRC) return false
      if (unknownFields != other.unknownFields) return false
      if (up_down != other.up_down) return false
      if (left_right != other.left_right) return false
      return true
    }

    /**
     * This uses the same lazily filled cache as the outer message, but kept separately on each
     * VirtualRC instance.
     */
    override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + up_down.hashCode()
        result = result * 37 + left_right.hashCode()
        hashCode = result
      }
      return result
    }

    override fun toString(): String {
      val result = mutableListOf<String>()
      result += """up_down=$up_down"""
      result += """left_right=$left_right"""
      return result.joinToString(prefix = "VirtualRC{", separator = ", ", postfix = "}")
    }

    public class Builder : Message.Builder<GimbalControl.VirtualRC, Builder>() {
      @JvmField
      public var upDown: Int = 0

      @JvmField
      public var leftRight: Int = 0

      override fun build(): GimbalControl.VirtualRC = VirtualRC(up_down = upDown, left_right =
          leftRight, unknownFields = buildUnknownFields())
    }

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<GimbalControl.VirtualRC> = object :
          ProtoAdapter<GimbalControl.VirtualRC>(
        FieldEncoding.LENGTH_DELIMITED, 
        GimbalControl.VirtualRC::class, 
        "type.googleapis.com/insta360.messages.GimbalControl.VirtualRC", 
        PROTO_3, 
        null, 
        "commands/gimbal_control.proto"
      ) {
        override fun encodedSize(`value`: GimbalControl.VirtualRC): Int {
          var size = value.unknownFields.size
          // For example, up_down = -3 zigzags to 5, which is one varint byte; with key byte 0x08
          // that makes 2 bytes. An axis at 0 adds nothing.
          if (value.up_down != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(1, value.up_down)
          if (value.left_right != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(2,
              value.left_right)
          return size
        }

        override fun encode(writer: ProtoWriter, `value`: GimbalControl.VirtualRC) {
          if (value.up_down != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 1, value.up_down)
          if (value.left_right != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 2, value.left_right)
          writer.writeBytes(value.unknownFields)
        }

        // The axes are written in descending tag order because the reverse writer prepends. The
        // final bytes match the forward encode: tag 1, then tag 2, then the unknown bytes.
        override fun encode(writer: ReverseProtoWriter, `value`: GimbalControl.VirtualRC) {
          writer.writeBytes(value.unknownFields)
          if (value.left_right != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 2, value.left_right)
          if (value.up_down != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 1, value.up_down)
        }

        override fun decode(reader: ProtoReader): GimbalControl.VirtualRC {
          var upDown: Int = 0
          var leftRight: Int = 0
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              // A missing axis decodes as 0, which cannot be told apart from an explicit 0,
              // because encode never writes 0.
              1 -> upDown = ProtoAdapter.SINT32.decode(reader)
              2 -> leftRight = ProtoAdapter.SINT32.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return VirtualRC(
            up_down = upDown,
            left_right = leftRight,
            unknownFields = unknownFields
          )
        }

        // Both axis values survive redaction; only the unknown bytes are cleared.
        override fun redact(`value`: GimbalControl.VirtualRC): GimbalControl.VirtualRC = value.copy(
          unknownFields = ByteString.EMPTY
        )
      }

      private const val serialVersionUID: Long = 0L
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalControl> = object :
        ProtoAdapter<GimbalControl>(
      FieldEncoding.LENGTH_DELIMITED, 
      GimbalControl::class, 
      "type.googleapis.com/insta360.messages.GimbalControl", 
      PROTO_3, 
      null, 
      "commands/gimbal_control.proto"
    ) {
      override fun encodedSize(`value`: GimbalControl): Int {
        var size = value.unknownFields.size
        // Enums left at their UNKNOWN constant are skipped, just like a cali_id of 0.
        if (value.gimbal_action != GimbalAction.GIMBAL_ACTION_UNKNOWN)
            size += GimbalAction.ADAPTER.encodedSizeWithTag(1, value.gimbal_action)
        // A non-null virtual_rc is always written, even with both axes at 0. In that case it costs
        // key byte 0x12 and a length byte of 0, 2 bytes in total.
        if (value.virtual_rc != null) size += VirtualRC.ADAPTER.encodedSizeWithTag(2,
            value.virtual_rc)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            size += GimbalCaliType.ADAPTER.encodedSizeWithTag(3, value.gimbal_cali_type)
        if (value.cali_id != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(4, value.cali_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GimbalControl) {
        if (value.gimbal_action != GimbalAction.GIMBAL_ACTION_UNKNOWN)
            GimbalAction.ADAPTER.encodeWithTag(writer, 1, value.gimbal_action)
        if (value.virtual_rc != null) VirtualRC.ADAPTER.encodeWithTag(writer, 2, value.virtual_rc)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            GimbalCaliType.ADAPTER.encodeWithTag(writer, 3, value.gimbal_cali_type)
        if (value.cali_id != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 4, value.cali_id)
        writer.writeBytes(value.unknownFields)
      }

      // The fields are written from tag 4 down to tag 1, with the unknown bytes first, because the
      // reverse writer builds the output backward. The result reads in the same order as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: GimbalControl) {
        writer.writeBytes(value.unknownFields)
        if (value.cali_id != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 4, value.cali_id)
        if (value.gimbal_cali_type != GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN)
            GimbalCaliType.ADAPTER.encodeWithTag(writer, 3, value.gimbal_cali_type)
        if (value.virtual_rc != null) VirtualRC.ADAPTER.encodeWithTag(writer, 2, value.virtual_rc)
        if (value.gimbal_action != GimbalAction.GIMBAL_ACTION_UNKNOWN)
            GimbalAction.ADAPTER.encodeWithTag(writer, 1, value.gimbal_action)
      }

      override fun decode(reader: ProtoReader): GimbalControl {
        var gimbalAction: GimbalAction = GimbalAction.GIMBAL_ACTION_UNKNOWN
        var virtualRc: GimbalControl.VirtualRC? = null
        var gimbalCaliType: GimbalCaliType = GimbalCaliType.GIMBAL_CALI_TYPE_UNKNOWN
        var caliId: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number with no GimbalAction constant is not lost. It is stored as a varint unknown
            // field under tag 1 while gimbal_action stays at its default, so re-encoding writes
            // the raw number back out after the known fields.
            1 -> try {
              gimbalAction = GimbalAction.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces the earlier VirtualRC rather than merging with it.
            2 -> virtualRc = VirtualRC.ADAPTER.decode(reader)
            // Unrecognized calibration type numbers take the same path as unrecognized actions:
            // they are kept under tag 3 as unknown varints.
            3 -> try {
              gimbalCaliType = GimbalCaliType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // cali_id is zigzag decoded, so negative ids stay compact. The last occurrence wins if
            // the tag repeats.
            4 -> caliId = ProtoAdapter.SINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GimbalControl(
          gimbal_action = gimbalAction,
          virtual_rc = virtualRc,
          gimbal_cali_type = gimbalCaliType,
          cali_id = caliId,
          unknownFields = unknownFields
        )
      }

      // Redaction goes into virtual_rc so that its unknown bytes are dropped too. The axis values
      // and all the outer fields are kept unchanged.
      override fun redact(`value`: GimbalControl): GimbalControl = value.copy(
        virtual_rc = value.virtual_rc?.let(VirtualRC.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
