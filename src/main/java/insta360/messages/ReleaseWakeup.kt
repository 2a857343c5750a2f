/*
 * Carries one WakeupTrigger enum value as protobuf field 1, together with unknown fields. The
 * field follows proto3 identity rules: WAKEUP_TRIGGER_UNKNOWN is the default in the constructor,
 * the Builder and the decoder, and both encoders and encodedSize skip it, so a default trigger
 * costs no bytes and still decodes back equal. Decoding turns enum numbers the adapter does not
 * recognise into unknown varint fields instead of failing.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import insta360.messages.WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

public class ReleaseWakeup(
  trigger: WakeupTrigger = WAKEUP_TRIGGER_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReleaseWakeup, ReleaseWakeup.Builder>(ADAPTER, unknownFields) {
  /**
   * OMIT_IDENTITY marks a proto3 scalar whose default value is not written to the wire.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.WakeupTrigger#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val trigger: WakeupTrigger = trigger

  public override fun newBuilder(): Builder = Builder().also { builder ->
    builder.trigger = this.trigger
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReleaseWakeup) return false
    if (unknownFields != other.unknownFields) return false
    if (trigger != other.trigger) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + trigger.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The trigger is printed even when it holds the default, so the output always names a trigger.
    result += """trigger=$trigger"""
    return result.joinToString(prefix = "ReleaseWakeup{", separator = ", ", postfix = "}")
  }

  public fun copy(trigger: WakeupTrigger = this.trigger, unknownFields: ByteString =
      this.unknownFields): ReleaseWakeup = ReleaseWakeup(trigger, unknownFields)

  public class Builder : Message.Builder<ReleaseWakeup, Builder>() {
    @JvmField
    public var trigger: WakeupTrigger = WAKEUP_TRIGGER_UNKNOWN

    public override fun build(): ReleaseWakeup = ReleaseWakeup(
      trigger = trigger,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ReleaseWakeup> = object : ProtoAdapter<ReleaseWakeup>(
      FieldEncoding.LENGTH_DELIMITED, ReleaseWakeup::class, "type.googleapis.com/insta360.messages.ReleaseWakeup",
      Syntax.PROTO_3, null, "commands/wakeup.proto"
    ) {
      public override fun encodedSize(`value`: ReleaseWakeup): Int {
        var size = value.unknownFields.size
        // A constant numbered below 128 adds 2 bytes, one for the tag-1 key and one for the
        // varint; the default adds none.
        if (value.trigger != WAKEUP_TRIGGER_UNKNOWN) size +=
            WakeupTrigger.ADAPTER.encodedSizeWithTag(1, value.trigger)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: ReleaseWakeup) {
        writer.writeBytes(value.unknownFields)
        // Unknown fields are written first because this writer works backwards, which leaves them
        // after field 1, as in the forward encoder.
        if (value.trigger != WAKEUP_TRIGGER_UNKNOWN) WakeupTrigger.ADAPTER.encodeWithTag(writer, 1,
            value.trigger)
      }

      public override fun encode(writer: ProtoWriter, `value`: ReleaseWakeup) {
        if (value.trigger != WAKEUP_TRIGGER_UNKNOWN) WakeupTrigger.ADAPTER.encodeWithTag(writer, 1,
            value.trigger)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): ReleaseWakeup {
        // Stays WAKEUP_TRIGGER_UNKNOWN when field 1 is absent or carries only unrecognised
        // numbers, the same result that an omitted default gives.
        var trigger: WakeupTrigger = WAKEUP_TRIGGER_UNKNOWN
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, each successful decode overwrites trigger, so the
            // last recognised value wins.
            1 -> try {
              trigger = WakeupTrigger.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised enum value is kept as an unknown varint field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return ReleaseWakeup(
          trigger = trigger,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared; the trigger value is kept as it is.
      public override fun redact(`value`: ReleaseWakeup): ReleaseWakeup = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
