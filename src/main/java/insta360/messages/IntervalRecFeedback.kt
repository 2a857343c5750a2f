/*
 * Models a protobuf message carrying two optional device feedback settings, an LED command and a
 * beep command, each a proto3 enum whose zero constant means unset. The companion ADAPTER turns
 * instances into wire bytes and back, while Builder and copy create changed instances without
 * mutating the immutable message. Both encode paths and encodedSize skip a field that holds its
 * zero constant, so all three must keep the same conditions to stay in step. Field numbers the
 * decoder does not know, and enum numbers outside the declared constants, are kept in
 * unknownFields and written back on encode.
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
import insta360.messages.IntervalRecFeedback.IntervalRecFeedbackBeep.INTERVAL_REC_FEEDBACK_BEEP_NULL
import insta360.messages.IntervalRecFeedback.IntervalRecFeedbackLed.INTERVAL_REC_FEEDBACK_LED_NULL
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

public class IntervalRecFeedback(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.IntervalRecFeedback${'$'}IntervalRecFeedbackLed#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "ledCmd",
    schemaIndex = 0,
  )
  public val led_cmd: IntervalRecFeedbackLed = INTERVAL_REC_FEEDBACK_LED_NULL,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.IntervalRecFeedback${'$'}IntervalRecFeedbackBeep#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "beepCmd",
    schemaIndex = 1,
  )
  public val beep_cmd: IntervalRecFeedbackBeep = INTERVAL_REC_FEEDBACK_BEEP_NULL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IntervalRecFeedback, IntervalRecFeedback.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes, so calling build() on an untouched builder
   * gives an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.led_cmd = led_cmd
    builder.beep_cmd = beep_cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields count toward equality, so two messages with the same enums but different
   * preserved bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecFeedback) return false
    if (unknownFields != other.unknownFields) return false
    if (led_cmd != other.led_cmd) return false
    if (beep_cmd != other.beep_cmd) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero marks the cached hash as not yet computed; a hash that itself works out to 0 is simply
    // recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + led_cmd.hashCode()
      result = result * 37 + beep_cmd.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """led_cmd=$led_cmd"""
    result += """beep_cmd=$beep_cmd"""
    return result.joinToString(prefix = "IntervalRecFeedback{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument not passed keeps this instance's current value, including its unknown bytes.
   */
  public fun copy(
    led_cmd: IntervalRecFeedbackLed = this.led_cmd,
    beep_cmd: IntervalRecFeedbackBeep = this.beep_cmd,
    unknownFields: ByteString = this.unknownFields,
  ): IntervalRecFeedback = IntervalRecFeedback(led_cmd, beep_cmd, unknownFields)

  public enum class IntervalRecFeedbackLed(
    override val `value`: Int,
  ) : WireEnum {
    INTERVAL_REC_FEEDBACK_LED_NULL(0),
    INTERVAL_REC_FEEDBACK_LED_FOLLOW_SYS(1),
    INTERVAL_REC_FEEDBACK_LED_CLOSE(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<IntervalRecFeedbackLed> = object :
          EnumAdapter<IntervalRecFeedbackLed>(
          IntervalRecFeedbackLed::class,
          Syntax.PROTO_3,
          INTERVAL_REC_FEEDBACK_LED_NULL
          ) {
        // Returning null here makes the base adapter report an unknown number through
        // EnumConstantNotFoundException, which decode catches.
        override fun fromValue(`value`: Int): IntervalRecFeedbackLed? =
            IntervalRecFeedbackLed.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): IntervalRecFeedbackLed? = when (value) {
        0 -> INTERVAL_REC_FEEDBACK_LED_NULL
        1 -> INTERVAL_REC_FEEDBACK_LED_FOLLOW_SYS
        2 -> INTERVAL_REC_FEEDBACK_LED_CLOSE
        else -> null
      }
    }
  }

  public enum class IntervalRecFeedbackBeep(
    override val `value`: Int,
  ) : WireEnum {
    INTERVAL_REC_FEEDBACK_BEEP_NULL(0),
    INTERVAL_REC_FEEDBACK_BEEP_FOLLOW_SYS(1),
    INTERVAL_REC_FEEDBACK_BEEP_MUTE(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<IntervalRecFeedbackBeep> = object :
          EnumAdapter<IntervalRecFeedbackBeep>(
          IntervalRecFeedbackBeep::class,
          Syntax.PROTO_3,
          INTERVAL_REC_FEEDBACK_BEEP_NULL
          ) {
        override fun fromValue(`value`: Int): IntervalRecFeedbackBeep? =
            IntervalRecFeedbackBeep.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): IntervalRecFeedbackBeep? = when (value) {
        0 -> INTERVAL_REC_FEEDBACK_BEEP_NULL
        1 -> INTERVAL_REC_FEEDBACK_BEEP_FOLLOW_SYS
        2 -> INTERVAL_REC_FEEDBACK_BEEP_MUTE
        else -> null
      }
    }
  }

  public class Builder : Message.Builder<IntervalRecFeedback, Builder>() {
    public var led_cmd: IntervalRecFeedbackLed = INTERVAL_REC_FEEDBACK_LED_NULL

    public var beep_cmd: IntervalRecFeedbackBeep = INTERVAL_REC_FEEDBACK_BEEP_NULL

    public fun led_cmd(led_cmd: IntervalRecFeedbackLed): Builder {
      this.led_cmd = led_cmd
      return this
    }

    public fun beep_cmd(beep_cmd: IntervalRecFeedbackBeep): Builder {
      this.beep_cmd = beep_cmd
      return this
    }

    /**
     * Attaches the unknown bytes gathered through addUnknownFields, such as those copied in by
     * newBuilder.
     */
    public override fun build(): IntervalRecFeedback = IntervalRecFeedback(
      led_cmd,
      beep_cmd,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<IntervalRecFeedback> = object :
        ProtoAdapter<IntervalRecFeedback>(
        FieldEncoding.LENGTH_DELIMITED,
        IntervalRecFeedback::class,
        "type.googleapis.com/insta360.messages.IntervalRecFeedback",
        Syntax.PROTO_3,
        null,
        "commands/interval_rec_info_cmd.proto"
        ) {
      // Example: led_cmd CLOSE (2), beep_cmd at its NULL constant and no unknown bytes gives 2,
      // one key byte for tag 1 as a varint plus one value byte.
      override fun encodedSize(`value`: IntervalRecFeedback): Int {
        var size = value.unknownFields.size
        if (value.led_cmd != INTERVAL_REC_FEEDBACK_LED_NULL) size +=
            IntervalRecFeedbackLed.ADAPTER.encodedSizeWithTag(1, value.led_cmd)
        if (value.beep_cmd != INTERVAL_REC_FEEDBACK_BEEP_NULL) size +=
            IntervalRecFeedbackBeep.ADAPTER.encodedSizeWithTag(2, value.beep_cmd)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: IntervalRecFeedback) {
        if (value.led_cmd != INTERVAL_REC_FEEDBACK_LED_NULL) IntervalRecFeedbackLed.ADAPTER.encodeWithTag(writer, 1, value.led_cmd)
        if (value.beep_cmd != INTERVAL_REC_FEEDBACK_BEEP_NULL) IntervalRecFeedbackBeep.ADAPTER.encodeWithTag(writer, 2,
            value.beep_cmd)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in the opposite order of
      // the forward encode and the final bytes still read tag 1, tag 2, then unknown fields.
      override fun encode(writer: ReverseProtoWriter, `value`: IntervalRecFeedback) {
        writer.writeBytes(value.unknownFields)
        if (value.beep_cmd != INTERVAL_REC_FEEDBACK_BEEP_NULL) IntervalRecFeedbackBeep.ADAPTER.encodeWithTag(writer, 2,
            value.beep_cmd)
        if (value.led_cmd != INTERVAL_REC_FEEDBACK_LED_NULL) IntervalRecFeedbackLed.ADAPTER.encodeWithTag(writer, 1, value.led_cmd)
      }

      override fun decode(reader: ProtoReader): IntervalRecFeedback {
        var led_cmd: IntervalRecFeedbackLed = INTERVAL_REC_FEEDBACK_LED_NULL
        var beep_cmd: IntervalRecFeedbackBeep = INTERVAL_REC_FEEDBACK_BEEP_NULL
        // forEachTag returns the bytes of every field passed to readUnknownField or
        // addUnknownField; a tag that appears more than once keeps its last value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              led_cmd = IntervalRecFeedbackLed.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognized number, e.g. 5, leaves led_cmd at its NULL constant and is kept as
              // an unknown varint under tag 1, so re-encoding writes it back unchanged.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
            }
            2 -> try {
              beep_cmd = IntervalRecFeedbackBeep.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecFeedback(
          led_cmd = led_cmd,
          beep_cmd = beep_cmd,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops the unknown bytes; both enum fields are kept as they are.
      override fun redact(`value`: IntervalRecFeedback): IntervalRecFeedback = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs the block on a fresh Builder, so any field the block does not set stays at its NULL
     * constant.
     */
    public fun build(body: Builder.() -> Unit): IntervalRecFeedback = Builder().apply(body).build()
  }
}
