/*
 * Holds an optional BatteryInfo at tag 1 as an immutable proto3 message and keeps any unrecognised
 * tags as raw unknownFields. Builder is the mutable way to assemble one, while copy and newBuilder
 * derive new instances from an existing one. The companion ADAPTER does all encoding, size
 * calculation, decoding and redaction, and passes the nested value to BatteryInfo.ADAPTER for its
 * bytes.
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

public class NotificationBatteryUpdate(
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
) : Message<NotificationBatteryUpdate, NotificationBatteryUpdate.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the current field and unknown bytes into a fresh builder, so edits to the builder
     * never touch this message.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.battery_status = battery_status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationBatteryUpdate) return false
        // Unknown bytes are compared before the field. A message decoded with extra tags is
        // therefore not equal to one built without them.
        if (unknownFields != other.unknownFields) return false
        if (battery_status != other.battery_status) return false
        return true
    }

    public override fun hashCode(): Int {
        // The hash is computed lazily and stored in the base class. A null battery_status
        // contributes 0 after the unknownFields hash is multiplied by 37.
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
        if (battery_status != null) result += """battery_status=$battery_status"""
        return result.joinToString(prefix = "NotificationBatteryUpdate{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps its current value. Passing only battery_status keeps this
     * message's unknown bytes.
     */
    public fun copy(battery_status: BatteryInfo? = this.battery_status, unknownFields: ByteString =
            this.unknownFields): NotificationBatteryUpdate = NotificationBatteryUpdate(battery_status,
            unknownFields)

    public class Builder : Message.Builder<NotificationBatteryUpdate, Builder>() {
        @JvmField
        public var battery_status: BatteryInfo? = null

        // buildUnknownFields gathers whatever bytes were added to the builder, for example those
        // carried over by newBuilder.
        public override fun build(): NotificationBatteryUpdate = NotificationBatteryUpdate(
            battery_status = battery_status,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        /**
         * The constructor arguments set length-delimited encoding for when this message is nested,
         * the type URL, proto3 syntax, no identity value, and the schema path.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<NotificationBatteryUpdate> = object :
                ProtoAdapter<NotificationBatteryUpdate>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationBatteryUpdate::class, 
            "type.googleapis.com/insta360.messages.NotificationBatteryUpdate", 
            Syntax.PROTO_3, 
            null, 
            "notifications/battery_update.proto"
        ) {
            public override fun encodedSize(value: NotificationBatteryUpdate): Int {
                var size = value.unknownFields.size
                // Returns 0 for the field when it is null, so an empty message's size equals its
                // unknown-byte count.
                size += BatteryInfo.ADAPTER.encodedSizeWithTag(1, value.battery_status)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: NotificationBatteryUpdate) {
                writer.writeBytes(value.unknownFields)
                BatteryInfo.ADAPTER.encodeWithTag(writer, 1, value.battery_status)
            }

            public override fun encode(writer: ReverseProtoWriter, value: NotificationBatteryUpdate) {
                // The reverse writer lays bytes down from the end, so the order here is the
                // opposite of the forward encode and the output is the same.
                BatteryInfo.ADAPTER.encodeWithTag(writer, 1, value.battery_status)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): NotificationBatteryUpdate {
                var battery_status: BatteryInfo? = null
                // Each tag is read until the message ends. Tag 1 is decoded as BatteryInfo, and
                // every other tag is saved unchanged so it can be written back out.
                val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                  1 -> battery_status = BatteryInfo.ADAPTER.decode(reader)
                  else -> reader.readUnknownField(tag)
                }
                }
                return NotificationBatteryUpdate(
                  battery_status = battery_status,
                  unknownFields = unknownFields
                )
            }

            // The nested BatteryInfo is redacted by its own adapter, and unknown bytes are dropped
            // so that nothing unrecognised survives redaction.
            public override fun redact(value: NotificationBatteryUpdate): NotificationBatteryUpdate =
                    value.copy(
                battery_status = value.battery_status?.let(BatteryInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
