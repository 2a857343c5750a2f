/*
 * A Wire protobuf message that holds a caption's date format choice, a creation timestamp and a
 * time zone value, using proto3 rules where default values are never written. Instances come from
 * the constructor, the Builder, copy or ADAPTER.decode, and are turned into bytes by ADAPTER's
 * encode methods. newBuilder, copy and decode all carry unknownFields along, so tags this class
 * does not declare survive a decode-then-encode round trip. hashCode stores its result in the
 * inherited hashCode field after the first call.
 */
package insta360.cloud.message

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.EnumAdapter
import okio.ByteString

/**
 * Each default is the proto3 identity value (UNKNOWN, 0L, 0), which OMIT_IDENTITY leaves off the
 * wire, so a default-only message with no unknown fields encodes to zero bytes.
 */
class MeisheTimeWaterMarkCaptionInfo(
  @field:WireField(
          tag = 1,
          adapter = "insta360.cloud.message.MeisheTimeWaterMarkCaptionInfo${'$'}FormatType#ADAPTER",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 0
  )
  @JvmField
  val formatType: FormatType = FormatType.UNKNOWN,
  @field:WireField(
          tag = 2,
          adapter = "com.squareup.wire.ProtoAdapter#INT64",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 1
  )
  @JvmField
  val createTimeStamp: Long = 0L,
  @field:WireField(
          tag = 3,
          adapter = "com.squareup.wire.ProtoAdapter#INT32",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 2
  )
  @JvmField
  val timeZone: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<MeisheTimeWaterMarkCaptionInfo, MeisheTimeWaterMarkCaptionInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown bytes, so calling build() on the untouched builder gives a
   * message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.formatType = formatType
    builder.createTimeStamp = createTimeStamp
    builder.timeZone = timeZone
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MeisheTimeWaterMarkCaptionInfo) return false
    // Unknown bytes take part in equality, so two messages with the same three fields but
    // different unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (formatType != other.formatType) return false
    if (createTimeStamp != other.createTimeStamp) return false
    if (timeZone != other.timeZone) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // Zero means the hash has not been computed yet, so a message whose real hash is 0 recomputes
    // it on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + formatType.hashCode()
      result = result * 37 + createTimeStamp.hashCode()
      result = result * 37 + timeZone.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    // unknownFields is not listed, so a default message prints as
    // MeisheTimeWaterMarkCaptionInfo{formatType=UNKNOWN, createTimeStamp=0, timeZone=0}.
    val result = mutableListOf<String>()
    result += """formatType=$formatType"""
    result += """createTimeStamp=$createTimeStamp"""
    result += """timeZone=$timeZone"""
    return result.joinToString(prefix = "MeisheTimeWaterMarkCaptionInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    formatType: FormatType = this.formatType,
    createTimeStamp: Long = this.createTimeStamp,
    timeZone: Int = this.timeZone,
    unknownFields: ByteString = this.unknownFields
  ): MeisheTimeWaterMarkCaptionInfo = MeisheTimeWaterMarkCaptionInfo(formatType, createTimeStamp, timeZone,
      unknownFields)

  class Builder : Message.Builder<MeisheTimeWaterMarkCaptionInfo, Builder>() {
    @JvmField
    var formatType: FormatType = FormatType.UNKNOWN

    @JvmField
    var createTimeStamp: Long = 0L

    @JvmField
    var timeZone: Int = 0

    fun formatType(formatType: FormatType): Builder {
      this.formatType = formatType
      return this
    }

    fun createTimeStamp(createTimeStamp: Long): Builder {
      this.createTimeStamp = createTimeStamp
      return this
    }

    fun timeZone(timeZone: Int): Builder {
      this.timeZone = timeZone
      return this
    }

    // Attaches whatever unknown fields were added through addUnknownFields, such as those copied
    // in by newBuilder.
    public override fun build(): MeisheTimeWaterMarkCaptionInfo = MeisheTimeWaterMarkCaptionInfo(
      formatType,
      createTimeStamp,
      timeZone,
      buildUnknownFields()
    )
  }

  /**
   * The value, not the ordinal, is written on the wire, and UNKNOWN(0) is the identity that is
   * skipped when encoding.
   */
  enum class FormatType(
    override val value: Int
  ) : WireEnum {
    UNKNOWN(0),
    YEAR_MONTH_DAY(1),
    MONTH_DAY_YEAR(2),
    DAY_MONTH_YEAR(3),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<FormatType> = object : EnumAdapter<FormatType>(
          FormatType::class, Syntax.PROTO_3,
          UNKNOWN) {
        // Returning null for an unlisted number makes the adapter throw
        // EnumConstantNotFoundException, which the message decoder below catches.
        override fun fromValue(value: Int): FormatType? = FormatType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): FormatType? = when (value) {
        0 -> UNKNOWN
        1 -> YEAR_MONTH_DAY
        2 -> MONTH_DAY_YEAR
        3 -> DAY_MONTH_YEAR
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MeisheTimeWaterMarkCaptionInfo> = object :
        ProtoAdapter<MeisheTimeWaterMarkCaptionInfo>(
        FieldEncoding.LENGTH_DELIMITED, 
        MeisheTimeWaterMarkCaptionInfo::class, 
        "type.googleapis.com/insta360.cloud.message.MeisheTimeWaterMarkCaptionInfo", 
        Syntax.PROTO_3, 
        null, 
        "ins_cloud_special_effect.proto"
      ) {
      // The skip conditions must match encode exactly; for example, YEAR_MONTH_DAY alone costs one
      // tag byte plus one value byte, giving 2 bytes plus the unknown bytes.
      public override fun encodedSize(value: MeisheTimeWaterMarkCaptionInfo): Int {
        var size = value.unknownFields.size
        if (value.formatType != FormatType.UNKNOWN) {
          size += FormatType.ADAPTER.encodedSizeWithTag(1, value.formatType)
        }
        if (value.createTimeStamp != 0L) {
          size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.createTimeStamp)
        }
        if (value.timeZone != 0) {
          size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.timeZone)
        }
        return size
      }

      public override fun encode(writer: ProtoWriter, value: MeisheTimeWaterMarkCaptionInfo) {
        if (value.formatType != FormatType.UNKNOWN) {
          FormatType.ADAPTER.encodeWithTag(writer, 1, value.formatType)
        }
        if (value.createTimeStamp != 0L) {
          ProtoAdapter.INT64.encodeWithTag(writer, 2, value.createTimeStamp)
        }
        if (value.timeZone != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 3, value.timeZone)
        }
        // Unknown bytes go last, after the known tags in ascending order.
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer fills the buffer from the end toward the front, so fields are written in
      // the opposite order to give the same layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: MeisheTimeWaterMarkCaptionInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.timeZone != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 3, value.timeZone)
        }
        if (value.createTimeStamp != 0L) {
          ProtoAdapter.INT64.encodeWithTag(writer, 2, value.createTimeStamp)
        }
        if (value.formatType != FormatType.UNKNOWN) {
          FormatType.ADAPTER.encodeWithTag(writer, 1, value.formatType)
        }
      }

      public override fun decode(reader: ProtoReader): MeisheTimeWaterMarkCaptionInfo {
        // Locals start at the defaults, so a tag missing from the input keeps its identity value,
        // and a tag that appears twice keeps its last value.
        var formatType: FormatType = FormatType.UNKNOWN
        var createTimeStamp: Long = 0L
        var timeZone: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // An enum number with no constant, say 7, is kept as an unknown varint under tag 1
              // instead of failing, so it is written out again on re-encode while formatType stays
              // UNKNOWN.
              formatType = FormatType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> createTimeStamp = ProtoAdapter.INT64.decode(reader)
            3 -> timeZone = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MeisheTimeWaterMarkCaptionInfo(formatType, createTimeStamp, timeZone, unknownFields)
      }

      // No field is marked for redaction, so only the unknown bytes are dropped.
      public override fun redact(value: MeisheTimeWaterMarkCaptionInfo): MeisheTimeWaterMarkCaptionInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body on a fresh Builder, so any field the lambda does not set keeps its default.
     */
    inline fun build(body: Builder.() -> Unit): MeisheTimeWaterMarkCaptionInfo =
        Builder().apply(body).build()
  }
}
