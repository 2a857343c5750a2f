/*
 * FileMeta is an immutable proto3 message carrying a creation time, a duration, two enum codes and
 * a scene-info number, together with any unrecognised bytes kept from decoding. Values are
 * gathered in the mutable Builder and frozen by build(), while newBuilder() and copy() go back
 * from a message to editable values. The companion ADAPTER turns messages into bytes and back,
 * writing only fields that differ from their defaults. While decoding, enum numbers it does not
 * know are moved into unknownFields, so a decode-then-encode round trip keeps them. hashCode is
 * computed lazily and cached in a field inherited from Message.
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
import okio.ByteString

/**
 * Every field uses OMIT_IDENTITY, so a field holding its default (0, 0L, or the enum's zero
 * constant) is absent from the encoded bytes and cannot be told apart from one that was never set.
 * duration_ms and file_scene_info_type are unsigned 32-bit on the wire but held in a Kotlin Int,
 * so wire values at or above 2^31 read back as negative numbers.
 */
class FileMeta(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "creationTimeMs",
    schemaIndex = 0,
  )
  val creation_time_ms: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "durationMs",
    schemaIndex = 1,
  )
  val duration_ms: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.FileMeta${'$'}SubMediaType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "subMediaType",
    schemaIndex = 2,
  )
  val sub_media_type: SubMediaType = SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.FileMeta${'$'}FileCategory#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fileCategory",
    schemaIndex = 3,
  )
  val file_category: FileCategory = FileCategory.FILE_CATEGORY_UNKNOW,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fileSceneInfoType",
    schemaIndex = 4,
  )
  val file_scene_info_type: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FileMeta, FileMeta.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all five fields and the retained unknown bytes, so calling build() on an untouched
   * builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.creation_time_ms = creation_time_ms
    builder.duration_ms = duration_ms
    builder.sub_media_type = sub_media_type
    builder.file_category = file_category
    builder.file_scene_info_type = file_scene_info_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in equality, so two messages with identical known fields but different
   * retained unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FileMeta) return false
    if (unknownFields != other.unknownFields) return false
    if (creation_time_ms != other.creation_time_ms) return false
    if (duration_ms != other.duration_ms) return false
    if (sub_media_type != other.sub_media_type) return false
    if (file_category != other.file_category) return false
    if (file_scene_info_type != other.file_scene_info_type) return false
    return true
  }

  /**
   * The inherited hashCode field uses 0 to mean "not yet computed". A combined result that happens
   * to be exactly 0 is therefore recomputed on every call, though the returned value stays the
   * same.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + creation_time_ms.hashCode()
      result = result * 37 + duration_ms.hashCode()
      result = result * 37 + sub_media_type.hashCode()
      result = result * 37 + file_category.hashCode()
      result = result * 37 + file_scene_info_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * unknownFields are left out of the text, and the enums print by constant name rather than wire
   * number.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """creation_time_ms=$creation_time_ms"""
    result += """duration_ms=$duration_ms"""
    result += """sub_media_type=$sub_media_type"""
    result += """file_category=$file_category"""
    result += """file_scene_info_type=$file_scene_info_type"""
    return result.joinToString(prefix = "FileMeta{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value, including the retained unknown bytes.
   */
  fun copy(
    creation_time_ms: Long = this.creation_time_ms,
    duration_ms: Int = this.duration_ms,
    sub_media_type: SubMediaType = this.sub_media_type,
    file_category: FileCategory = this.file_category,
    file_scene_info_type: Int = this.file_scene_info_type,
    unknownFields: ByteString = this.unknownFields,
  ): FileMeta = FileMeta(creation_time_ms, duration_ms, sub_media_type, file_category,
      file_scene_info_type, unknownFields)

  /**
   * Setters return the builder for chaining and check nothing. Fields not set keep the same
   * defaults as the message constructor.
   */
  class Builder : Message.Builder<FileMeta, Builder>() {
    @JvmField
    var creation_time_ms: Long = 0L

    @JvmField
    var duration_ms: Int = 0

    @JvmField
    var sub_media_type: SubMediaType = SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL

    @JvmField
    var file_category: FileCategory = FileCategory.FILE_CATEGORY_UNKNOW

    @JvmField
    var file_scene_info_type: Int = 0

    fun creation_time_ms(creation_time_ms: Long): Builder {
      this.creation_time_ms = creation_time_ms
      return this
    }

    fun duration_ms(duration_ms: Int): Builder {
      this.duration_ms = duration_ms
      return this
    }

    fun sub_media_type(sub_media_type: SubMediaType): Builder {
      this.sub_media_type = sub_media_type
      return this
    }

    fun file_category(file_category: FileCategory): Builder {
      this.file_category = file_category
      return this
    }

    fun file_scene_info_type(file_scene_info_type: Int): Builder {
      this.file_scene_info_type = file_scene_info_type
      return this
    }

    // Unknown bytes added through addUnknownFields, for example by newBuilder(), are carried into
    // the new message.
    override fun build(): FileMeta = FileMeta(
      creation_time_ms = creation_time_ms,
      duration_ms = duration_ms,
      sub_media_type = sub_media_type,
      file_category = file_category,
      file_scene_info_type = file_scene_info_type,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Each constant's value is its wire number. fromValue must list every constant, or decoding that
   * number fails over to the unknown-field path.
   */
  enum class FileCategory(
    override val `value`: Int,
  ) : WireEnum {
    FILE_CATEGORY_UNKNOW(0),
    FILE_CATEGORY_PLANE(1),
    FILE_CATEGORY_DOUBLE_FISH_EYE_PANO(2),
    FILE_CATEGORY_FISH_EYE(3),
    FILE_CATEGORY_WIDE_ANGLE(4),
    FILE_CATEGORY_DOUBLE_HALF_FISH_EYE_PANO(5),
    FILE_CATEGORY_EQUIRECTANGULAR_PANO(6),
    ;

    companion object {
      /**
       * FILE_CATEGORY_UNKNOW is the identity constant, matching the default that the message's
       * encoders skip.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<FileCategory> = object : EnumAdapter<FileCategory>(
        FileCategory::class,
        Syntax.PROTO_3,
        FILE_CATEGORY_UNKNOW
      ) {
        override fun fromValue(`value`: Int): FileCategory? = FileCategory.fromValue(value)
      }

      /**
       * Numbers outside 0..6 give null. EnumAdapter then throws EnumConstantNotFoundException,
       * which FileMeta's decode catches.
       */
      @JvmStatic
      fun fromValue(`value`: Int): FileCategory? = when (value) {
        0 -> FILE_CATEGORY_UNKNOW
        1 -> FILE_CATEGORY_PLANE
        2 -> FILE_CATEGORY_DOUBLE_FISH_EYE_PANO
        3 -> FILE_CATEGORY_FISH_EYE
        4 -> FILE_CATEGORY_WIDE_ANGLE
        5 -> FILE_CATEGORY_DOUBLE_HALF_FISH_EYE_PANO
        6 -> FILE_CATEGORY_EQUIRECTANGULAR_PANO
        else -> null
      }
    }
  }

  /**
   * Wire numbers run contiguously from 0 to 32, one per constant. SUB_MEDIA_TYPE_VIDEO_NORMAL at 0
   * doubles as the proto3 default.
   */
  enum class SubMediaType(
    override val `value`: Int,
  ) : WireEnum {
    SUB_MEDIA_TYPE_VIDEO_NORMAL(0),
    SUB_MEDIA_TYPE_VIDEO_BULLETTIME(1),
    SUB_MEDIA_TYPE_VIDEO_TIMELAPSE(2),
    SUB_MEDIA_TYPE_PHOTO_NORMAL(3),
    SUB_MEDIA_TYPE_PHOTO_HDR(4),
    SUB_MEDIA_TYPE_PHOTO_INTERVALSHOOTING(5),
    SUB_MEDIA_TYPE_VIDEO_HDR(6),
    SUB_MEDIA_TYPE_PHOTO_BURST(7),
    SUB_MEDIA_TYPE_VIDEO_STATIC_TIMELAPSE(8),
    SUB_MEDIA_TYPE_VIDEO_TIMESHIFT(9),
    SUB_MEDIA_TYPE_PHOTO_AEB_NIGHT_MODE(10),
    SUB_MEDIA_TYPE_VIDEO_SUPER_NORMAL(11),
    SUB_MEDIA_TYPE_VIDEO_LOOPRECORDING(12),
    SUB_MEDIA_TYPE_PHOTO_STARLAPSE(13),
    SUB_MEDIA_TYPE_PHOTO_PANO_MODE(14),
    SUB_MEDIA_TYPE_VIDEO_FPV(15),
    SUB_MEDIA_TYPE_VIDEO_MOVIE(16),
    SUB_MEDIA_TYPE_VIDEO_SLOWMOTION(17),
    SUB_MEDIA_TYPE_VIDEO_SELFIE(18),
    SUB_MEDIA_TYPE_PHOTO_PURESHOTPLUS(19),
    SUB_MEDIA_TYPE_VIDEO_PURE(20),
    SUB_MEDIA_TYPE_VIDEO_STARLAPSE(21),
    SUB_MEDIA_TYPE_PHOTO_STARTRAIL(22),
    SUB_MEDIA_TYPE_VIDEO_DASH_CAM(23),
    SUB_MEDIA_TYPE_VIDEO_VIR_PTZ(24),
    SUB_MEDIA_TYPE_VIDEO_ORDINARY(25),
    SUB_MEDIA_TYPE_PHOTO_ORDINARY(26),
    SUB_MEDIA_TYPE_VIDEO_IEV(27),
    SUB_MEDIA_TYPE_PHOTO_AEB(28),
    SUB_MEDIA_TYPE_LONG_EXP(29),
    SUB_MEDIA_TYPE_PHOTO_360_PANO(30),
    SUB_MEDIA_TYPE_PHOTO_SUPER_PANO(31),
    SUB_MEDIA_TYPE_PHOTO_GIMBAL_PANO_MODE(32),
    ;

    companion object {
      /**
       * The identity constant passed here must match the default checked in encodedSize and in
       * both encode methods.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<SubMediaType> = object : EnumAdapter<SubMediaType>(
        SubMediaType::class,
        Syntax.PROTO_3,
        SUB_MEDIA_TYPE_VIDEO_NORMAL
      ) {
        override fun fromValue(`value`: Int): SubMediaType? = SubMediaType.fromValue(value)
      }

      /**
       * For example, 33 or -1 gives null, and decode then stores the raw number as an unknown
       * field.
       */
      @JvmStatic
      fun fromValue(`value`: Int): SubMediaType? = when (value) {
        0 -> SUB_MEDIA_TYPE_VIDEO_NORMAL
        1 -> SUB_MEDIA_TYPE_VIDEO_BULLETTIME
        2 -> SUB_MEDIA_TYPE_VIDEO_TIMELAPSE
        3 -> SUB_MEDIA_TYPE_PHOTO_NORMAL
        4 -> SUB_MEDIA_TYPE_PHOTO_HDR
        5 -> SUB_MEDIA_TYPE_PHOTO_INTERVALSHOOTING
        6 -> SUB_MEDIA_TYPE_VIDEO_HDR
        7 -> SUB_MEDIA_TYPE_PHOTO_BURST
        8 -> SUB_MEDIA_TYPE_VIDEO_STATIC_TIMELAPSE
        9 -> SUB_MEDIA_TYPE_VIDEO_TIMESHIFT
        10 -> SUB_MEDIA_TYPE_PHOTO_AEB_NIGHT_MODE
        11 -> SUB_MEDIA_TYPE_VIDEO_SUPER_NORMAL
        12 -> SUB_MEDIA_TYPE_VIDEO_LOOPRECORDING
        13 -> SUB_MEDIA_TYPE_PHOTO_STARLAPSE
        14 -> SUB_MEDIA_TYPE_PHOTO_PANO_MODE
        15 -> SUB_MEDIA_TYPE_VIDEO_FPV
        16 -> SUB_MEDIA_TYPE_VIDEO_MOVIE
        17 -> SUB_MEDIA_TYPE_VIDEO_SLOWMOTION
        18 -> SUB_MEDIA_TYPE_VIDEO_SELFIE
        19 -> SUB_MEDIA_TYPE_PHOTO_PURESHOTPLUS
        20 -> SUB_MEDIA_TYPE_VIDEO_PURE
        21 -> SUB_MEDIA_TYPE_VIDEO_STARLAPSE
        22 -> SUB_MEDIA_TYPE_PHOTO_STARTRAIL
        23 -> SUB_MEDIA_TYPE_VIDEO_DASH_CAM
        24 -> SUB_MEDIA_TYPE_VIDEO_VIR_PTZ
        25 -> SUB_MEDIA_TYPE_VIDEO_ORDINARY
        26 -> SUB_MEDIA_TYPE_PHOTO_ORDINARY
        27 -> SUB_MEDIA_TYPE_VIDEO_IEV
        28 -> SUB_MEDIA_TYPE_PHOTO_AEB
        29 -> SUB_MEDIA_TYPE_LONG_EXP
        30 -> SUB_MEDIA_TYPE_PHOTO_360_PANO
        31 -> SUB_MEDIA_TYPE_PHOTO_SUPER_PANO
        32 -> SUB_MEDIA_TYPE_PHOTO_GIMBAL_PANO_MODE
        else -> null
      }
    }
  }

  companion object {
    /**
     * The arguments are, in order: length-delimited encoding when nested, the Kotlin class, a type
     * URL, proto3 syntax, no identity instance, and the source path of the schema.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FileMeta> = object : ProtoAdapter<FileMeta>(
      FieldEncoding.LENGTH_DELIMITED, 
      FileMeta::class, 
      "type.googleapis.com/insta360.messages.FileMeta", 
      Syntax.PROTO_3, 
      null, 
      "commands/editinfo_list.proto"
    ) {
      // The size starts from the retained unknown bytes and adds one tagged entry per non-default
      // field. For example, with only duration_ms = 1000 set, the key byte (2 shl 3 = 16) plus the
      // two-byte varint for 1000 gives 3 bytes. Its conditions must match encode exactly, because
      // callers use this size as the length prefix.
      override fun encodedSize(`value`: FileMeta): Int {
        var size = value.unknownFields.size
        // A negative creation_time_ms is sign-extended by INT64 and costs the full 10 varint
        // bytes.
        if (value.creation_time_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.creation_time_ms)
        if (value.duration_ms != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(2, value.duration_ms)
        if (value.sub_media_type != SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL) size +=
            SubMediaType.ADAPTER.encodedSizeWithTag(3, value.sub_media_type)
        if (value.file_category != FileCategory.FILE_CATEGORY_UNKNOW) size +=
            FileCategory.ADAPTER.encodedSizeWithTag(4, value.file_category)
        if (value.file_scene_info_type != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(5, value.file_scene_info_type)
        return size
      }

      // Known fields are written in tag order 1 to 5, followed by the unknown bytes kept from
      // decoding.
      override fun encode(writer: ProtoWriter, `value`: FileMeta) {
        if (value.creation_time_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.creation_time_ms)
        if (value.duration_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.duration_ms)
        if (value.sub_media_type != SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL)
            SubMediaType.ADAPTER.encodeWithTag(writer, 3, value.sub_media_type)
        if (value.file_category != FileCategory.FILE_CATEGORY_UNKNOW)
            FileCategory.ADAPTER.encodeWithTag(writer, 4, value.file_category)
        if (value.file_scene_info_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.file_scene_info_type)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end. Writing the unknown bytes first and tags
      // 5 down to 1 therefore yields the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: FileMeta) {
        writer.writeBytes(value.unknownFields)
        if (value.file_scene_info_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.file_scene_info_type)
        if (value.file_category != FileCategory.FILE_CATEGORY_UNKNOW)
            FileCategory.ADAPTER.encodeWithTag(writer, 4, value.file_category)
        if (value.sub_media_type != SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL)
            SubMediaType.ADAPTER.encodeWithTag(writer, 3, value.sub_media_type)
        if (value.duration_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.duration_ms)
        if (value.creation_time_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.creation_time_ms)
      }

      // Every local starts at its proto3 default, so fields absent from the input keep it. If a
      // tag repeats, the last value read wins because each match simply reassigns.
      override fun decode(reader: ProtoReader): FileMeta {
        var creation_time_ms: Long = 0L
        var duration_ms: Int = 0
        var sub_media_type: SubMediaType = SubMediaType.SUB_MEDIA_TYPE_VIDEO_NORMAL
        var file_category: FileCategory = FileCategory.FILE_CATEGORY_UNKNOW
        var file_scene_info_type: Int = 0
        // forEachTag returns the bytes of every field routed to readUnknownField or
        // addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> creation_time_ms = ProtoAdapter.INT64.decode(reader)
            2 -> duration_ms = ProtoAdapter.UINT32.decode(reader)
            // An unrecognised number, for example 40, leaves sub_media_type at its default. The
            // number is kept as a varint unknown field under tag 3, so re-encoding writes it
            // again, but after the known fields.
            3 -> try {
              sub_media_type = SubMediaType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Same handling as tag 3: a category number outside 0..6 becomes a varint unknown
            // field under tag 4.
            4 -> try {
              file_category = FileCategory.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Tags other than 1 to 5 are copied through unchanged as unknown fields rather than
            // rejected.
            5 -> file_scene_info_type = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FileMeta(
          creation_time_ms = creation_time_ms,
          duration_ms = duration_ms,
          sub_media_type = sub_media_type,
          file_category = file_category,
          file_scene_info_type = file_scene_info_type,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so redaction keeps every known value and drops only the
      // retained unknown bytes.
      override fun redact(`value`: FileMeta): FileMeta = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets callers write FileMeta.build { duration_ms = 1000 }, which configures a fresh Builder
     * and builds it at once.
     */
    inline fun build(block: Builder.() -> Unit): FileMeta = Builder().apply(block).build()
  }
}
