/*
 * Defines an immutable protobuf message that holds one optional BatteryInfo under field tag 1,
 * plus any bytes the decoder did not recognise, kept as unknownFields. Callers build instances
 * directly, through copy, or through Builder. The companion ADAPTER turns them into wire bytes and
 * back, and it is handed to the Message base class. hashCode caches its result in a base-class
 * field, so the object must not change after construction.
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

public class NotificationBatteryLow(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BatteryInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "batteryStatus",
        schemaIndex = 0,
    )
    @JvmField
    public val battery_status: BatteryInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationBatteryLow, NotificationBatteryLow.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder gets both the field and the unknown bytes, so calling build() on an untouched
     * builder gives back a message equal to this one.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.battery_status = battery_status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationBatteryLow) return false
        // Unknown bytes count toward equality. Two messages with the same battery_status but
        // different unrecognised fields are unequal.
        if (unknownFields != other.unknownFields) return false
        if (battery_status != other.battery_status) return false
        return true
    }

    public override fun hashCode(): Int {
        // A zero in the inherited field means the hash has not been computed yet, so a hash that
        // really works out to zero is recomputed on every call. When battery_status is null, the
        // result is the unknownFields hash times 37, plus 0.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (battery_status?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // A null field is left out, so an empty message prints as NotificationBatteryLow{}.
        // Unknown fields are never printed.
        if (battery_status != null) result += """battery_status=$battery_status"""
        return result.joinToString(prefix = "NotificationBatteryLow{", separator = ", ", postfix = "}")
    }

    public fun copy(battery_status: BatteryInfo? = this.battery_status, unknownFields: ByteString =
            this.unknownFields): NotificationBatteryLow = NotificationBatteryLow(battery_status, unknownFields)

    public class Builder : Message.Builder<NotificationBatteryLow, Builder>() {
        @JvmField
        public var battery_status: BatteryInfo? = null

        public override fun build(): NotificationBatteryLow = NotificationBatteryLow(
            battery_status = battery_status,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<NotificationBatteryLow> = object :
                ProtoAdapter<NotificationBatteryLow>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationBatteryLow::class, 
            "type.googleapis.com/insta360.messages.NotificationBatteryLow", 
            Syntax.PROTO_3, 
            null, 
            "notifications/battery_low.proto"
        ) {
            public override fun encodedSize(value: NotificationBatteryLow): Int {
                // The size starts from the raw unknown bytes. encodedSizeWithTag adds nothing when
                // battery_status is null, which matches encode writing nothing for it.
                var size = value.unknownFields.size
                size += BatteryInfo.ADAPTER.encodedSizeWithTag(1, value.battery_status)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: NotificationBatteryLow) {
                // In forward writing, the unknown bytes go out ahead of field 1.
                writer.writeBytes(value.unknownFields)
                BatteryInfo.ADAPTER.encodeWithTag(writer, 1, value.battery_status)
            }

            public override fun encode(writer: ReverseProtoWriter, value: NotificationBatteryLow) {
                // ReverseProtoWriter fills its buffer from the end. Writing the field first and
                // the unknown bytes second therefore gives the same byte order as the forward
                // encode.
                BatteryInfo.ADAPTER.encodeWithTag(writer, 1, value.battery_status)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): NotificationBatteryLow {
                var battery_status: BatteryInfo? = null
                // forEachTag reads to the end of this message and returns whatever
                // readUnknownField collected. If tag 1 appears twice, the later value replaces the
                // earlier one rather than merging with it.
                val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                  1 -> battery_status = BatteryInfo.ADAPTER.decode(reader)
                  else -> reader.readUnknownField(tag)
                }
                }
                return NotificationBatteryLow(
                  battery_status = battery_status,
                  unknownFields = unknownFields
                )
            }

            // Redaction recurses into the nested BatteryInfo through that type's own adapter and
            // discards all unknown bytes.
            public override fun redact(value: NotificationBatteryLow): NotificationBatteryLow = value.copy(
                battery_status = value.battery_status?.let(BatteryInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed version id used when the message goes through Java serialization.
         */
        private const val serialVersionUID: Long = 0L
    }
}
