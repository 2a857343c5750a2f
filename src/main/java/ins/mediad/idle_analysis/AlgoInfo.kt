/*
 * Holds a proto3 message of five fields (offset, size, a nested VersionInfo, crc32, features) and
 * converts it to and from protobuf wire bytes through the ADAPTER in the companion object.
 * ADAPTER.decode fills locals tag by tag and then builds an immutable AlgoInfo. Writing goes
 * through encodedSize and one of the two encode methods, and all of them must skip the same zero
 * or null fields. Tags the decoder does not know are kept in unknownFields and written back, so
 * they survive a round trip.
 */
package ins.mediad.idle_analysis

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
 * Each UINT32 field is held in a signed Int, so a wire value above 2147483647 reads back negative;
 * for example, a crc32 of 4294967295 becomes -1. Encoding only tests for != 0, so such values are
 * still written. Under OMIT_IDENTITY a field set to 0 or null is left off the wire and decodes to
 * that same default, so zero and absent cannot be told apart.
 */
class AlgoInfo(
  /**
   * 偏移量
   */
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val offset: Int = 0,
  /**
   * 大小
   */
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val size: Int = 0,
  /**
   * 版本信息
   */
  @WireField(
    tag = 3,
    adapter = "ins.mediad.idle_analysis.VersionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "versionInfo",
    schemaIndex = 2,
  )
  @JvmField
  val version_info: VersionInfo? = null,
  /**
   * CRC32 校验和
   */
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val crc32: Int = 0,
  /**
   * 算法的特性
   */
  @WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val features: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AlgoInfo, AlgoInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown-field bytes into a new Builder, so editing the Builder
   * leaves this instance unchanged.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.offset = offset
    builder.size = size
    builder.versionInfo = version_info
    builder.crc32 = crc32
    builder.features = features
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown-field bytes take part in equality, so two values with equal fields but different
   * unrecognised tags compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AlgoInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (offset != other.offset) return false
    if (size != other.size) return false
    if (version_info != other.version_info) return false
    if (crc32 != other.crc32) return false
    if (features != other.features) return false
    return true
  }

  /**
   * Folds unknownFields and then each field in declaration order with multiplier 37, and a null
   * version_info adds 0. If the result itself is 0, it is not kept and is recomputed on every
   * call.
   */
  override fun hashCode(): Int {
    // Cached in the message's hashCode field; 0 means not yet computed
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + offset.hashCode()
      result = result * 37 + size.hashCode()
      result = result * 37 + (version_info?.hashCode() ?: 0)
      result = result * 37 + crc32.hashCode()
      result = result * 37 + features.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Zero integers are still printed, while a null version_info is left out and unknownFields never
   * appear.
   */
  override fun toString(): String = buildList {
    add("offset=$offset")
    add("size=$size")
    if (version_info != null) add("version_info=$version_info")
    add("crc32=$crc32")
    add("features=$features")
  }.joinToString(", ", "AlgoInfo{", "}")

  /**
   * Unknown fields carry over unless passed explicitly, which is how redact clears them.
   */
  fun copy(
    offset: Int = this.offset,
    size: Int = this.size,
    version_info: VersionInfo? = this.version_info,
    crc32: Int = this.crc32,
    features: Int = this.features,
    unknownFields: ByteString = this.unknownFields,
  ): AlgoInfo = AlgoInfo(offset, size, version_info, crc32, features, unknownFields)

  /**
   * Mutable counterpart with camelCase names (versionInfo for version_info); build attaches the
   * unknown fields gathered by the base Builder.
   */
  class Builder : Message.Builder<AlgoInfo, Builder>() {
    @JvmField
    var offset: Int = 0

    @JvmField
    var size: Int = 0

    @JvmField
    var versionInfo: VersionInfo? = null

    @JvmField
    var crc32: Int = 0

    @JvmField
    var features: Int = 0

    override fun build(): AlgoInfo = AlgoInfo(
      offset = offset,
      size = size,
      version_info = versionInfo,
      crc32 = crc32,
      features = features,
      unknownFields = buildUnknownFields(),
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AlgoInfo> = object : ProtoAdapter<AlgoInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      AlgoInfo::class,
      "type.googleapis.com/ins.mediad.idle_analysis.AlgoInfo",
      Syntax.PROTO_3,
      null,
      "analyze_index.proto"
    ) {
      // This must match encode byte for byte by skipping the same fields. For example, offset 300
      // on its own costs 1 tag byte plus 2 varint bytes, which is 3.
      override fun encodedSize(`value`: AlgoInfo): Int = buildList {
        add(`value`.unknownFields.size)
        if (`value`.offset != 0) add(UINT32.encodedSizeWithTag(1, `value`.offset))
        if (`value`.size != 0) add(UINT32.encodedSizeWithTag(2, `value`.size))
        `value`.version_info?.let { add(VersionInfo.ADAPTER.encodedSizeWithTag(3, it)) }
        if (`value`.crc32 != 0) add(UINT32.encodedSizeWithTag(4, `value`.crc32))
        if (`value`.features != 0) add(UINT32.encodedSizeWithTag(5, `value`.features))
      }.sum()

      override fun encode(writer: ProtoWriter, `value`: AlgoInfo) {
        if (value.offset != 0) UINT32.encodeWithTag(writer, 1, value.offset)
        if (value.size != 0) UINT32.encodeWithTag(writer, 2, value.size)
        value.version_info?.let { VersionInfo.ADAPTER.encodeWithTag(writer, 3, it) }
        if (value.crc32 != 0) UINT32.encodeWithTag(writer, 4, value.crc32)
        if (value.features != 0) UINT32.encodeWithTag(writer, 5, value.features)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its output from the end, so the steps run in the opposite order
      // to the forward encode: unknown bytes first and tag 1 last. Both writers therefore produce
      // the same layout.
      override fun encode(writer: ReverseProtoWriter, `value`: AlgoInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.features != 0) UINT32.encodeWithTag(writer, 5, value.features)
        if (value.crc32 != 0) UINT32.encodeWithTag(writer, 4, value.crc32)
        value.version_info?.let { VersionInfo.ADAPTER.encodeWithTag(writer, 3, it) }
        if (value.size != 0) UINT32.encodeWithTag(writer, 2, value.size)
        if (value.offset != 0) UINT32.encodeWithTag(writer, 1, value.offset)
      }

      // Fields start at their proto3 defaults, so any tag missing from the input stays 0 or null.
      // When a tag repeats, the last value wins; a second tag 3 replaces the earlier VersionInfo
      // rather than merging with it.
      override fun decode(reader: ProtoReader): AlgoInfo {
        var offset: Int = 0
        var size: Int = 0
        var version_info: VersionInfo? = null
        var crc32: Int = 0
        var features: Int = 0
        // forEachTag returns as bytes every field handed to readUnknownField, and the new message
        // keeps those bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> offset = UINT32.decode(reader)
            2 -> size = UINT32.decode(reader)
            3 -> version_info = VersionInfo.ADAPTER.decode(reader)
            4 -> crc32 = UINT32.decode(reader)
            5 -> features = UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AlgoInfo(
          offset = offset,
          size = size,
          version_info = version_info,
          crc32 = crc32,
          features = features,
          unknownFields = unknownFields
        )
      }

      // The four integers come back unchanged, and only unknownFields and the nested VersionInfo
      // are redacted.
      override fun redact(`value`: AlgoInfo): AlgoInfo = value.copy(
        version_info = value.version_info?.let(VersionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
