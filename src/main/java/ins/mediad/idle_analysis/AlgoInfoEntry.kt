/*
 * Pairs an AlgoType with a start frame, an end frame and a nested AlgoInfo, and converts this
 * proto3 message to and from wire bytes through ADAPTER. Decoding reads tags into locals and
 * builds an immutable AlgoInfoEntry. Size calculation, both encoders and redaction hand the nested
 * info to AlgoInfo.ADAPTER and must agree on which defaults are skipped. No ordering between
 * start_frame and end_frame is enforced anywhere.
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
 * ALGO_TYPE_UNSPECIFIED acts for algo_type as 0 does for the frame fields: it is never written and
 * is what decoding yields when tag 1 is absent.
 */
class AlgoInfoEntry(
  /**
   * 算法的类型
   */
  @WireField(
    tag = 1,
    adapter = "ins.mediad.idle_analysis.AlgoType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "algoType",
    schemaIndex = 0,
  )
  @JvmField
  val algo_type: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED,
  /**
   * 开始帧
   */
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "startFrame",
    schemaIndex = 1,
  )
  @JvmField
  val start_frame: Int = 0,
  /**
   * 结束帧
   */
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "endFrame",
    schemaIndex = 2,
  )
  @JvmField
  val end_frame: Int = 0,
  /**
   * 算法的信息
   */
  @WireField(
    tag = 4,
    adapter = "ins.mediad.idle_analysis.AlgoInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val info: AlgoInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AlgoInfoEntry, AlgoInfoEntry.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.algoType = algo_type
    builder.startFrame = start_frame
    builder.endFrame = end_frame
    builder.info = info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * info is compared through AlgoInfo.equals, so differences in the nested unknown fields also
   * make entries unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AlgoInfoEntry) return false
    if (unknownFields != other.unknownFields) return false
    if (algo_type != other.algo_type) return false
    if (start_frame != other.start_frame) return false
    if (end_frame != other.end_frame) return false
    if (info != other.info) return false
    return true
  }

  /**
   * Uses the same cached 37-multiplier fold as AlgoInfo, with a null info contributing 0.
   */
  override fun hashCode(): Int {
    // Cached in the message's hashCode field; 0 means not yet computed
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + algo_type.hashCode()
      result = result * 37 + start_frame.hashCode()
      result = result * 37 + end_frame.hashCode()
      result = result * 37 + (info?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String = buildList {
    add("algo_type=$algo_type")
    add("start_frame=$start_frame")
    add("end_frame=$end_frame")
    if (info != null) add("info=$info")
  }.joinToString(", ", "AlgoInfoEntry{", "}")

  /**
   * Any argument left out keeps this entry's value, including unknownFields.
   */
  fun copy(
    algo_type: AlgoType = this.algo_type,
    start_frame: Int = this.start_frame,
    end_frame: Int = this.end_frame,
    info: AlgoInfo? = this.info,
    unknownFields: ByteString = this.unknownFields,
  ): AlgoInfoEntry = AlgoInfoEntry(algo_type, start_frame, end_frame, info, unknownFields)

  /**
   * build takes its unknown fields from those collected by the base Builder.
   */
  class Builder : Message.Builder<AlgoInfoEntry, Builder>() {
    @JvmField
    var algoType: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED

    @JvmField
    var startFrame: Int = 0

    @JvmField
    var endFrame: Int = 0

    @JvmField
    var info: AlgoInfo? = null

    override fun build(): AlgoInfoEntry = AlgoInfoEntry(
      algo_type = algoType,
      start_frame = startFrame,
      end_frame = endFrame,
      info = info,
      unknownFields = buildUnknownFields(),
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AlgoInfoEntry> = object : ProtoAdapter<AlgoInfoEntry>(
      FieldEncoding.LENGTH_DELIMITED,
      AlgoInfoEntry::class,
      "type.googleapis.com/ins.mediad.idle_analysis.AlgoInfoEntry",
      Syntax.PROTO_3,
      null,
      "analyze_index.proto"
    ) {
      // A non-null info is always counted, even when empty. An AlgoInfo with every field 0 still
      // adds 2 bytes: one for the tag and one for the zero length.
      override fun encodedSize(`value`: AlgoInfoEntry): Int = buildList {
        add(`value`.unknownFields.size)
        if (`value`.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED) 
            add(AlgoType.ADAPTER.encodedSizeWithTag(1, `value`.algo_type))
        if (`value`.start_frame != 0) 
            add(UINT32.encodedSizeWithTag(2, `value`.start_frame))
        if (`value`.end_frame != 0) 
            add(UINT32.encodedSizeWithTag(3, `value`.end_frame))
        `value`.info?.let { add(AlgoInfo.ADAPTER.encodedSizeWithTag(4, it)) }
      }.sum()

      // info is written whenever it is non-null, so an empty AlgoInfo stays present after a round
      // trip. Unknown bytes go last.
      override fun encode(writer: ProtoWriter, `value`: AlgoInfoEntry) {
        if (value.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED) 
            AlgoType.ADAPTER.encodeWithTag(writer, 1, value.algo_type)
        if (value.start_frame != 0) 
            UINT32.encodeWithTag(writer, 2, value.start_frame)
        if (value.end_frame != 0) 
            UINT32.encodeWithTag(writer, 3, value.end_frame)
        value.info?.let { AlgoInfo.ADAPTER.encodeWithTag(writer, 4, it) }
        writer.writeBytes(value.unknownFields)
      }

      // Steps run in the reverse of the forward encode so both writers give identical bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: AlgoInfoEntry) {
        writer.writeBytes(value.unknownFields)
        value.info?.let { AlgoInfo.ADAPTER.encodeWithTag(writer, 4, it) }
        if (value.end_frame != 0) 
            UINT32.encodeWithTag(writer, 3, value.end_frame)
        if (value.start_frame != 0) 
            UINT32.encodeWithTag(writer, 2, value.start_frame)
        if (value.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED) 
            AlgoType.ADAPTER.encodeWithTag(writer, 1, value.algo_type)
      }

      // Any field missing from the input keeps its default. A repeated scalar tag keeps its last
      // value.
      override fun decode(reader: ProtoReader): AlgoInfoEntry {
        var algo_type: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED
        var start_frame: Int = 0
        var end_frame: Int = 0
        var info: AlgoInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number that has no AlgoType constant is not dropped. It is stored as a
            // VARINT unknown field under tag 1, and algo_type keeps its earlier value
            // (ALGO_TYPE_UNSPECIFIED if tag 1 has not been seen yet). Re-encoding writes it back
            // from unknownFields, after field 4 rather than in tag order.
            1 -> try {
              algo_type = AlgoType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> start_frame = UINT32.decode(reader)
            3 -> end_frame = UINT32.decode(reader)
            // A second tag 4 replaces the earlier AlgoInfo instead of merging with it.
            4 -> info = AlgoInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AlgoInfoEntry(
          algo_type = algo_type,
          start_frame = start_frame,
          end_frame = end_frame,
          info = info,
          unknownFields = unknownFields
        )
      }

      // This also drops any unrecognised enum number kept by decode. The nested AlgoInfo goes
      // through AlgoInfo.ADAPTER.redact, which in turn redacts its VersionInfo.
      override fun redact(`value`: AlgoInfoEntry): AlgoInfoEntry = value.copy(
        info = value.info?.let(AlgoInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
