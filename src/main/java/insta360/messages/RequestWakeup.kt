/*
 * Holds the proto3 message RequestWakeup, which has one enum field, trigger, at tag 1 and keeps
 * any unrecognized tags as raw unknown-field bytes. Instances are immutable. newBuilder copies the
 * values into a mutable Builder, and build turns them back into a new message. ADAPTER does all
 * byte conversion, and encodedSize and both encode overloads skip trigger while it is
 * WAKEUP_TRIGGER_UNKNOWN. So a default message with no unknown fields encodes to zero bytes, and
 * an empty payload decodes back to an equal message.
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
import okio.ByteString

class RequestWakeup(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.WakeupTrigger#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val trigger: WakeupTrigger = WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RequestWakeup, RequestWakeup.Builder>(ADAPTER, unknownFields) {

    fun copy(
        trigger: WakeupTrigger = this.trigger,
        unknownFields: ByteString = this.unknownFields
    ): RequestWakeup = RequestWakeup(trigger, unknownFields)

    /**
     * Equality also compares unknownFields, so two requests with the same trigger are unequal if
     * only one was decoded with extra unrecognized tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RequestWakeup) return false
        if (unknownFields != other.unknownFields) return false
        if (trigger != other.trigger) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is cached in the Message base's hashCode field, where 0 means not yet
        // computed, so a hash that really comes out as 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + trigger.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """trigger=$trigger"""
        return result.joinToString(prefix = "RequestWakeup{", separator = ", ", postfix = "}")
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.trigger = trigger
        builder.addUnknownFields(unknownFields)
        return builder
    }

    class Builder : Message.Builder<RequestWakeup, Builder>() {
        @JvmField
        var trigger: WakeupTrigger = WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN

        override fun build(): RequestWakeup = RequestWakeup(
            trigger = trigger,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RequestWakeup> = object : ProtoAdapter<RequestWakeup>(
            FieldEncoding.LENGTH_DELIMITED, 
            RequestWakeup::class, 
            "type.googleapis.com/insta360.messages.RequestWakeup", 
            Syntax.PROTO_3, 
            null, 
            "commands/wakeup.proto"
        ) {
            override fun encodedSize(value: RequestWakeup): Int {
                var size = value.unknownFields.size
                if (value.trigger != WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN) size += WakeupTrigger.ADAPTER.encodedSizeWithTag(1, value.trigger)
                return size
            }

            override fun encode(writer: ProtoWriter, value: RequestWakeup) {
                // Unknown bytes go first, then tag 1. encodedSize must count exactly these bytes
                // because it is used as the length prefix when this message is nested.
                writer.writeBytes(value.unknownFields)
                if (value.trigger != WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN) WakeupTrigger.ADAPTER.encodeWithTag(writer, 1, value.trigger)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing the field before the
            // unknown bytes produces the same byte order as the forward encode above.
            override fun encode(writer: ReverseProtoWriter, value: RequestWakeup) {
                if (value.trigger != WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN) WakeupTrigger.ADAPTER.encodeWithTag(writer, 1, value.trigger)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): RequestWakeup {
                var trigger: WakeupTrigger = WakeupTrigger.WAKEUP_TRIGGER_UNKNOWN
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A number with no WakeupTrigger constant is kept as an unknown varint
                        // under tag 1, so re-encoding sends it back, while trigger keeps its
                        // previous value. A repeated tag 1 overwrites, so the last one wins.
                        1 -> try { trigger = WakeupTrigger.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RequestWakeup(trigger = trigger, unknownFields = unknownFields)
            }

            // Redaction only drops unknown fields, and trigger is kept as it is.
            override fun redact(value: RequestWakeup): RequestWakeup = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }
}
