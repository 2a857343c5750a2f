/*
 * A proto3 caption message: timing in milliseconds, a repeated list of MeiSheTextInfo messages, a
 * z position, rotation, translation, three optional wrapped floats and an optional nested
 * MeisheTimeWaterMarkCaptionInfo. Instances come from the constructor, from Builder.build, from
 * copy, or from ADAPTER.decode. newBuilder and copy carry every field, including unknownFields, so
 * tags this code does not read survive a decode, edit and re-encode. ADAPTER sizes, writes
 * (forward and reverse), reads and redacts the message. Its encoders skip non-wrapped scalars at
 * their default value, while scaleX, scaleY and opacity use FLOAT_VALUE so that null stays
 * distinct from 0.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * Every constructor default is the value the encoders skip. For example, MeiSheCaption() sizes to
 * 0 bytes: each scalar is at its default, the list is empty, and the nullable fields are null.
 */
public class MeiSheCaption(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val uuid: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val startTimeMs: Double = 0.0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  public val durationMs: Double = 0.0,
  customTextInfoList: List<MeiSheTextInfo> = emptyList(),
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  public val positionZ: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  public val rotate: Float = 0.0f,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  @JvmField
  public val translationX: Float = 0.0f,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
  )
  @JvmField
  public val translationY: Float = 0.0f,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE",
    schemaIndex = 8,
  )
  @JvmField
  public val scaleX: Float? = null,
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE",
    schemaIndex = 9,
  )
  @JvmField
  public val scaleY: Float? = null,
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE",
    schemaIndex = 10,
  )
  @JvmField
  public val opacity: Float? = null,
  @field:WireField(
    tag = 12,
    adapter = "insta360.cloud.message.MeisheTimeWaterMarkCaptionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11,
  )
  @JvmField
  public val meisheTimeWaterMarkCaptionInfo: MeisheTimeWaterMarkCaptionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MeiSheCaption, MeiSheCaption.Builder>(ADAPTER, unknownFields) {
  // customTextInfoList is declared in the body, not as a constructor property, so the caller's
  // list is stored through immutableCopyOf rather than as passed.
  @WireField(
    tag = 4,
    adapter = "insta360.cloud.message.MeiSheTextInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 3,
  )
  @JvmField
  public val customTextInfoList: List<MeiSheTextInfo> =
      immutableCopyOf("customTextInfoList", customTextInfoList)

  // Each field is copied into a fresh Builder. The list goes in by reference, and build() sends it
  // back through the constructor's immutableCopyOf.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uuid = uuid
    builder.startTimeMs = startTimeMs
    builder.durationMs = durationMs
    builder.customTextInfoList = customTextInfoList
    builder.positionZ = positionZ
    builder.rotate = rotate
    builder.translationX = translationX
    builder.translationY = translationY
    builder.scaleX = scaleX
    builder.scaleY = scaleY
    builder.opacity = opacity
    builder.meisheTimeWaterMarkCaptionInfo = meisheTimeWaterMarkCaptionInfo
    // Unknown bytes are handed to the builder so that build() re-attaches them through
    // buildUnknownFields.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MeiSheCaption) return false
    // Unknown bytes count toward equality, so two captions with the same known fields but
    // different unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    if (startTimeMs != other.startTimeMs) return false
    if (durationMs != other.durationMs) return false
    if (customTextInfoList != other.customTextInfoList) return false
    if (positionZ != other.positionZ) return false
    if (rotate != other.rotate) return false
    if (translationX != other.translationX) return false
    if (translationY != other.translationY) return false
    if (scaleX != other.scaleX) return false
    if (scaleY != other.scaleY) return false
    if (opacity != other.opacity) return false
    if (meisheTimeWaterMarkCaptionInfo != other.meisheTimeWaterMarkCaptionInfo) return false
    return true
  }

  public override fun hashCode(): Int {
    // hashCode is the cache field inherited from Message, where 0 means not yet computed. A
    // message whose real hash is 0 is therefore recomputed on every call, which costs time but
    // gives the same result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uuid.hashCode()
      result = result * 37 + startTimeMs.hashCode()
      result = result * 37 + durationMs.hashCode()
      result = result * 37 + customTextInfoList.hashCode()
      result = result * 37 + positionZ.hashCode()
      result = result * 37 + rotate.hashCode()
      result = result * 37 + translationX.hashCode()
      result = result * 37 + translationY.hashCode()
      // A null wrapped float or null nested message adds 0, so null and a value whose hash is 0
      // mix in the same way.
      result = result * 37 + (scaleX?.hashCode() ?: 0)
      result = result * 37 + (scaleY?.hashCode() ?: 0)
      result = result * 37 + (opacity?.hashCode() ?: 0)
      result = result * 37 + (meisheTimeWaterMarkCaptionInfo?.hashCode() ?: 0)
      // Caching is sound only because every field is a val and the list is stored through
      // immutableCopyOf.
      hashCode = result
    }
    return result
  }

  // Non-wrapped scalars are always printed, even at their defaults. An empty list and null
  // optionals are left out, so MeiSheCaption() prints uuid, startTimeMs, durationMs, positionZ,
  // rotate, translationX and translationY only.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    // uuid passes through sanitize before it goes into the text.
    result += """uuid=${sanitize(uuid)}"""
    result += """startTimeMs=$startTimeMs"""
    result += """durationMs=$durationMs"""
    if (customTextInfoList.isNotEmpty()) result +=
        """customTextInfoList=$customTextInfoList"""
    result += """positionZ=$positionZ"""
    result += """rotate=$rotate"""
    result += """translationX=$translationX"""
    result += """translationY=$translationY"""
    if (scaleX != null) result += """scaleX=$scaleX"""
    if (scaleY != null) result += """scaleY=$scaleY"""
    if (opacity != null) result += """opacity=$opacity"""
    if (meisheTimeWaterMarkCaptionInfo != null) result +=
        """meisheTimeWaterMarkCaptionInfo=$meisheTimeWaterMarkCaptionInfo"""
    return result.joinToString(prefix = "MeiSheCaption{", separator = ", ", postfix = "}")
  }

  // Named arguments replace single fields and the rest keep this instance's values. The list
  // passes through the constructor again, and unknownFields is kept unless overridden, which is
  // how redact drops it.
  public fun copy(
    uuid: String = this.uuid,
    startTimeMs: Double = this.startTimeMs,
    durationMs: Double = this.durationMs,
    customTextInfoList: List<MeiSheTextInfo> = this.customTextInfoList,
    positionZ: Int = this.positionZ,
    rotate: Float = this.rotate,
    translationX: Float = this.translationX,
    translationY: Float = this.translationY,
    scaleX: Float? = this.scaleX,
    scaleY: Float? = this.scaleY,
    opacity: Float? = this.opacity,
    meisheTimeWaterMarkCaptionInfo: MeisheTimeWaterMarkCaptionInfo? =
        this.meisheTimeWaterMarkCaptionInfo,
    unknownFields: ByteString = this.unknownFields,
  ): MeiSheCaption = MeiSheCaption(uuid, startTimeMs, durationMs, customTextInfoList,
      positionZ, rotate, translationX, translationY, scaleX, scaleY, opacity,
      meisheTimeWaterMarkCaptionInfo, unknownFields)

  // A mutable counterpart with the same defaults. build() reads the fields when it is called, so
  // the builder can be changed and built again.
  public class Builder : Message.Builder<MeiSheCaption, Builder>() {
    @JvmField
    public var uuid: String = ""

    @JvmField
    public var startTimeMs: Double = 0.0

    @JvmField
    public var durationMs: Double = 0.0

    @JvmField
    public var customTextInfoList: List<MeiSheTextInfo> = emptyList()

    @JvmField
    public var positionZ: Int = 0

    @JvmField
    public var rotate: Float = 0.0f

    @JvmField
    public var translationX: Float = 0.0f

    @JvmField
    public var translationY: Float = 0.0f

    @JvmField
    public var scaleX: Float? = null

    @JvmField
    public var scaleY: Float? = null

    @JvmField
    public var opacity: Float? = null

    @JvmField
    public var meisheTimeWaterMarkCaptionInfo: MeisheTimeWaterMarkCaptionInfo? = null

    // No field is checked or required here. Unknown bytes added through newBuilder or
    // addUnknownFields are gathered by buildUnknownFields.
    override fun build(): MeiSheCaption = MeiSheCaption(
      uuid = uuid,
      startTimeMs = startTimeMs,
      durationMs = durationMs,
      customTextInfoList = customTextInfoList,
      positionZ = positionZ,
      rotate = rotate,
      translationX = translationX,
      translationY = translationY,
      scaleX = scaleX,
      scaleY = scaleY,
      opacity = opacity,
      meisheTimeWaterMarkCaptionInfo = meisheTimeWaterMarkCaptionInfo,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * LENGTH_DELIMITED is used because a message nested in another is written as length-prefixed
     * bytes. The type URL names it inside Any, PROTO_3 selects implicit presence, and null is the
     * identity value.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<MeiSheCaption> = object :
        ProtoAdapter<MeiSheCaption>(
      FieldEncoding.LENGTH_DELIMITED, 
      MeiSheCaption::class, 
      "type.googleapis.com/insta360.cloud.message.MeiSheCaption", 
      PROTO_3, 
      null, 
      "ins_cloud_special_effect.proto"
    ) {
      // The result must equal the bytes encode writes, since writers use it for the length prefix
      // of nested messages. For example, uuid "ab" plus startTimeMs 1.5 gives 1 tag byte, 1 length
      // byte and 2 bytes for field 1, plus 1 tag byte and 8 bytes for field 2, totalling 13.
      public override fun encodedSize(value: MeiSheCaption): Int {
        var size = value.unknownFields.size
        if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        if (value.startTimeMs != 0.0)
            size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.startTimeMs)
        if (value.durationMs != 0.0)
            size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.durationMs)
        // An empty list adds nothing. Each element adds its own tag, length prefix and body, since
        // message lists are never packed.
        size += MeiSheTextInfo.ADAPTER.asRepeated().encodedSizeWithTag(4, value.customTextInfoList)
        if (value.positionZ != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.positionZ)
        if (value.rotate != 0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.rotate)
        if (value.translationX != 0f)
            size += ProtoAdapter.FLOAT.encodedSizeWithTag(7, value.translationX)
        if (value.translationY != 0f)
            size += ProtoAdapter.FLOAT.encodedSizeWithTag(8, value.translationY)
        // A non-null wrapped float is written even when it is 0f; only null adds nothing, which
        // keeps presence across the wire.
        size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(9, value.scaleX)
        size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(10, value.scaleY)
        size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(11, value.opacity)
        // A null nested message contributes 0 bytes, matching encode.
        size += MeisheTimeWaterMarkCaptionInfo.ADAPTER.encodedSizeWithTag(12,
            value.meisheTimeWaterMarkCaptionInfo)
        return size
      }

      // Known fields are written in ascending tag order, each with the same skip conditions as
      // encodedSize.
      public override fun encode(writer: ProtoWriter, value: MeiSheCaption) {
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        if (value.startTimeMs != 0.0)
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
        if (value.durationMs != 0.0)
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.durationMs)
        MeiSheTextInfo.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.customTextInfoList)
        if (value.positionZ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.positionZ)
        if (value.rotate != 0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.rotate)
        if (value.translationX != 0f)
            ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.translationX)
        if (value.translationY != 0f)
            ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.translationY)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 9, value.scaleX)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 10, value.scaleY)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 11, value.opacity)
        MeisheTimeWaterMarkCaptionInfo.ADAPTER.encodeWithTag(writer, 12,
            value.meisheTimeWaterMarkCaptionInfo)
        // Unknown bytes go after all known fields, unchanged.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes fields last to first.
      public override fun encode(writer: ReverseProtoWriter, value: MeiSheCaption) {
        // Unknown bytes are taken first here so that they land after the known fields, as in the
        // forward encode.
        writer.writeBytes(value.unknownFields)
        MeisheTimeWaterMarkCaptionInfo.ADAPTER.encodeWithTag(writer, 12,
            value.meisheTimeWaterMarkCaptionInfo)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 11, value.opacity)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 10, value.scaleY)
        ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 9, value.scaleX)
        if (value.translationY != 0f)
            ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.translationY)
        if (value.translationX != 0f)
            ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.translationX)
        if (value.rotate != 0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.rotate)
        if (value.positionZ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.positionZ)
        // The list adapter writes its elements for this writer's direction.
        MeiSheTextInfo.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.customTextInfoList)
        if (value.durationMs != 0.0)
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.durationMs)
        if (value.startTimeMs != 0.0)
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
        // uuid is written last so that it ends up first in the output.
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
      }

      // Locals start at the proto3 defaults, so a missing tag leaves its default. A repeated
      // non-list tag overwrites the earlier value (last one wins), while each tag 4 appends one
      // element.
      public override fun decode(reader: ProtoReader): MeiSheCaption {
        var uuid: String = ""
        var start_time_ms: Double = 0.0
        var duration_ms: Double = 0.0
        val custom_text_info_list = mutableListOf<MeiSheTextInfo>()
        var position_z: Int = 0
        var rotate: Float = 0.0f
        var translation_x: Float = 0.0f
        var translation_y: Float = 0.0f
        var scale_x: Float? = null
        var scale_y: Float? = null
        var opacity: Float? = null
        var meishe_time_water_mark_caption_info: MeisheTimeWaterMarkCaptionInfo? = null
        // forEachTag loops until the message ends and returns the bytes gathered by
        // readUnknownField for any tag other than 1 to 12.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> start_time_ms = ProtoAdapter.DOUBLE.decode(reader)
            3 -> duration_ms = ProtoAdapter.DOUBLE.decode(reader)
            4 -> custom_text_info_list.add(MeiSheTextInfo.ADAPTER.decode(reader))
            5 -> position_z = ProtoAdapter.INT32.decode(reader)
            6 -> rotate = ProtoAdapter.FLOAT.decode(reader)
            7 -> translation_x = ProtoAdapter.FLOAT.decode(reader)
            8 -> translation_y = ProtoAdapter.FLOAT.decode(reader)
            9 -> scale_x = ProtoAdapter.FLOAT_VALUE.decode(reader)
            10 -> scale_y = ProtoAdapter.FLOAT_VALUE.decode(reader)
            11 -> opacity = ProtoAdapter.FLOAT_VALUE.decode(reader)
            // A second tag 12 replaces the first nested value; the two are not combined.
            12 -> meishe_time_water_mark_caption_info =
                MeisheTimeWaterMarkCaptionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list is passed to the constructor, which stores it through immutableCopyOf,
        // so later changes to custom_text_info_list do not reach the message.
        return MeiSheCaption(
          uuid = uuid,
          startTimeMs = start_time_ms,
          durationMs = duration_ms,
          customTextInfoList = custom_text_info_list,
          positionZ = position_z,
          rotate = rotate,
          translationX = translation_x,
          translationY = translation_y,
          scaleX = scale_x,
          scaleY = scale_y,
          opacity = opacity,
          meisheTimeWaterMarkCaptionInfo = meishe_time_water_mark_caption_info,
          unknownFields = unknownFields
        )
      }

      // Nested messages are replaced by their adapters' redacted forms, and each non-null wrapped
      // float passes through FLOAT_VALUE's redact while null stays null. uuid and the plain
      // scalars are kept as they are, and all unknown bytes are dropped.
      public override fun redact(value: MeiSheCaption): MeiSheCaption = value.copy(
        customTextInfoList = value.customTextInfoList.redactElements(MeiSheTextInfo.ADAPTER),
        scaleX = value.scaleX?.let(ProtoAdapter.FLOAT_VALUE::redact),
        scaleY = value.scaleY?.let(ProtoAdapter.FLOAT_VALUE::redact),
        opacity = value.opacity?.let(ProtoAdapter.FLOAT_VALUE::redact),
        meisheTimeWaterMarkCaptionInfo =
            value.meisheTimeWaterMarkCaptionInfo?.let(MeisheTimeWaterMarkCaptionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * A fixed serialization id for the Java serialization inherited from Message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
