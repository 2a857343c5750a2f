/*
 * Holds a proto3 message with two enum fields, an error status and a live photo mode, and converts
 * it to and from protobuf bytes through the Wire library. The companion ADAPTER does that work.
 * Encoding writes only the fields that differ from their zero-valued defaults, then any unknown
 * bytes kept from decoding. Decoding starts from those defaults and overwrites them as tags
 * arrive. Instances are immutable, so changes go through copy, newBuilder or Builder, which carry
 * the unknown bytes along so a rebuilt message re-encodes them. Each nested enum maps integers to
 * constants through its own fromValue and adapter.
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

class LivePhotoSwitch(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.LivePhotoSwitch\$ErrorCode#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errorCode"
  )
  @JvmField
  val error_code: ErrorCode = ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.LivePhotoSwitch\$LivePhotoMode#ADAPTER",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "livephotoType"
  )
  @JvmField
  val livephoto_type: LivePhotoMode = LivePhotoMode.LIVEPHOTO_NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LivePhotoSwitch, LivePhotoSwitch.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes, so calling build() on the result gives a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.error_code = error_code
    builder.livephoto_type = livephoto_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality. Two messages with the same enums but different
   * unrecognized fields are not equal, for example when one kept an unknown enum number from
   * decode.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LivePhotoSwitch) return false
    if (unknownFields != other.unknownFields) return false
    return error_code == other.error_code
    && livephoto_type == other.livephoto_type
  }

  /**
   * Caches the result in the hashCode field inherited from Message. Zero means not computed yet,
   * so a message whose real hash is zero is recomputed on every call and still returns the same
   * value.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + error_code.hashCode()
      result = result * 37 + livephoto_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out of the text, so two unequal messages can print identically.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """error_code=$error_code"""
    result += """livephoto_type=$livephoto_type"""
    return result.joinToString(prefix = "LivePhotoSwitch{", separator = ", ", postfix = "}")
  }

  fun copy(
    error_code: ErrorCode = this.error_code,
    livephoto_type: LivePhotoMode = this.livephoto_type,
    unknownFields: ByteString = this.unknownFields
  ): LivePhotoSwitch = LivePhotoSwitch(error_code, livephoto_type, unknownFields)

  enum class ErrorCode(
    override val value: Int
  ) : WireEnum {
    LIVEPHOTO_ERROR_STATUS_NONE(0),
    LIVEPHOTO_ERROR_STATUS_LOW_BATTERY(1),
    LIVEPHOTO_ERROR_STATUS_HIGH_TEMPERATURE(2),
    LIVEPHOTO_ERROR_STATUS_LOW_BATTERY_AND_HIGH_TEMPERATURE(3),
    LIVEPHOTO_ERROR_STATUS_SDCARD_FULL(4),
    LIVEPHOTO_ERROR_STATUS_SDCARD_NOT_FOUND(5),
    LIVEPHOTO_ERROR_STATUS_SDCARD_IO_ERROR(6);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ErrorCode> = object : EnumAdapter<ErrorCode>(
        ErrorCode::class,
        Syntax.PROTO_3,
        LIVEPHOTO_ERROR_STATUS_NONE
      ) {
        override fun fromValue(value: Int): ErrorCode? = ErrorCode.fromValue(value)
      }

      /**
       * Returns null for any number outside 0 to 6. The adapter turns that null into
       * EnumConstantNotFoundException, which decode catches.
       */
      @JvmStatic
      fun fromValue(value: Int): ErrorCode? = when (value) {
        0 -> LIVEPHOTO_ERROR_STATUS_NONE
        1 -> LIVEPHOTO_ERROR_STATUS_LOW_BATTERY
        2 -> LIVEPHOTO_ERROR_STATUS_HIGH_TEMPERATURE
        3 -> LIVEPHOTO_ERROR_STATUS_LOW_BATTERY_AND_HIGH_TEMPERATURE
        4 -> LIVEPHOTO_ERROR_STATUS_SDCARD_FULL
        5 -> LIVEPHOTO_ERROR_STATUS_SDCARD_NOT_FOUND
        6 -> LIVEPHOTO_ERROR_STATUS_SDCARD_IO_ERROR
        else -> null
      }
    }
  }

  enum class LivePhotoMode(
    override val value: Int
  ) : WireEnum {
    LIVEPHOTO_NONE(0),
    LIVEPHOTO_OFF(1),
    LIVEPHOTO_ON(2),
    LIVEPHOTO_LOADING(3);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<LivePhotoMode> = object : EnumAdapter<LivePhotoMode>(
        LivePhotoMode::class,
        Syntax.PROTO_3,
        LIVEPHOTO_NONE
      ) {
        override fun fromValue(value: Int): LivePhotoMode? = LivePhotoMode.fromValue(value)
      }

      /**
       * Only 0 to 3 map to constants; anything else gives null, with the same handling in decode
       * as for ErrorCode.
       */
      @JvmStatic
      fun fromValue(value: Int): LivePhotoMode? = when (value) {
        0 -> LIVEPHOTO_NONE
        1 -> LIVEPHOTO_OFF
        2 -> LIVEPHOTO_ON
        3 -> LIVEPHOTO_LOADING
        else -> null
      }
    }
  }

  /**
   * Both fields start at their zero defaults. The setters return the builder so calls can chain,
   * and build() attaches any unknown fields added to it.
   */
  class Builder : Message.Builder<LivePhotoSwitch, Builder>() {
    @JvmField
    var error_code: ErrorCode = ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE

    @JvmField
    var livephoto_type: LivePhotoMode = LivePhotoMode.LIVEPHOTO_NONE

    fun error_code(error_code: ErrorCode): Builder {
      this.error_code = error_code
      return this
    }

    fun livephoto_type(livephoto_type: LivePhotoMode): Builder {
      this.livephoto_type = livephoto_type
      return this
    }

    override fun build(): LivePhotoSwitch = LivePhotoSwitch(
      error_code = error_code,
      livephoto_type = livephoto_type,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LivePhotoSwitch> = object : ProtoAdapter<LivePhotoSwitch>(
      FieldEncoding.LENGTH_DELIMITED, 
      LivePhotoSwitch::class, 
      "type.googleapis.com/insta360.messages.LivePhotoSwitch", 
      Syntax.PROTO_3, 
      null, 
      "livephoto_switch.proto"
    ) {
      // Has to agree byte for byte with encode, so a field at its default adds nothing. With
      // LIVEPHOTO_ERROR_STATUS_NONE and LIVEPHOTO_ON, only tag 2 counts: one key byte plus one
      // varint byte for 2 gives 2, plus the unknown bytes.
      override fun encodedSize(value: LivePhotoSwitch): Int {
        var size = value.unknownFields.size
        if (value.error_code != ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE) size +=
            ErrorCode.ADAPTER.encodedSizeWithTag(1, value.error_code)
        if (value.livephoto_type != LivePhotoMode.LIVEPHOTO_NONE) size +=
            LivePhotoMode.ADAPTER.encodedSizeWithTag(2, value.livephoto_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LivePhotoSwitch) {
        if (value.error_code != ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE) ErrorCode.ADAPTER.encodeWithTag(writer,
            1, value.error_code)
        if (value.livephoto_type != LivePhotoMode.LIVEPHOTO_NONE) LivePhotoMode.ADAPTER.encodeWithTag(writer,
            2, value.livephoto_type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end. Its steps therefore run opposite to the
      // forward encode, which leaves the same byte order: tag 1, then tag 2, then the unknown
      // bytes.
      override fun encode(writer: ReverseProtoWriter, value: LivePhotoSwitch) {
        writer.writeBytes(value.unknownFields)
        if (value.livephoto_type != LivePhotoMode.LIVEPHOTO_NONE) LivePhotoMode.ADAPTER.encodeWithTag(writer,
            2, value.livephoto_type)
        if (value.error_code != ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE) ErrorCode.ADAPTER.encodeWithTag(writer,
            1, value.error_code)
      }

      // Fields absent from the input stay at their defaults. A tag that appears twice overwrites
      // the earlier value, so the last one read wins.
      override fun decode(reader: ProtoReader): LivePhotoSwitch {
        var error_code: ErrorCode = ErrorCode.LIVEPHOTO_ERROR_STATUS_NONE
        var livephoto_type: LivePhotoMode = LivePhotoMode.LIVEPHOTO_NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              error_code = ErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // A number with no constant, such as 9 under tag 1, is kept as an unknown varint so
              // re-encoding still writes it. The field itself keeps whatever value it held before.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              livephoto_type = LivePhotoMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return LivePhotoSwitch(
          error_code = error_code,
          livephoto_type = livephoto_type,
          unknownFields = unknownFields
        )
      }

      // Both enum values survive redaction; only the unknown bytes are dropped.
      override fun redact(value: LivePhotoSwitch): LivePhotoSwitch = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets a caller fill a Builder inside a lambda, for example build { it.livephoto_type =
     * LivePhotoMode.LIVEPHOTO_ON }, and returns the built message.
     */
    fun build(body: (Builder) -> Unit): LivePhotoSwitch {
      val builder = Builder()
      body(builder)
      return builder.build()
    }
  }
}
