/*
 * Holds four capture options (a VideoResolution, a Boolean, a nested DimensionType and a FovType)
 * as an immutable proto3 message that the companion ADAPTER reads and writes. A mutable Builder,
 * the build DSL and copy all create new instances, and newBuilder turns an instance back into a
 * Builder. On write the adapter skips any field equal to its default, and decode starts from those
 * same defaults, so an absent field reads back as the default. Tags it does not recognize and enum
 * numbers with no matching constant are kept as raw bytes in unknownFields and written out again
 * on encode.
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
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * Each constructor default is the same value the adapter treats as omitted, so a message built
 * with no arguments encodes to nothing but its unknownFields bytes.
 */
public class MultiPhotographyOptions(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.VideoResolution#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val recordResolution: VideoResolution = VideoResolution.RES_3840_1920P30,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  public val enableInternalFlowstate: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.MultiPhotographyOptions${'$'}DimensionType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  public val dimentsionType: DimensionType = DimensionType.DIMENSION_TYPE_HORIZONTAL,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.FovType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  public val visionType: FovType = FovType.FOV_WIDE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MultiPhotographyOptions, MultiPhotographyOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the preserved unknown bytes, so calling build() on an untouched builder
   * gives a message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.recordResolution = recordResolution
    builder.enableInternalFlowstate = enableInternalFlowstate
    builder.dimentsionType = dimentsionType
    builder.visionType = visionType
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields takes part in equality, so two messages with the same four fields but different
   * preserved bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MultiPhotographyOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (recordResolution != other.recordResolution) return false
    if (enableInternalFlowstate != other.enableInternalFlowstate) return false
    if (dimentsionType != other.dimentsionType) return false
    if (visionType != other.visionType) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode, where 0 means not yet computed; a message whose hash
   * really comes out as 0 is recomputed on every call. Fields are folded in declaration order with
   * multiplier 37.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + recordResolution.hashCode()
      result = result * 37 + enableInternalFlowstate.hashCode()
      result = result * 37 + dimentsionType.hashCode()
      result = result * 37 + visionType.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Lists the four fields only; unknownFields is left out of the text.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """recordResolution=$recordResolution"""
    result += """enableInternalFlowstate=$enableInternalFlowstate"""
    result += """dimentsionType=$dimentsionType"""
    result += """visionType=$visionType"""
    return result.joinToString(prefix = "MultiPhotographyOptions{", separator = ", ", postfix = "}")
  }

  /**
   * Keeps this message's unknownFields unless a new value is passed, so unrecognized data survives
   * a copy.
   */
  public fun copy(
    recordResolution: VideoResolution = this.recordResolution,
    enableInternalFlowstate: Boolean = this.enableInternalFlowstate,
    dimentsionType: DimensionType = this.dimentsionType,
    visionType: FovType = this.visionType,
    unknownFields: ByteString = this.unknownFields,
  ): MultiPhotographyOptions = MultiPhotographyOptions(recordResolution, enableInternalFlowstate,
      dimentsionType, visionType, unknownFields)

  /**
   * Starts from the same defaults as the constructor; each setter returns the builder so calls can
   * be chained, and build() attaches any unknown fields the builder has collected.
   */
  public class Builder : Message.Builder<MultiPhotographyOptions, Builder>() {
    public var recordResolution: VideoResolution = VideoResolution.RES_3840_1920P30

    public var enableInternalFlowstate: Boolean = false

    public var dimentsionType: DimensionType = DimensionType.DIMENSION_TYPE_HORIZONTAL

    public var visionType: FovType = FovType.FOV_WIDE

    public fun recordResolution(recordResolution: VideoResolution): Builder {
      this.recordResolution = recordResolution
      return this
    }

    public fun enableInternalFlowstate(enableInternalFlowstate: Boolean): Builder {
      this.enableInternalFlowstate = enableInternalFlowstate
      return this
    }

    public fun dimentsionType(dimentsionType: DimensionType): Builder {
      this.dimentsionType = dimentsionType
      return this
    }

    public fun visionType(visionType: FovType): Builder {
      this.visionType = visionType
      return this
    }

    public override fun build(): MultiPhotographyOptions = MultiPhotographyOptions(
      recordResolution = recordResolution,
      enableInternalFlowstate = enableInternalFlowstate,
      dimentsionType = dimentsionType,
      visionType = visionType,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Values 0 and 1 travel as varints under tag 3, and 0 is the default that encode skips.
   */
  public enum class DimensionType(
    override val `value`: Int,
  ) : WireEnum {
    DIMENSION_TYPE_HORIZONTAL(0),
    DIMENSION_TYPE_VERTICAL(1),
    ;

    public companion object {
      /**
       * Uses DIMENSION_TYPE_HORIZONTAL as the identity value; when fromValue returns null,
       * EnumAdapter's decode throws EnumConstantNotFoundException, which the message decoder
       * catches.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<DimensionType> = object : EnumAdapter<DimensionType>(
        DimensionType::class,
        Syntax.PROTO_3,
        DIMENSION_TYPE_HORIZONTAL
      ) {
        public override fun fromValue(`value`: Int): DimensionType? = DimensionType.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): DimensionType? = when (value) {
        0 -> DIMENSION_TYPE_HORIZONTAL
        1 -> DIMENSION_TYPE_VERTICAL
        else -> null
      }
    }
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * Length-delimited, so an instance can be nested as a field of another message; also records
     * the type URL, proto3 syntax and source file name.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<MultiPhotographyOptions> = object :
        ProtoAdapter<MultiPhotographyOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      MultiPhotographyOptions::class,
      "type.googleapis.com/insta360.messages.MultiPhotographyOptions",
      Syntax.PROTO_3,
      null,
      "multi_photography_options.proto"
    ) {
      // Must equal exactly what encode writes. It adds the unknown bytes to the tagged size of
      // each non-default field. Example: with only enableInternalFlowstate set to true and no
      // unknown bytes, the size is one key byte ((2 shl 3) or 0 = 16) plus one value byte, so 2.
      public override fun encodedSize(`value`: MultiPhotographyOptions): Int {
        var size = value.unknownFields.size
        if (value.recordResolution != VideoResolution.RES_3840_1920P30) size +=
            VideoResolution.ADAPTER.encodedSizeWithTag(1, value.recordResolution)
        if (value.enableInternalFlowstate) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.enableInternalFlowstate)
        if (value.dimentsionType != DimensionType.DIMENSION_TYPE_HORIZONTAL) size +=
            DimensionType.ADAPTER.encodedSizeWithTag(3, value.dimentsionType)
        if (value.visionType != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(4,
            value.visionType)
        return size
      }

      // Writes fields in ascending tag order, 1 to 4, followed by the preserved unknown bytes.
      public override fun encode(writer: ProtoWriter, `value`: MultiPhotographyOptions) {
        if (value.recordResolution != VideoResolution.RES_3840_1920P30)
            VideoResolution.ADAPTER.encodeWithTag(writer, 1, value.recordResolution)
        if (value.enableInternalFlowstate) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.enableInternalFlowstate)
        if (value.dimentsionType != DimensionType.DIMENSION_TYPE_HORIZONTAL)
            DimensionType.ADAPTER.encodeWithTag(writer, 3, value.dimentsionType)
        if (value.visionType != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 4,
            value.visionType)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end toward the start, so the steps run in
      // reverse: unknown bytes first, then tags 4 down to 1. The resulting bytes have the same
      // layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: MultiPhotographyOptions) {
        writer.writeBytes(value.unknownFields)
        if (value.visionType != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 4,
            value.visionType)
        if (value.dimentsionType != DimensionType.DIMENSION_TYPE_HORIZONTAL)
            DimensionType.ADAPTER.encodeWithTag(writer, 3, value.dimentsionType)
        if (value.enableInternalFlowstate) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.enableInternalFlowstate)
        if (value.recordResolution != VideoResolution.RES_3840_1920P30)
            VideoResolution.ADAPTER.encodeWithTag(writer, 1, value.recordResolution)
      }

      // Each local starts at its default, so a field that never appears in the input keeps that
      // default.
      public override fun decode(reader: ProtoReader): MultiPhotographyOptions {
        var recordResolution: VideoResolution = VideoResolution.RES_3840_1920P30
        var enableInternalFlowstate: Boolean = false
        var dimentsionType: DimensionType = DimensionType.DIMENSION_TYPE_HORIZONTAL
        var visionType: FovType = FovType.FOV_WIDE
        // forEachTag visits tags in input order and returns whatever was added as unknown. If a
        // tag repeats, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no matching constant leaves the field at its current value and
            // keeps the raw number as a varint under the same tag. For example, 9 on tag 1 leaves
            // recordResolution unchanged, and 9 is written out again on encode.
            1 -> try {
              recordResolution = VideoResolution.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // No catch is needed here, because any varint decodes to a Boolean.
            2 -> enableInternalFlowstate = ProtoAdapter.BOOL.decode(reader)
            3 -> try {
              dimentsionType = DimensionType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> try {
              visionType = FovType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // unknownFields holds both skipped tags and enum numbers that were not recognized.
        return MultiPhotographyOptions(
          recordResolution = recordResolution,
          enableInternalFlowstate = enableInternalFlowstate,
          dimentsionType = dimentsionType,
          visionType = visionType,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; all four fields are kept unchanged.
      public override fun redact(`value`: MultiPhotographyOptions): MultiPhotographyOptions =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the block on a fresh Builder, then builds. For example, build { visionType = x } gives
     * defaults for every field except visionType.
     */
    public fun build(body: Builder.() -> Unit): MultiPhotographyOptions =
        Builder().apply(body).build()
  }
}
