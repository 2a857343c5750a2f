/*
 * Holds one clip's rendering settings as an immutable proto3 message and converts it to and from
 * the protobuf wire format through Wire. Callers create values with the constructor, with copy, or
 * with the Java-facing Builder. The companion ADAPTER sizes, encodes, decodes and redacts those
 * values. Two fields are plain proto3 scalars, left off the wire when they hold their default. The
 * other ten are nullable and written only when non-null, most through wrapper adapters so that a
 * present zero or false survives a round trip. Tags this class does not know are kept in
 * unknownFields and written back out, so they survive a decode and re-encode.
 */
package insta360.cloud.message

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
 * 对应RenderInfo的东西
 */

class ClipRenderInfo(
  clipindex: Int = 0,
  stabType: Int? = null,
  renderModelType: RenderModelType = RenderModelType.AUTO,
  autoFovRange: Double? = null,
  useMianOrientationWhileStabOff: Boolean? = null,
  offset: String? = null,
  useGravityCalib: Boolean? = null,
  povMode: Int? = null,
  userRotationDegree: Int? = null,
  horizontalCorrectorInfo: HorizontalCorrectorInfo? = null,
  // 这个 是 静态变动  范围在4-7
  contentMode: Int? = null,
  /**
   * 前后置(手机)
   */
  cameraFacing: Int? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ClipRenderInfo, ClipRenderInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * clip的索引
   */
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY
  )
  /**
   * With OMIT_IDENTITY the value 0 is never written, so after a round trip an explicit 0 and a
   * missing tag both read back as 0. Any other value, including a negative one, is written under
   * tag 1.
   */
  val clipindex: Int = clipindex

  /**
   * 虚拟3轴类型
   */
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE"
  )
  /**
   * INT32_VALUE is the protobuf Int32Value wrapper. Null means the tag is absent, while a stored 0
   * is still written and decodes back as 0 rather than null. The same holds for every other
   * nullable *_VALUE field below.
   */
  val stabType: Int? = stabType

  /**
   * 取值{@link RenderModelType}
   */
  @field:WireField(
    tag = 3,
    adapter = "insta360.cloud.message.RenderModelType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  /**
   * Left off the wire when equal to RenderModelType.AUTO, which is also what decode yields when
   * tag 3 is missing.
   */
  val renderModelType: RenderModelType = renderModelType

  /**
   * 自动fov补偿范围 取值 (0从1 0是强,1是弱)
   */
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE_VALUE"
  )
  /**
   * Wrapped double: null leaves tag 4 out entirely, so an unset value cannot be confused with 0.0.
   */
  val autoFovRange: Double? = autoFovRange

  /**
   * Wrapped bool under tag 5, so null, true and false are three distinct states on the wire.
   * equals, hashCode and toString each treat null as its own value.
   */
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE"
  )
  val useMianOrientationWhileStabOff: Boolean? = useMianOrientationWhileStabOff

  /**
   * Wrapped string under tag 6; null is omitted. When redacting, a non-null value goes through
   * STRING_VALUE's redact.
   */
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING_VALUE"
  )
  val offset: String? = offset

  /**
   * 使用重力单位标定初始姿态
   */
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE"
  )
  val useGravityCalib: Boolean? = useGravityCalib

  /**
   * pov模式 {360core} pov_mode =7 0-AUTO,1-PERSON,2-VEHICLE
   */
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE"
  )
  val povMode: Int? = povMode

  /**
   * 用户旋转角度
   */
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE"
  )
  val userRotationDegree: Int? = userRotationDegree

  /**
   * 天空矫正
   */
  @field:WireField(
    tag = 10,
    adapter = "insta360.cloud.message.HorizontalCorrectorInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  /**
   * Nested message that its own ADAPTER encodes as a length-delimited block under tag 10, and null
   * writes nothing. On decode, a later tag 10 replaces any earlier one instead of merging with it.
   */
  val horizontalCorrectorInfo: HorizontalCorrectorInfo? = horizontalCorrectorInfo

  /**
   * 这个 是 静态变动  范围在4-7
   */
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE"
  )
  /**
   * Stored and encoded exactly as given; any Int passes through this class unchanged.
   */
  val contentMode: Int? = contentMode

  /**
   * 前后置(手机)
   */
  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE"
  )
  val cameraFacing: Int? = cameraFacing

  /**
   * HIDDEN removes newBuilder from Kotlin source, so Kotlin callers use copy. Java callers still
   * get a Builder preloaded with every field and the unknown fields, which they can edit and build
   * into a new instance.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.clipindex = clipindex
    builder.stabType = stabType
    builder.renderModelType = renderModelType
    builder.autoFovRange = autoFovRange
    builder.useMianOrientationWhileStabOff = useMianOrientationWhileStabOff
    builder.offset = offset
    builder.useGravityCalib = useGravityCalib
    builder.povMode = povMode
    builder.userRotationDegree = userRotationDegree
    builder.horizontalCorrectorInfo = horizontalCorrectorInfo
    builder.contentMode = contentMode
    builder.cameraFacing = cameraFacing
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two messages are equal only when the raw unknownFields bytes and all twelve fields match.
   * Nested horizontalCorrectorInfo values are compared with their own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ClipRenderInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (clipindex != other.clipindex) return false
    if (stabType != other.stabType) return false
    if (renderModelType != other.renderModelType) return false
    if (autoFovRange != other.autoFovRange) return false
    if (useMianOrientationWhileStabOff != other.useMianOrientationWhileStabOff) return false
    if (offset != other.offset) return false
    if (useGravityCalib != other.useGravityCalib) return false
    if (povMode != other.povMode) return false
    if (userRotationDegree != other.userRotationDegree) return false
    if (horizontalCorrectorInfo != other.horizontalCorrectorInfo) return false
    if (contentMode != other.contentMode) return false
    if (cameraFacing != other.cameraFacing) return false
    return true
  }

  /**
   * The hash is computed once and cached in Message's hashCode field, where 0 means not yet
   * computed. A message whose hash really is 0 is recomputed on each call and gets the same
   * result. Each field is folded in as result * 37 + fieldHash, with null counting as 0. For
   * example, a running result of 2 and a field hash of 5 give 79.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + clipindex.hashCode()
      result = result * 37 + (stabType?.hashCode() ?: 0)
      result = result * 37 + renderModelType.hashCode()
      result = result * 37 + (autoFovRange?.hashCode() ?: 0)
      result = result * 37 + (useMianOrientationWhileStabOff?.hashCode() ?: 0)
      result = result * 37 + (offset?.hashCode() ?: 0)
      result = result * 37 + (useGravityCalib?.hashCode() ?: 0)
      result = result * 37 + (povMode?.hashCode() ?: 0)
      result = result * 37 + (userRotationDegree?.hashCode() ?: 0)
      result = result * 37 + (horizontalCorrectorInfo?.hashCode() ?: 0)
      result = result * 37 + (contentMode?.hashCode() ?: 0)
      result = result * 37 + (cameraFacing?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Only fields that are set appear: clipindex and renderModelType are always listed, and each
   * nullable field only when non-null. A default instance therefore prints just those two entries
   * inside ClipRenderInfo{...}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """clipindex=$clipindex"""
    if (stabType != null) result += """stabType=$stabType"""
    result += """renderModelType=$renderModelType"""
    if (autoFovRange != null) result += """autoFovRange=$autoFovRange"""
    if (useMianOrientationWhileStabOff != null) result +=
        """useMianOrientationWhileStabOff=$useMianOrientationWhileStabOff"""
    if (offset != null) result += """offset=$offset"""
    if (useGravityCalib != null) result += """useGravityCalib=$useGravityCalib"""
    if (povMode != null) result += """povMode=$povMode"""
    if (userRotationDegree != null) result += """userRotationDegree=$userRotationDegree"""
    if (horizontalCorrectorInfo != null) result += """horizontalCorrectorInfo=$horizontalCorrectorInfo"""
    if (contentMode != null) result += """contentMode=$contentMode"""
    if (cameraFacing != null) result += """cameraFacing=$cameraFacing"""
    return result.joinToString(prefix = "ClipRenderInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new instance with the named fields replaced and every other field, including
   * unknownFields, carried over from this one. redact builds its result through this.
   */
  fun copy(
    clipindex: Int = this.clipindex,
    stabType: Int? = this.stabType,
    renderModelType: RenderModelType = this.renderModelType,
    autoFovRange: Double? = this.autoFovRange,
    useMianOrientationWhileStabOff: Boolean? = this.useMianOrientationWhileStabOff,
    offset: String? = this.offset,
    useGravityCalib: Boolean? = this.useGravityCalib,
    povMode: Int? = this.povMode,
    userRotationDegree: Int? = this.userRotationDegree,
    horizontalCorrectorInfo: HorizontalCorrectorInfo? = this.horizontalCorrectorInfo,
    contentMode: Int? = this.contentMode,
    cameraFacing: Int? = this.cameraFacing,
    unknownFields: ByteString = this.unknownFields
  ): ClipRenderInfo = ClipRenderInfo(clipindex, stabType, renderModelType, autoFovRange,
      useMianOrientationWhileStabOff, offset, useGravityCalib, povMode, userRotationDegree,
      horizontalCorrectorInfo, contentMode, cameraFacing, unknownFields)

  /**
   * Mutable Java-side counterpart whose fields start at the same defaults as the constructor.
   * Unknown fields added through addUnknownFields are attached by buildUnknownFields when build
   * runs.
   */
  class Builder : Message.Builder<ClipRenderInfo, Builder>() {
    // @JvmField exposes each property as a public Java field, so Java code assigns
    // builder.clipindex directly instead of calling a setter.
    @JvmField
    var clipindex: Int = 0

    @JvmField
    var stabType: Int? = null

    @JvmField
    var renderModelType: RenderModelType = RenderModelType.AUTO

    @JvmField
    var autoFovRange: Double? = null

    @JvmField
    var useMianOrientationWhileStabOff: Boolean? = null

    @JvmField
    var offset: String? = null

    @JvmField
    var useGravityCalib: Boolean? = null

    @JvmField
    var povMode: Int? = null

    @JvmField
    var userRotationDegree: Int? = null

    @JvmField
    var horizontalCorrectorInfo: HorizontalCorrectorInfo? = null

    @JvmField
    var contentMode: Int? = null

    @JvmField
    var cameraFacing: Int? = null

    override fun build(): ClipRenderInfo = ClipRenderInfo(
      clipindex = clipindex,
      stabType = stabType,
      renderModelType = renderModelType,
      autoFovRange = autoFovRange,
      useMianOrientationWhileStabOff = useMianOrientationWhileStabOff,
      offset = offset,
      useGravityCalib = useGravityCalib,
      povMode = povMode,
      userRotationDegree = userRotationDegree,
      horizontalCorrectorInfo = horizontalCorrectorInfo,
      contentMode = contentMode,
      cameraFacing = cameraFacing,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Registered with length-delimited encoding, as for any message, plus the type URL, proto3
     * syntax and the .proto source file name. The null argument is the identity value, since a
     * message has none.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ClipRenderInfo> = object : ProtoAdapter<ClipRenderInfo>(
      FieldEncoding.LENGTH_DELIMITED,
        ClipRenderInfo::class,
        "type.googleapis.com/insta360.cloud.message.ClipRenderInfo",
      Syntax.PROTO_3,
      null,
      "ins_cloud_export_data.proto"
    ) {
      // Must count exactly the bytes encode writes. The same default checks guard tags 1 and 3,
      // and encodedSizeWithTag returns 0 for null values. Every condition here has to change in
      // step with both encode methods.
      override fun encodedSize(value: ClipRenderInfo): Int {
        var size = value.unknownFields.size
        if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipindex)
        size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(2, value.stabType)
        if (value.renderModelType != RenderModelType.AUTO) size +=
            RenderModelType.ADAPTER.encodedSizeWithTag(3, value.renderModelType)
        size += ProtoAdapter.DOUBLE_VALUE.encodedSizeWithTag(4, value.autoFovRange)
        size += ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(5, value.useMianOrientationWhileStabOff)
        size += ProtoAdapter.STRING_VALUE.encodedSizeWithTag(6, value.offset)
        size += ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(7, value.useGravityCalib)
        size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(8, value.povMode)
        size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(9, value.userRotationDegree)
        size += HorizontalCorrectorInfo.ADAPTER.encodedSizeWithTag(10,
            value.horizontalCorrectorInfo)
        size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(11, value.contentMode)
        size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(12, value.cameraFacing)
        return size
      }

      // Forward writer: known tags go out in ascending order, then the preserved unknownFields
      // bytes are appended at the end.
      override fun encode(writer: ProtoWriter, value: ClipRenderInfo) {
        if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 2, value.stabType)
        if (value.renderModelType != RenderModelType.AUTO)
            RenderModelType.ADAPTER.encodeWithTag(writer, 3, value.renderModelType)
        ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 4, value.autoFovRange)
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 5, value.useMianOrientationWhileStabOff)
        ProtoAdapter.STRING_VALUE.encodeWithTag(writer, 6, value.offset)
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 7, value.useGravityCalib)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 8, value.povMode)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 9, value.userRotationDegree)
        HorizontalCorrectorInfo.ADAPTER.encodeWithTag(writer, 10, value.horizontalCorrectorInfo)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 11, value.contentMode)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 12, value.cameraFacing)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the start, so the steps run in the
      // opposite order. Writing unknownFields first and tag 1 last yields the same byte layout as
      // the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ClipRenderInfo) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 12, value.cameraFacing)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 11, value.contentMode)
        HorizontalCorrectorInfo.ADAPTER.encodeWithTag(writer, 10, value.horizontalCorrectorInfo)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 9, value.userRotationDegree)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 8, value.povMode)
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 7, value.useGravityCalib)
        ProtoAdapter.STRING_VALUE.encodeWithTag(writer, 6, value.offset)
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 5, value.useMianOrientationWhileStabOff)
        ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 4, value.autoFovRange)
        if (value.renderModelType != RenderModelType.AUTO)
            RenderModelType.ADAPTER.encodeWithTag(writer, 3, value.renderModelType)
        ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 2, value.stabType)
        if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
      }

      // Reads the tags in the order they appear, and each known tag overwrites its local. If a
      // scalar tag repeats, the last value wins; any tag never seen keeps the default set below.
      override fun decode(reader: ProtoReader): ClipRenderInfo {
        var clipindex: Int = 0
        var stabType: Int? = null
        var renderModelType: RenderModelType = RenderModelType.AUTO
        var autoFovRange: Double? = null
        var useMianOrientationWhileStabOff: Boolean? = null
        var offset: String? = null
        var useGravityCalib: Boolean? = null
        var povMode: Int? = null
        var userRotationDegree: Int? = null
        var horizontalCorrectorInfo: HorizontalCorrectorInfo? = null
        var contentMode: Int? = null
        var cameraFacing: Int? = null
        // forEachTag runs the block once per field and returns the bytes of every field handed to
        // readUnknownField or addUnknownField. Those bytes become the message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> clipindex = ProtoAdapter.INT32.decode(reader)
            2 -> stabType = ProtoAdapter.INT32_VALUE.decode(reader)
            // A number RenderModelType does not define raises EnumConstantNotFoundException, which
            // is caught here instead of failing the whole decode.
            3 -> try {
              renderModelType = RenderModelType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // The raw number is saved as a varint unknown field under tag 3, and renderModelType
              // keeps its prior value. For example, a 9 that the enum lacks is written back out by
              // a later encode, among the unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> autoFovRange = ProtoAdapter.DOUBLE_VALUE.decode(reader)
            5 -> useMianOrientationWhileStabOff = ProtoAdapter.BOOL_VALUE.decode(reader)
            6 -> offset = ProtoAdapter.STRING_VALUE.decode(reader)
            7 -> useGravityCalib = ProtoAdapter.BOOL_VALUE.decode(reader)
            8 -> povMode = ProtoAdapter.INT32_VALUE.decode(reader)
            9 -> userRotationDegree = ProtoAdapter.INT32_VALUE.decode(reader)
            10 -> horizontalCorrectorInfo = HorizontalCorrectorInfo.ADAPTER.decode(reader)
            11 -> contentMode = ProtoAdapter.INT32_VALUE.decode(reader)
            // Any tag other than 1 to 12 falls to readUnknownField below, which skips its bytes
            // and records them for unknownFields.
            12 -> cameraFacing = ProtoAdapter.INT32_VALUE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ClipRenderInfo(
          clipindex = clipindex,
          stabType = stabType,
          renderModelType = renderModelType,
          autoFovRange = autoFovRange,
          useMianOrientationWhileStabOff = useMianOrientationWhileStabOff,
          offset = offset,
          useGravityCalib = useGravityCalib,
          povMode = povMode,
          userRotationDegree = userRotationDegree,
          horizontalCorrectorInfo = horizontalCorrectorInfo,
          contentMode = contentMode,
          cameraFacing = cameraFacing,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which each non-null optional field, including the nested message, is
      // passed through its adapter's redact, and unknownFields is emptied. clipindex and
      // renderModelType are carried over unchanged, and null fields stay null.
      override fun redact(value: ClipRenderInfo): ClipRenderInfo = value.copy(
        stabType = value.stabType?.let(ProtoAdapter.INT32_VALUE::redact),
        autoFovRange = value.autoFovRange?.let(ProtoAdapter.DOUBLE_VALUE::redact),
        useMianOrientationWhileStabOff =
          value.useMianOrientationWhileStabOff?.let(ProtoAdapter.BOOL_VALUE::redact),
        offset = value.offset?.let(ProtoAdapter.STRING_VALUE::redact),
        useGravityCalib = value.useGravityCalib?.let(ProtoAdapter.BOOL_VALUE::redact),
        povMode = value.povMode?.let(ProtoAdapter.INT32_VALUE::redact),
        userRotationDegree = value.userRotationDegree?.let(ProtoAdapter.INT32_VALUE::redact),
        horizontalCorrectorInfo = value.horizontalCorrectorInfo?.let(HorizontalCorrectorInfo.ADAPTER::redact),
        contentMode = value.contentMode?.let(ProtoAdapter.INT32_VALUE::redact),
        cameraFacing = value.cameraFacing?.let(ProtoAdapter.INT32_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Java serialization version id for this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
