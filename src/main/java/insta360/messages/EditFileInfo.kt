/*
 * Holds the edit record for one media file as an immutable proto3 message and converts it to and
 * from protobuf bytes through the ADAPTER in its companion. The constructor, copy and the nested
 * builder's build() all create instances through the same constructor, which stores its own
 * immutable copy of the algo list. The adapter's encodedSize, both encode overloads and decode
 * agree on tags 1 to 6. Each skips fields left at their default value. Tags the code does not
 * recognise are kept in unknownFields, so they are written back out when the message is encoded
 * again. redact keeps the scalar fields, redacts the nested messages and drops the unknown bytes.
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

/**
 * Because every singular field uses OMIT_IDENTITY, a field at its default (empty path, null
 * message, UNSPECIFIED location, false flag) is left out of the encoding. After decoding, it
 * cannot be told apart from a field that was never sent.
 */
public class EditFileInfo(
  /**
   * 原始视频/照片地址
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "filePath",
      schemaIndex = 0
  )
  @JvmField
  public val file_path: String = "",
  /**
   * 是否收藏
   */
  @WireField(
      tag = 2,
      adapter = "insta360.messages.FavoriteInfo#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "favoriteInfo",
      schemaIndex = 1
  )
  @JvmField
  public val favorite_info: FavoriteInfo? = null,
  algo_infos: List<AlgoAnalyzeSubFileInfo> = emptyList(),
  /**
   * 文件目前所在存储位置
   */
  @WireField(
      tag = 4,
      adapter = "insta360.messages.StorageLocation#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "storageLocation",
      schemaIndex = 3
  )
  @JvmField
  public val storage_location: StorageLocation = StorageLocation.STORAGE_LOCATION_UNSPECIFIED,
  /**
   * 文件元数据
   */
  @WireField(
      tag = 5,
      adapter = "insta360.messages.FileMeta#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "fileMeta",
      schemaIndex = 4
  )
  @JvmField
  public val file_meta: FileMeta? = null,
  /**
   * 是否需要闲时分析
   */
  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "needsIdleAnalysis",
      schemaIndex = 5
  )
  @JvmField
  public val needs_idle_analysis: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<EditFileInfo, EditFileInfo.EditFileInfoBuilder>(ADAPTER, unknownFields) {
  /**
   * ai分析的子文件列表
   */
  @WireField(
      tag = 3,
      adapter = "insta360.messages.AlgoAnalyzeSubFileInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      jsonName = "algoInfos",
      schemaIndex = 2
  )
  /**
   * Copies the constructor parameter of the same name with immutableCopyOf. Later changes to the
   * caller's mutable list therefore never reach this message, and the label names the field in any
   * error the copy raises.
   */
  @JvmField
  public val algo_infos: List<AlgoAnalyzeSubFileInfo> = immutableCopyOf("algo_infos", algo_infos)

  /**
   * Loads every field plus the retained unknown bytes into a fresh builder, so build() on an
   * untouched builder yields a message equal to this one.
   */
  override fun newBuilder(): EditFileInfoBuilder {
    val builder = EditFileInfoBuilder()
    builder.filePath = file_path
    builder.favoriteInfo = favorite_info
    builder.algoInfos = algo_infos
    builder.storageLocation = storage_location
    builder.fileMeta = file_meta
    builder.needsIdleAnalysis = needs_idle_analysis
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares unknownFields as well. Two messages with identical known fields but different
   * unrecognised bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EditFileInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (file_path != other.file_path) return false
    if (favorite_info != other.favorite_info) return false
    if (algo_infos != other.algo_infos) return false
    if (storage_location != other.storage_location) return false
    if (file_meta != other.file_meta) return false
    if (needs_idle_analysis != other.needs_idle_analysis) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, using 0 as the marker for not computed yet.
   * A message whose combined hash really is 0 is recomputed on every call. Values fold in field
   * order, as ((u*37+a)*37+b) and so on.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + file_path.hashCode()
      result = result * 37 + (favorite_info?.hashCode() ?: 0)
      result = result * 37 + algo_infos.hashCode()
      result = result * 37 + storage_location.hashCode()
      result = result * 37 + (file_meta?.hashCode() ?: 0)
      result = result * 37 + needs_idle_analysis.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Always prints the path (through sanitize), the location and the flag. The nested messages
   * appear only when non-null, and the list only when it is non-empty.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """file_path=${sanitize(file_path)}"""
    if (favorite_info != null) result += """favorite_info=$favorite_info"""
    if (algo_infos.isNotEmpty()) result += """algo_infos=$algo_infos"""
    result += """storage_location=$storage_location"""
    if (file_meta != null) result += """file_meta=$file_meta"""
    result += """needs_idle_analysis=$needs_idle_analysis"""
    return result.joinToString(prefix = "EditFileInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps the current value, and the result still goes through the
   * constructor, so the list is copied again.
   */
  public fun copy(
    file_path: String = this.file_path,
    favorite_info: FavoriteInfo? = this.favorite_info,
    algo_infos: List<AlgoAnalyzeSubFileInfo> = this.algo_infos,
    storage_location: StorageLocation = this.storage_location,
    file_meta: FileMeta? = this.file_meta,
    needs_idle_analysis: Boolean = this.needs_idle_analysis,
    unknownFields: ByteString = this.unknownFields
  ): EditFileInfo = EditFileInfo(file_path, favorite_info, algo_infos, storage_location, file_meta,
      needs_idle_analysis, unknownFields)

  /**
   * Its defaults match the constructor's defaults, so a fresh builder builds the same message as a
   * call with no arguments.
   */
  public class EditFileInfoBuilder : Message.Builder<EditFileInfo, EditFileInfoBuilder>() {
    @JvmField
    public var favoriteInfo: FavoriteInfo? = null

    @JvmField
    public var fileMeta: FileMeta? = null

    @JvmField
    public var needsIdleAnalysis: Boolean = false

    @JvmField
    public var filePath: String = ""

    @JvmField
    public var algoInfos: List<AlgoAnalyzeSubFileInfo> = emptyList()

    @JvmField
    public var storageLocation: StorageLocation = StorageLocation.STORAGE_LOCATION_UNSPECIFIED

    // buildUnknownFields carries over bytes added by newBuilder, so unrecognised tags survive a
    // builder round trip.
    override fun build(): EditFileInfo = EditFileInfo(filePath, favoriteInfo, algoInfos, storageLocation,
        fileMeta, needsIdleAnalysis, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<EditFileInfo> = object : ProtoAdapter<EditFileInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      EditFileInfo::class, 
      "type.googleapis.com/insta360.messages.EditFileInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/editinfo_list.proto"
    ) {
      // Skips exactly the same default values as both encode methods. If the checks differed, the
      // size it reports would not match the bytes actually written. An empty algo list adds 0.
      override fun encodedSize(value: EditFileInfo): Int {
        var size = value.unknownFields.size
        if (value.file_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.file_path)
        if (value.favorite_info != null) size += FavoriteInfo.ADAPTER.encodedSizeWithTag(2, value.favorite_info)
        size += AlgoAnalyzeSubFileInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.algo_infos)
        if (value.storage_location != StorageLocation.STORAGE_LOCATION_UNSPECIFIED) size += StorageLocation.ADAPTER.encodedSizeWithTag(4, value.storage_location)
        if (value.file_meta != null) size += FileMeta.ADAPTER.encodedSizeWithTag(5, value.file_meta)
        if (value.needs_idle_analysis) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.needs_idle_analysis)
        return size
      }

      // The reverse writer takes the fields from the last tag to the first.
      override fun encode(writer: ReverseProtoWriter, value: EditFileInfo) {
        // Writing the unknown bytes first with the reverse writer puts them last in the output.
        // That matches the forward encode, which appends them after tag 6.
        writer.writeBytes(value.unknownFields)
        if (value.needs_idle_analysis) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.needs_idle_analysis)
        if (value.file_meta != null) FileMeta.ADAPTER.encodeWithTag(writer, 5, value.file_meta)
        if (value.storage_location != StorageLocation.STORAGE_LOCATION_UNSPECIFIED) StorageLocation.ADAPTER.encodeWithTag(writer, 4, value.storage_location)
        // Needs no emptiness check: the repeated adapter writes one tagged entry per element, and
        // nothing for an empty list.
        AlgoAnalyzeSubFileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.algo_infos)
        if (value.favorite_info != null) FavoriteInfo.ADAPTER.encodeWithTag(writer, 2, value.favorite_info)
        if (value.file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.file_path)
      }

      // Writes known fields in ascending tag order and then the retained unknown bytes.
      override fun encode(writer: ProtoWriter, value: EditFileInfo) {
        if (value.file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.file_path)
        if (value.favorite_info != null) FavoriteInfo.ADAPTER.encodeWithTag(writer, 2, value.favorite_info)
        AlgoAnalyzeSubFileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.algo_infos)
        if (value.storage_location != StorageLocation.STORAGE_LOCATION_UNSPECIFIED) StorageLocation.ADAPTER.encodeWithTag(writer, 4, value.storage_location)
        if (value.file_meta != null) FileMeta.ADAPTER.encodeWithTag(writer, 5, value.file_meta)
        if (value.needs_idle_analysis) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.needs_idle_analysis)
        writer.writeBytes(value.unknownFields)
      }

      // Reads tags until nextTag returns -1. A repeated singular tag overwrites the earlier value,
      // so the last occurrence wins, while each tag-3 occurrence appends one element in arrival
      // order.
      override fun decode(reader: ProtoReader): EditFileInfo {
        var file_path: String = ""
        var favorite_info: FavoriteInfo? = null
        val algo_infos = mutableListOf<AlgoAnalyzeSubFileInfo>()
        var storage_location: StorageLocation = StorageLocation.STORAGE_LOCATION_UNSPECIFIED
        var file_meta: FileMeta? = null
        var needs_idle_analysis: Boolean = false
        // The token returned here must be handed to endMessageAndGetUnknownFields once the loop
        // ends, to close this message and collect its unknown bytes.
        val unknownFields = reader.beginMessage()
        while (true) {
          val token = reader.nextTag()
          if (token == -1) break
          when (token) {
            1 -> file_path = ProtoAdapter.STRING.decode(reader)
            2 -> favorite_info = FavoriteInfo.ADAPTER.decode(reader)
            3 -> algo_infos.add(AlgoAnalyzeSubFileInfo.ADAPTER.decode(reader))
            // If the number read is not a StorageLocation constant, the exception's value is
            // stored as an unknown varint under tag 4. storage_location keeps its previous value,
            // for example UNSPECIFIED, and the number is written back out on re-encode through
            // unknownFields.
            4 -> try {
              storage_location = StorageLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(token, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> file_meta = FileMeta.ADAPTER.decode(reader)
            6 -> needs_idle_analysis = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(token)
          }
        }
        // The constructor copies the mutable list built during decoding, so the returned message
        // does not share it.
        return EditFileInfo(
          file_path = file_path,
          favorite_info = favorite_info,
          algo_infos = algo_infos,
          storage_location = storage_location,
          file_meta = file_meta,
          needs_idle_analysis = needs_idle_analysis,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps file_path, storage_location and needs_idle_analysis unchanged. Each nested message
      // or list element is passed to its own adapter's redact, and the unknown bytes are dropped.
      override fun redact(value: EditFileInfo): EditFileInfo = value.copy(
        favorite_info = value.favorite_info?.let(FavoriteInfo.ADAPTER::redact),
        algo_infos = value.algo_infos.redactElements(AlgoAnalyzeSubFileInfo.ADAPTER),
        file_meta = value.file_meta?.let(FileMeta.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
