/*
 * Models a proto3 notification that carries a stop reason code and an optional Video, and converts
 * it to and from protobuf bytes with Wire. Each value is immutable; Builder and copy create
 * changed instances, and newBuilder carries the fields and unknown bytes back into a Builder. The
 * companion ADAPTER sizes, encodes, decodes and redacts instances, and it delegates to
 * ErrorCode.ADAPTER and Video.ADAPTER for the two fields. Field numbers and enum values that the
 * adapter does not recognise are kept as unknown fields, so re-encoding writes them back out.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * err_code defaults to OVER_TIME_LIMIT because that constant has value 0, the proto3 identity
 * value, so OMIT_IDENTITY leaves it off the wire.
 */
public class NotificationCaptureStopped(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationCaptureStopped${'$'}ErrorCode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errCode",
    schemaIndex = 0,
  )
  @JvmField
  public val err_code: ErrorCode = ErrorCode.OVER_TIME_LIMIT,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.Video#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val video: Video? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationCaptureStopped, NotificationCaptureStopped.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Carrying unknownFields into the builder lets build() reproduce the same bytes when the message
   * is encoded again.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.err_code = err_code
    builder.video = video
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationCaptureStopped) return false
    if (unknownFields != other.unknownFields) return false
    if (err_code != other.err_code) return false
    if (video != other.video) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode with 0 meaning "not yet computed", so a hash that really
   * comes out as 0 is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + err_code.hashCode()
      result = result * 37 + (video?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * err_code is always printed, even at its default, and video is printed only when it is
   * non-null.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """err_code=$err_code"""
    if (video != null) result += """video=$video"""
    return result.joinToString(prefix = "NotificationCaptureStopped{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    err_code: ErrorCode = this.err_code,
    video: Video? = this.video,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationCaptureStopped = NotificationCaptureStopped(err_code, video, unknownFields)

  public class Builder : Message.Builder<NotificationCaptureStopped,
      Builder>() {
    @JvmField
    public var err_code: ErrorCode = ErrorCode.OVER_TIME_LIMIT

    @JvmField
    public var video: Video? = null

    public fun err_code(err_code: ErrorCode): Builder {
      this.err_code = err_code
      return this
    }

    public fun video(video: Video?): Builder {
      this.video = video
      return this
    }

    public override fun build(): NotificationCaptureStopped = NotificationCaptureStopped(
      err_code = err_code,
      video = video,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationCaptureStopped> = object :
        ProtoAdapter<NotificationCaptureStopped>(
      FieldEncoding.LENGTH_DELIMITED,
      NotificationCaptureStopped::class,
      "type.googleapis.com/insta360.messages.NotificationCaptureStopped",
      PROTO_3,
      null,
      "notifications/capture_stopped.proto"
    ) {
      // This must agree byte for byte with encode. For example, STORAGE_FULL costs one key byte
      // for tag 1 plus one varint byte for value 1, which is 2 bytes on top of the unknown fields.
      public override fun encodedSize(`value`: NotificationCaptureStopped): Int {
        var size = value.unknownFields.size
        if (value.err_code != ErrorCode.OVER_TIME_LIMIT) size +=
            ErrorCode.ADAPTER.encodedSizeWithTag(1, value.err_code)
        if (value.video != null) size += Video.ADAPTER.encodedSizeWithTag(2, value.video)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationCaptureStopped): Unit {
        if (value.err_code != ErrorCode.OVER_TIME_LIMIT) ErrorCode.ADAPTER.encodeWithTag(writer, 1,
            value.err_code)
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 2, value.video)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output from the end, so unknown fields come first here and
      // tag 1 comes last, and the bytes still read in the same order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationCaptureStopped):
          Unit {
        writer.writeBytes(value.unknownFields)
        if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 2, value.video)
        if (value.err_code != ErrorCode.OVER_TIME_LIMIT) ErrorCode.ADAPTER.encodeWithTag(writer, 1,
            value.err_code)
      }

      // Fields missing from the input keep their defaults. If a tag repeats, the last occurrence
      // overwrites the earlier ones.
      public override fun decode(reader: ProtoReader): NotificationCaptureStopped {
        var err_code: ErrorCode = ErrorCode.OVER_TIME_LIMIT
        var video: Video? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number outside ErrorCode, such as 17, leaves err_code at OVER_TIME_LIMIT and
            // stores the raw varint as an unknown field, so re-encoding keeps it.
            1 -> try {
              err_code = ErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces the earlier Video rather than merging into it.
            2 -> video = Video.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationCaptureStopped(
          err_code = err_code,
          video = video,
          unknownFields = unknownFields
        )
      }

      // Redaction discards all unknown fields and redacts the nested Video, while err_code is kept
      // unchanged.
      public override fun redact(`value`: NotificationCaptureStopped):
          NotificationCaptureStopped = value.copy(
        video = value.video?.let(Video.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * The block sets Builder fields, and any fields it leaves alone keep their defaults.
     */
    public inline fun build(block: Builder.() -> Unit): NotificationCaptureStopped =
        Builder().apply(block).build()
  }

  /**
   * Each constant's number is the value written on the wire, and fromValue below must map every
   * one of them back.
   */
  public enum class ErrorCode(
    override val `value`: Int,
  ) : WireEnum {
    OVER_TIME_LIMIT(0),
    STORAGE_FULL(1),
    OTHER_SITUATION(2),
    OVER_FILE_NUMBER_LIMIT(3),
    LOW_CARD_SPEED(4),
    MUXER_STREAM_ERROR(5),
    DROP_FRAMES(6),
    LOW_BATTERY(7),
    STORAGEFRGMT(8),
    HIGH_TEMP(9),
    LOW_POWER_START(10),
    STORAGE_RUNOUT_START(11),
    HIGH_TEMP_START(12),
    TASK_CONFLICT_START(13),
    FW_UPDATE(14),
    DURING_P2P(15),
    GIMBAL_PANO_STALL(16),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<ErrorCode> = object : EnumAdapter<ErrorCode>(
        ErrorCode::class,
        PROTO_3,
        OVER_TIME_LIMIT
      ) {
        // EnumAdapter treats a null from fromValue as an unknown constant, which decode above
        // catches.
        public override fun fromValue(`value`: Int): ErrorCode? = ErrorCode.fromValue(value)
      }

      /**
       * Any number not listed, including negative numbers and numbers above 16, gives null.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): ErrorCode? = when (value) {
        0 -> OVER_TIME_LIMIT
        1 -> STORAGE_FULL
        2 -> OTHER_SITUATION
        3 -> OVER_FILE_NUMBER_LIMIT
        4 -> LOW_CARD_SPEED
        5 -> MUXER_STREAM_ERROR
        6 -> DROP_FRAMES
        7 -> LOW_BATTERY
        8 -> STORAGEFRGMT
        9 -> HIGH_TEMP
        10 -> LOW_POWER_START
        11 -> STORAGE_RUNOUT_START
        12 -> HIGH_TEMP_START
        13 -> TASK_CONFLICT_START
        14 -> FW_UPDATE
        15 -> DURING_P2P
        16 -> GIMBAL_PANO_STALL
        else -> null
      }
    }
  }
}
