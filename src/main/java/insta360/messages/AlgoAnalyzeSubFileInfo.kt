/*
 * Carries a path string, an int64 size, a list of AnalyzeInfo entries and a list of strings as a
 * proto3 message handled by Wire. The companion ADAPTER converts between this class and bytes, and
 * it hands each analysis_result element to AnalyzeInfo.ADAPTER. Both list fields pass through
 * immutableCopyOf when the object is constructed. The Builder holds plain mutable fields, and
 * build() sends them back through the same constructor. Scalars equal to their defaults are left
 * out of the encoding, so decoding a message where one is absent gives the same default the
 * constructor uses.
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
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class AlgoAnalyzeSubFileInfo(
  @field:WireField(
      tag = 1, 
      adapter = "com.squareup.wire.ProtoAdapter#STRING", 
      schemaIndex = 0, 
      jsonName = "analyzeFilePath", 
      label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val analyze_file_path: String = "",
  @field:WireField(
      tag = 2, 
      adapter = "com.squareup.wire.ProtoAdapter#INT64", 
      schemaIndex = 1, 
      jsonName = "lastValidAnalyzeSize", 
      label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val last_valid_analyze_size: Long = 0L,
  analysis_result: List<AnalyzeInfo> = emptyList(),
  segment_file_paths: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AlgoAnalyzeSubFileInfo, AlgoAnalyzeSubFileInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Tag 3 is declared in the body instead of the constructor so the constructor argument goes
   * through immutableCopyOf first. decode passes a mutable list in here.
   */
  @field:WireField(
      tag = 3, 
      adapter = "insta360.messages.AnalyzeInfo#ADAPTER", 
      schemaIndex = 2, 
      jsonName = "analysisResult", 
      label = WireField.Label.REPEATED
  )
  @JvmField
  val analysis_result: List<AnalyzeInfo> = immutableCopyOf("analysis_result", analysis_result)

  @field:WireField(
      tag = 4, 
      adapter = "com.squareup.wire.ProtoAdapter#STRING", 
      schemaIndex = 3, 
      jsonName = "segmentFilePaths", 
      label = WireField.Label.REPEATED
  )
  /**
   * Tag 4 holds repeated strings. Each element is written under its own tag-4 key, so an empty
   * list adds nothing to the encoding.
   */
  @JvmField
  val segment_file_paths: List<String> = immutableCopyOf("segment_file_paths", segment_file_paths)

  /**
   * Arguments left out keep this instance's values. For example, copy(last_valid_analyze_size =
   * 0L) changes only that field and keeps the unknown bytes.
   */
  fun copy(
    analyze_file_path: String = this.analyze_file_path,
    last_valid_analyze_size: Long = this.last_valid_analyze_size,
    analysis_result: List<AnalyzeInfo> = this.analysis_result,
    segment_file_paths: List<String> = this.segment_file_paths,
    unknownFields: ByteString = this.unknownFields,
  ): AlgoAnalyzeSubFileInfo = AlgoAnalyzeSubFileInfo(
        analyze_file_path = analyze_file_path,
        last_valid_analyze_size = last_valid_analyze_size,
        analysis_result = analysis_result,
        segment_file_paths = segment_file_paths,
        unknownFields = unknownFields
    )

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AlgoAnalyzeSubFileInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (analyze_file_path != other.analyze_file_path) return false
    if (last_valid_analyze_size != other.last_valid_analyze_size) return false
    if (analysis_result != other.analysis_result) return false
    if (segment_file_paths != other.segment_file_paths) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means "not yet computed". Each
   * step multiplies by 37 and adds the next field's hash, in the same order that equals compares
   * the fields.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + analyze_file_path.hashCode()
      result = result * 37 + last_valid_analyze_size.hashCode()
      result = result * 37 + analysis_result.hashCode()
      result = result * 37 + segment_file_paths.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.analyze_file_path = analyze_file_path
    builder.last_valid_analyze_size = last_valid_analyze_size
    builder.analysis_result = analysis_result
    builder.segment_file_paths = segment_file_paths
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The two scalars always appear, even at their defaults, while each list appears only when it is
   * non-empty. A message holding only a path prints as AlgoAnalyzeSubFileInfo{analyze_file_path=…,
   * last_valid_analyze_size=0}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """analyze_file_path=${sanitize(analyze_file_path)}"""
    result += """last_valid_analyze_size=$last_valid_analyze_size"""
    if (analysis_result.isNotEmpty()) result += """analysis_result=$analysis_result"""
    if (segment_file_paths.isNotEmpty()) result += """segment_file_paths=${sanitize(segment_file_paths)}"""
    return result.joinToString(prefix = "AlgoAnalyzeSubFileInfo{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<AlgoAnalyzeSubFileInfo, Builder>() {
    @JvmField
    var analyze_file_path: String = ""

    @JvmField
    var last_valid_analyze_size: Long = 0L

    @JvmField
    var analysis_result: List<AnalyzeInfo> = emptyList()

    @JvmField
    var segment_file_paths: List<String> = emptyList()

    override fun build(): AlgoAnalyzeSubFileInfo = AlgoAnalyzeSubFileInfo(
      analyze_file_path = this.analyze_file_path,
      last_valid_analyze_size = this.last_valid_analyze_size,
      analysis_result = this.analysis_result,
      segment_file_paths = this.segment_file_paths,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AlgoAnalyzeSubFileInfo> = object : ProtoAdapter<AlgoAnalyzeSubFileInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      AlgoAnalyzeSubFileInfo::class, 
      "type.googleapis.com/insta360.messages.AlgoAnalyzeSubFileInfo", 
      Syntax.PROTO_3, 
      null, "commands/editinfo_list.proto"
    ) {
      // This must match what both encode methods write. Example: path "a.mp4" costs 1 key byte + 1
      // length byte + 5 = 7, and size 300 costs 1 key byte + 2 varint bytes = 3, giving 10 with
      // empty lists and no unknown bytes. A negative size takes a 10-byte varint, because INT64 is
      // not zigzag-encoded.
      override fun encodedSize(`value`: AlgoAnalyzeSubFileInfo): Int {
        var size = `value`.unknownFields.size
        if (`value`.analyze_file_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, `value`.analyze_file_path)
        if (`value`.last_valid_analyze_size != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, `value`.last_valid_analyze_size)
        size += AnalyzeInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, `value`.analysis_result)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(4, `value`.segment_file_paths)
        return size
      }

      // The unknown bytes are written first so they end up behind every known field, the same
      // layout the forward encoder produces.
      override fun encode(writer: ReverseProtoWriter, `value`: AlgoAnalyzeSubFileInfo) {
        writer.writeBytes(`value`.unknownFields)
        // The reverse writer takes fields from the last tag to the first.
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, `value`.segment_file_paths)
        AnalyzeInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, `value`.analysis_result)
        if (`value`.last_valid_analyze_size != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, `value`.last_valid_analyze_size)
        if (`value`.analyze_file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.analyze_file_path)
      }

      // Fields are written in ascending tag order with the unknown bytes last. Skipping default
      // scalars matches the OMIT_IDENTITY label on those fields.
      override fun encode(writer: ProtoWriter, `value`: AlgoAnalyzeSubFileInfo) {
        if (`value`.analyze_file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.analyze_file_path)
        if (`value`.last_valid_analyze_size != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, `value`.last_valid_analyze_size)
        AnalyzeInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, `value`.analysis_result)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 4, `value`.segment_file_paths)
        writer.writeBytes(`value`.unknownFields)
      }

      // If a scalar tag repeats, the later value overwrites the earlier one. Tags 3 and 4 append,
      // so list order follows wire order. Unrecognized tags are kept by readUnknownField and
      // re-emitted on encode.
      override fun decode(reader: ProtoReader): AlgoAnalyzeSubFileInfo {
        var analyze_file_path: String = ""
        var last_valid_analyze_size: Long = 0L
        val analysis_result = mutableListOf<AnalyzeInfo>()
        val segment_file_paths = mutableListOf<String>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val token = reader.nextTag()
          when (token) {
            -1 -> break
            1 -> analyze_file_path = ProtoAdapter.STRING.decode(reader)
            2 -> last_valid_analyze_size = ProtoAdapter.INT64.decode(reader)
            3 -> analysis_result.add(AnalyzeInfo.ADAPTER.decode(reader))
            4 -> segment_file_paths.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(token)
          }
        }
        return AlgoAnalyzeSubFileInfo(
          analyze_file_path = analyze_file_path,
          last_valid_analyze_size = last_valid_analyze_size,
          analysis_result = analysis_result,
          segment_file_paths = segment_file_paths,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are removed here, and each AnalyzeInfo goes through its own redact.
      // The path strings stay, because none of the annotations here mark a field as redacted.
      override fun redact(`value`: AlgoAnalyzeSubFileInfo): AlgoAnalyzeSubFileInfo = `value`.copy(
        analysis_result = `value`.analysis_result.redactElements(AnalyzeInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
