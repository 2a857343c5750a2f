/*
 * Holds one protobuf message with nine fields: eight repeated lists under tags 1 to 8 and an
 * optional ShareExtraInfo under tag 9, with the bytes of unrecognised tags kept in unknownFields.
 * The companion ADAPTER converts between a BaseSegment and wire bytes: encodedSize counts the
 * bytes, the two encode methods write them forward or in reverse, and decode rebuilds a message
 * from a ProtoReader. Builder, copy and decode all end in the primary constructor, so every list a
 * BaseSegment holds is the result of immutableCopyOf. equals and hashCode cover all nine fields
 * plus unknownFields, and redact returns a copy with nested messages redacted and unknown bytes
 * dropped.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * Every argument defaults to empty or null, so BaseSegment() is a message with no fields set. The
 * repeated arguments are not stored directly: the body fields below hold what immutableCopyOf
 * returns for them. shareExtraInfo is stored exactly as passed.
 */
class BaseSegment(
  clipDefaultViewData: List<ClipDefaultViewData> = emptyList(),
  projectSegment: List<ProjectSegment> = emptyList(),
  clipRenderInfo: List<ClipRenderInfo> = emptyList(),
  filterInfoList: List<FilterInfoList> = emptyList(),
  multiViewData: List<MultiViewData> = emptyList(),
  bigboominfo: List<BigBoomInfo> = emptyList(),
  forceSrcAnimationClips: List<Boolean> = emptyList(),
  clipProjectiveInfo: List<ClipProjectiveInfo> = emptyList(),
  @field:WireField(
      adapter = "insta360.cloud.message.ShareExtraInfo#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 8,
      tag = 9
  )
  @JvmField
  val shareExtraInfo: ShareExtraInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BaseSegment, BaseSegment.Builder>(ADAPTER, unknownFields) {
  /**
   * tag is the field number written on the wire. schemaIndex is the field's position in
   * declaration order and is one less than the tag for every field here. REPEATED means each
   * element is written as its own tag 1 record.
   */
  @field:WireField(
      adapter = "insta360.cloud.message.ClipDefaultViewData#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
  )
  /**
   * The field keeps the result of immutableCopyOf, not the list passed in, and the seven lists
   * below follow the same pattern.
   */
  @JvmField
  val clipDefaultViewData: List<ClipDefaultViewData> =
      immutableCopyOf("clipDefaultViewData", clipDefaultViewData)

  @field:WireField(
      adapter = "insta360.cloud.message.ProjectSegment#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 1,
      tag = 2
  )
  @JvmField
  val projectSegment: List<ProjectSegment> = immutableCopyOf("projectSegment", projectSegment)

  @field:WireField(
      adapter = "insta360.cloud.message.ClipRenderInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 2,
      tag = 3
  )
  @JvmField
  val clipRenderInfo: List<ClipRenderInfo> = immutableCopyOf("clipRenderInfo", clipRenderInfo)

  @field:WireField(
      adapter = "insta360.cloud.message.FilterInfoList#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 3,
      tag = 4
  )
  @JvmField
  val filterInfoList: List<FilterInfoList> = immutableCopyOf("filterInfoList", filterInfoList)

  @field:WireField(
      adapter = "insta360.cloud.message.MultiViewData#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 4,
      tag = 5
  )
  @JvmField
  val multiViewData: List<MultiViewData> = immutableCopyOf("multiViewData", multiViewData)

  @field:WireField(
      adapter = "insta360.cloud.message.BigBoomInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 5,
      tag = 6
  )
  @JvmField
  val bigboominfo: List<BigBoomInfo> = immutableCopyOf("bigboominfo", bigboominfo)

  /**
   * This is the only scalar list. Each Boolean is read and written with ProtoAdapter.BOOL, and
   * because the label is REPEATED rather than PACKED, encode gives every element its own tag 7.
   */
  @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.REPEATED,
      schemaIndex = 6,
      tag = 7
  )
  @JvmField
  val forceSrcAnimationClips: List<Boolean> =
      immutableCopyOf("forceSrcAnimationClips", forceSrcAnimationClips)

  @field:WireField(
      adapter = "insta360.cloud.message.ClipProjectiveInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 7,
      tag = 8
  )
  @JvmField
  val clipProjectiveInfo: List<ClipProjectiveInfo> =
      immutableCopyOf("clipProjectiveInfo", clipProjectiveInfo)

  /**
   * Compares unknownFields first and then each field in tag order, with lists compared element by
   * element. Two messages decoded from identical bytes are equal, but a message carrying an extra
   * unrecognised tag is not equal to one without it.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BaseSegment) return false
    if (unknownFields != other.unknownFields) return false
    if (clipDefaultViewData != other.clipDefaultViewData) return false
    if (projectSegment != other.projectSegment) return false
    if (clipRenderInfo != other.clipRenderInfo) return false
    if (filterInfoList != other.filterInfoList) return false
    if (multiViewData != other.multiViewData) return false
    if (bigboominfo != other.bigboominfo) return false
    if (forceSrcAnimationClips != other.forceSrcAnimationClips) return false
    if (clipProjectiveInfo != other.clipProjectiveInfo) return false
    if (shareExtraInfo != other.shareExtraInfo) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, where 0 means not yet computed, so a
   * message whose hash comes out as exactly 0 is recomputed on every call. Each step multiplies by
   * 37 and adds the next field's hash. For example, an empty list adds 1, the List hash of no
   * elements, and a null shareExtraInfo adds 0. Int arithmetic wraps on overflow.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + clipDefaultViewData.hashCode()
      result = result * 37 + projectSegment.hashCode()
      result = result * 37 + clipRenderInfo.hashCode()
      result = result * 37 + filterInfoList.hashCode()
      result = result * 37 + multiViewData.hashCode()
      result = result * 37 + bigboominfo.hashCode()
      result = result * 37 + forceSrcAnimationClips.hashCode()
      result = result * 37 + clipProjectiveInfo.hashCode()
      result = result * 37 + (shareExtraInfo?.hashCode() ?: 0)
      // Caching the value holds because every field is a val assigned once at construction.
      hashCode = result
    }
    return result
  }

  /**
   * Hands the builder the same list instances this message holds. Reassigning a builder field
   * therefore leaves this message unchanged, and build() passes the lists through immutableCopyOf
   * again. addUnknownFields puts the unknown bytes into the builder so that buildUnknownFields()
   * returns them.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.clipDefaultViewData = clipDefaultViewData
    builder.projectSegment = projectSegment
    builder.clipRenderInfo = clipRenderInfo
    builder.filterInfoList = filterInfoList
    builder.multiViewData = multiViewData
    builder.bigboominfo = bigboominfo
    builder.forceSrcAnimationClips = forceSrcAnimationClips
    builder.clipProjectiveInfo = clipProjectiveInfo
    builder.shareExtraInfo = shareExtraInfo
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Lists only the fields that are set: empty lists and a null shareExtraInfo are skipped, and
   * unknownFields never appear. A message with only shareExtraInfo set prints as
   * BaseSegment{shareExtraInfo=...}, and one with nothing set prints BaseSegment{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (clipDefaultViewData.isNotEmpty()) result +=
        """clipDefaultViewData=$clipDefaultViewData"""
    if (projectSegment.isNotEmpty()) result += """projectSegment=$projectSegment"""
    if (clipRenderInfo.isNotEmpty()) result += """clipRenderInfo=$clipRenderInfo"""
    if (filterInfoList.isNotEmpty()) result += """filterInfoList=$filterInfoList"""
    if (multiViewData.isNotEmpty()) result += """multiViewData=$multiViewData"""
    if (bigboominfo.isNotEmpty()) result += """bigboominfo=$bigboominfo"""
    if (forceSrcAnimationClips.isNotEmpty()) result +=
        """forceSrcAnimationClips=$forceSrcAnimationClips"""
    if (clipProjectiveInfo.isNotEmpty()) result +=
        """clipProjectiveInfo=$clipProjectiveInfo"""
    if (shareExtraInfo != null) result += """shareExtraInfo=$shareExtraInfo"""
    return result.joinToString(prefix = "BaseSegment{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value. The result goes through the constructor, so
   * its lists are passed through immutableCopyOf again. redact below relies on this to replace
   * only some fields.
   */
  fun copy(
    clipDefaultViewData: List<ClipDefaultViewData> = this.clipDefaultViewData,
    projectSegment: List<ProjectSegment> = this.projectSegment,
    clipRenderInfo: List<ClipRenderInfo> = this.clipRenderInfo,
    filterInfoList: List<FilterInfoList> = this.filterInfoList,
    multiViewData: List<MultiViewData> = this.multiViewData,
    bigboominfo: List<BigBoomInfo> = this.bigboominfo,
    forceSrcAnimationClips: List<Boolean> = this.forceSrcAnimationClips,
    clipProjectiveInfo: List<ClipProjectiveInfo> = this.clipProjectiveInfo,
    shareExtraInfo: ShareExtraInfo? = this.shareExtraInfo,
    unknownFields: ByteString = this.unknownFields
  ): BaseSegment = BaseSegment(clipDefaultViewData, projectSegment, clipRenderInfo,
      filterInfoList, multiViewData, bigboominfo, forceSrcAnimationClips, clipProjectiveInfo,
      shareExtraInfo, unknownFields)

  /**
   * Mutable counterpart filled by newBuilder. Its fields start empty or null, matching the
   * constructor defaults, and unknown fields are collected through the inherited addUnknownFields.
   */
  class Builder : Message.Builder<BaseSegment, Builder>() {
    @JvmField var clipDefaultViewData: List<ClipDefaultViewData> = emptyList()

    @JvmField var projectSegment: List<ProjectSegment> = emptyList()

    @JvmField var clipRenderInfo: List<ClipRenderInfo> = emptyList()

    @JvmField var filterInfoList: List<FilterInfoList> = emptyList()

    @JvmField var multiViewData: List<MultiViewData> = emptyList()

    @JvmField var bigboominfo: List<BigBoomInfo> = emptyList()

    @JvmField var forceSrcAnimationClips: List<Boolean> = emptyList()

    @JvmField var clipProjectiveInfo: List<ClipProjectiveInfo> = emptyList()

    @JvmField var shareExtraInfo: ShareExtraInfo? = null

    // Each call creates a new BaseSegment, so the builder can be changed and built again without
    // affecting messages it already produced.
    override fun build(): BaseSegment = BaseSegment(
        clipDefaultViewData,
        projectSegment,
        clipRenderInfo,
        filterInfoList,
        multiViewData,
        bigboominfo,
        forceSrcAnimationClips,
        clipProjectiveInfo,
        shareExtraInfo,
        buildUnknownFields()
    )
  }

  companion object {
    /**
     * Fixes the Java serialization version for the Serializable Message base class.
     */
    private const val serialVersionUID: Long = 0L

    /**
     * Shared adapter that the constructor passes to the Message base class. Its arguments are the
     * length-delimited encoding used when a BaseSegment is nested, the type URL, proto3 syntax, a
     * null identity value, and the source .proto file name.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<BaseSegment> = object : ProtoAdapter<BaseSegment>(
        FieldEncoding.LENGTH_DELIMITED, 
        BaseSegment::class, 
        "type.googleapis.com/insta360.cloud.message.BaseSegment", 
        Syntax.PROTO_3, 
        null, 
        "ins_cloud_export_data.proto"
    ) {
      // Must equal the number of bytes encode writes: the size of unknownFields plus each field
      // together with its tag. An empty list adds 0, and a null shareExtraInfo is left out,
      // matching the null checks in both encode methods.
      override fun encodedSize(value: BaseSegment): Int {
        var size = value.unknownFields.size
        size += ClipDefaultViewData.ADAPTER.asRepeated().encodedSizeWithTag(1,
            value.clipDefaultViewData)
        size += ProjectSegment.ADAPTER.asRepeated().encodedSizeWithTag(2,
            value.projectSegment)
        size += ClipRenderInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.clipRenderInfo)
        size += FilterInfoList.ADAPTER.asRepeated().encodedSizeWithTag(4,
            value.filterInfoList)
        size += MultiViewData.ADAPTER.asRepeated().encodedSizeWithTag(5,
            value.multiViewData)
        size += BigBoomInfo.ADAPTER.asRepeated().encodedSizeWithTag(6, value.bigboominfo)
        // BOOL is ProtoAdapter.BOOL, reachable without qualification because this code runs inside
        // a ProtoAdapter subclass.
        size += BOOL.asRepeated().encodedSizeWithTag(7, value.forceSrcAnimationClips)
        size += ClipProjectiveInfo.ADAPTER.asRepeated().encodedSizeWithTag(8,
            value.clipProjectiveInfo)
        // A non-null shareExtraInfo is counted even if all of its own fields are empty; only null
        // is skipped.
        if (value.shareExtraInfo != null) size +=
            ShareExtraInfo.ADAPTER.encodedSizeWithTag(9, value.shareExtraInfo)
        return size
      }

      // Writes the fields in tag order 1 to 9 and appends unknownFields last, so unrecognised tags
      // kept from decoding are re-emitted after the known ones.
      override fun encode(writer: ProtoWriter, value: BaseSegment) {
        ClipDefaultViewData.ADAPTER.asRepeated().encodeWithTag(writer, 1,
            value.clipDefaultViewData)
        ProjectSegment.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.projectSegment)
        ClipRenderInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.clipRenderInfo)
        FilterInfoList.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.filterInfoList)
        MultiViewData.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.multiViewData)
        BigBoomInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.bigboominfo)
        BOOL.asRepeated().encodeWithTag(writer, 7, value.forceSrcAnimationClips)
        ClipProjectiveInfo.ADAPTER.asRepeated().encodeWithTag(writer, 8,
            value.clipProjectiveInfo)
        if (value.shareExtraInfo != null) ShareExtraInfo.ADAPTER.encodeWithTag(writer, 9,
            value.shareExtraInfo)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so these steps run in exactly
      // the reverse order of the forward encode and the finished bytes come out in the same order,
      // with unknownFields last. Reordering these calls would make the two encoders produce
      // different byte layouts.
      override fun encode(writer: ReverseProtoWriter, value: BaseSegment) {
        writer.writeBytes(value.unknownFields)
        if (value.shareExtraInfo != null) ShareExtraInfo.ADAPTER.encodeWithTag(writer, 9,
            value.shareExtraInfo)
        ClipProjectiveInfo.ADAPTER.asRepeated().encodeWithTag(writer, 8,
            value.clipProjectiveInfo)
        BOOL.asRepeated().encodeWithTag(writer, 7, value.forceSrcAnimationClips)
        BigBoomInfo.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.bigboominfo)
        MultiViewData.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.multiViewData)
        FilterInfoList.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.filterInfoList)
        ClipRenderInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.clipRenderInfo)
        ProjectSegment.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.projectSegment)
        ClipDefaultViewData.ADAPTER.asRepeated().encodeWithTag(writer, 1,
            value.clipDefaultViewData)
      }

      // Lists start empty and shareExtraInfo starts null, so any tag absent from the input leaves
      // its field at the default. The token from beginMessage must be handed to
      // endMessageAndGetUnknownFields below, which returns the bytes that readUnknownField
      // collected.
      override fun decode(reader: ProtoReader): BaseSegment {
        val clipDefaultViewData = mutableListOf<ClipDefaultViewData>()
        val projectSegment = mutableListOf<ProjectSegment>()
        val clipRenderInfo = mutableListOf<ClipRenderInfo>()
        val filterInfoList = mutableListOf<FilterInfoList>()
        val multiViewData = mutableListOf<MultiViewData>()
        val bigboominfo = mutableListOf<BigBoomInfo>()
        val forceSrcAnimationClips = mutableListOf<Boolean>()
        val clipProjectiveInfo = mutableListOf<ClipProjectiveInfo>()
        var shareExtraInfo: ShareExtraInfo? = null
        val unknownFields = reader.beginMessage()
        // The loop reads until reader.nextTag() returns -1. Each repeated field appends once per
        // occurrence of its tag, so entries of one list spread across the input come back joined
        // in the order read. A later tag 9 overwrites any shareExtraInfo decoded before it.
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Each element is decoded from the nested bytes of a single tag 1 record, and the
            // other message-typed tags work the same way with their own adapters.
            1 -> clipDefaultViewData += ClipDefaultViewData.ADAPTER.decode(reader)
            2 -> projectSegment += ProjectSegment.ADAPTER.decode(reader)
            3 -> clipRenderInfo += ClipRenderInfo.ADAPTER.decode(reader)
            4 -> filterInfoList += FilterInfoList.ADAPTER.decode(reader)
            5 -> multiViewData += MultiViewData.ADAPTER.decode(reader)
            6 -> bigboominfo += BigBoomInfo.ADAPTER.decode(reader)
            7 -> forceSrcAnimationClips += BOOL.decode(reader)
            8 -> clipProjectiveInfo += ClipProjectiveInfo.ADAPTER.decode(reader)
            9 -> shareExtraInfo = ShareExtraInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable lists built above go straight to the constructor, which wraps each one with
        // immutableCopyOf.
        return BaseSegment(
            clipDefaultViewData = clipDefaultViewData,
            projectSegment = projectSegment,
            clipRenderInfo = clipRenderInfo,
            filterInfoList = filterInfoList,
            multiViewData = multiViewData,
            bigboominfo = bigboominfo,
            forceSrcAnimationClips = forceSrcAnimationClips,
            clipProjectiveInfo = clipProjectiveInfo,
            shareExtraInfo = shareExtraInfo,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redacts every nested message element through that element's own adapter and clears
      // unknownFields. forceSrcAnimationClips is not passed, so copy keeps the Boolean list
      // unchanged. A null shareExtraInfo stays null through ?.let.
      override fun redact(value: BaseSegment): BaseSegment = value.copy(
          clipDefaultViewData = value.clipDefaultViewData.redactElements(ClipDefaultViewData.ADAPTER),
          projectSegment = value.projectSegment.redactElements(ProjectSegment.ADAPTER),
          clipRenderInfo = value.clipRenderInfo.redactElements(ClipRenderInfo.ADAPTER),
          filterInfoList = value.filterInfoList.redactElements(FilterInfoList.ADAPTER),
          multiViewData = value.multiViewData.redactElements(MultiViewData.ADAPTER),
          bigboominfo = value.bigboominfo.redactElements(BigBoomInfo.ADAPTER),
          clipProjectiveInfo = value.clipProjectiveInfo.redactElements(ClipProjectiveInfo.ADAPTER),
          shareExtraInfo = value.shareExtraInfo?.let(ShareExtraInfo.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
