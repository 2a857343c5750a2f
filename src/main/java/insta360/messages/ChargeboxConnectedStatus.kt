/*
 * Defines an immutable proto3 message for charging-box status. It carries a connection state, an
 * optional battery record, an on/off state, USB and Bluetooth connection states, and an on/off
 * state toward the camera. Instances come from the constructor, copy, Builder or the companion
 * build block, and the companion ADAPTER turns them into wire bytes and back. Encoding skips every
 * field that equals its default: the zero-valued enum constant, or null for the battery record.
 * Decoding starts from the same defaults and keeps unrecognized enum numbers and unknown tags as
 * unknown-field bytes, so re-encoding carries them along unchanged.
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
 * Each field's default matches the value encode treats as absent, so a message built with all
 * defaults and no unknown fields encodes to zero bytes. Fields 4 and 5 share one enum type and
 * adapter but use separate tags, and fields 3 and 6 likewise share ChargeboxOnOffInfo.
 */
public class ChargeboxConnectedStatus(
    @field:WireField(
        tag = 1,
        adapter =
            "insta360.messages.ChargeboxConnectedStatus${'$'}ChargeboxConnectedType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargeboxConnectedState",
        schemaIndex = 0,
    )
    @JvmField
    val chargebox_connected_state: ChargeboxConnectedType =
        ChargeboxConnectedStatus.ChargeboxConnectedType.disconnected,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.BatteryInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargingboxBatteryStatus",
        schemaIndex = 1,
    )
    @JvmField
    val chargingbox_battery_status: BatteryInfo? = null,
    @field:WireField(
        tag = 3,
        adapter =
            "insta360.messages.ChargeboxConnectedStatus${'$'}ChargeboxOnOffInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargeboxOnoffStatus",
        schemaIndex = 2,
    )
    @JvmField
    val chargebox_onoff_status: ChargeboxOnOffInfo =
        ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline,
    @field:WireField(
        tag = 4,
        adapter =
            "insta360.messages.ChargeboxConnectedStatus${'$'}ChargeboxUsbBtConnectedType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargeboxUsbConnectedState",
        schemaIndex = 3,
    )
    @JvmField
    val chargebox_usb_connected_state: ChargeboxUsbBtConnectedType =
        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined,
    @field:WireField(
        tag = 5,
        adapter =
            "insta360.messages.ChargeboxConnectedStatus${'$'}ChargeboxUsbBtConnectedType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargeboxBtConnectedState",
        schemaIndex = 4,
    )
    @JvmField
    val chargebox_bt_connected_state: ChargeboxUsbBtConnectedType =
        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined,
    @field:WireField(
        tag = 6,
        adapter =
            "insta360.messages.ChargeboxConnectedStatus${'$'}ChargeboxOnOffInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chargeboxToCameraOnoff",
        schemaIndex = 5,
    )
    @JvmField
    val chargebox_to_camera_onoff_: ChargeboxOnOffInfo =
        ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ChargeboxConnectedStatus,
    ChargeboxConnectedStatus.Builder>(ADAPTER, unknownFields) {
    // Copies every field and the unknown-field bytes into a fresh Builder, so build() on an
    // unchanged builder yields an instance equal to this one. The battery record is passed by
    // reference, not rebuilt.
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.chargebox_connected_state = this.chargebox_connected_state
        builder.chargingbox_battery_status = this.chargingbox_battery_status
        builder.chargebox_onoff_status = this.chargebox_onoff_status
        builder.chargebox_usb_connected_state = this.chargebox_usb_connected_state
        builder.chargebox_bt_connected_state = this.chargebox_bt_connected_state
        builder.chargebox_to_camera_onoff_ = this.chargebox_to_camera_onoff_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Unknown fields take part in equality, so two messages with the same six fields differ if one
    // was decoded with extra tags. The battery records are compared through their own equals.
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ChargeboxConnectedStatus) return false
        if (unknownFields != other.unknownFields) return false
        if (chargebox_connected_state != other.chargebox_connected_state) return false
        if (chargingbox_battery_status != other.chargingbox_battery_status) return false
        if (chargebox_onoff_status != other.chargebox_onoff_status) return false
        if (chargebox_usb_connected_state != other.chargebox_usb_connected_state) return false
        if (chargebox_bt_connected_state != other.chargebox_bt_connected_state) return false
        if (chargebox_to_camera_onoff_ != other.chargebox_to_camera_onoff_) return false
        return true
    }

    // The result is cached in the inherited hashCode field, where 0 means not yet computed. A
    // message whose hash really comes out as 0 is therefore recomputed on every call. Each step
    // multiplies by 37 before adding the next field, and a null battery adds 0, so field order
    // changes the result.
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + chargebox_connected_state.hashCode()
            result = result * 37 + (chargingbox_battery_status?.hashCode() ?: 0)
            result = result * 37 + chargebox_onoff_status.hashCode()
            result = result * 37 + chargebox_usb_connected_state.hashCode()
            result = result * 37 + chargebox_bt_connected_state.hashCode()
            result = result * 37 + chargebox_to_camera_onoff_.hashCode()
            hashCode = result
        }
        return result
    }

    // The battery entry is left out when null, and unknown fields are never printed. A default
    // message gives ChargeboxConnectedStatus{chargebox_connected_state=disconnected,
    // chargebox_onoff_status=offline, chargebox_usb_connected_state=usb_bt_status_undefined,
    // chargebox_bt_connected_state=usb_bt_status_undefined, chargebox_to_camera_onoff_=offline}.
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += "chargebox_connected_state=$chargebox_connected_state"
        if (chargingbox_battery_status != null) result +=
            "chargingbox_battery_status=$chargingbox_battery_status"
        result += "chargebox_onoff_status=$chargebox_onoff_status"
        result += "chargebox_usb_connected_state=$chargebox_usb_connected_state"
        result += "chargebox_bt_connected_state=$chargebox_bt_connected_state"
        result += "chargebox_to_camera_onoff_=$chargebox_to_camera_onoff_"
        return result.joinToString(prefix = "ChargeboxConnectedStatus{", separator = ", ", postfix =
                "}")
    }

    // Every argument defaults to this instance's value, so callers name only what changes. Passing
    // chargingbox_battery_status = null clears the record, and unknown fields are kept unless
    // overridden. redact relies on this.
    public fun copy(
        chargebox_connected_state: ChargeboxConnectedType = this.chargebox_connected_state,
        chargingbox_battery_status: BatteryInfo? = this.chargingbox_battery_status,
        chargebox_onoff_status: ChargeboxOnOffInfo = this.chargebox_onoff_status,
        chargebox_usb_connected_state: ChargeboxUsbBtConnectedType =
                this.chargebox_usb_connected_state,
        chargebox_bt_connected_state: ChargeboxUsbBtConnectedType =
                this.chargebox_bt_connected_state,
        chargebox_to_camera_onoff_: ChargeboxOnOffInfo = this.chargebox_to_camera_onoff_,
        unknownFields: ByteString = this.unknownFields,
    ): ChargeboxConnectedStatus = ChargeboxConnectedStatus(chargebox_connected_state,
            chargingbox_battery_status, chargebox_onoff_status, chargebox_usb_connected_state,
            chargebox_bt_connected_state, chargebox_to_camera_onoff_, unknownFields)

    // Mutable counterpart of the message. Its fields start at the same defaults as the
    // constructor, so build() on a fresh Builder equals a default-constructed message.
    public class Builder :
            Message.Builder<ChargeboxConnectedStatus, Builder>() {
        @JvmField
        public var chargebox_connected_state: ChargeboxConnectedType =
                ChargeboxConnectedStatus.ChargeboxConnectedType.disconnected

        // Null here means the battery record is absent. encode and encodedSize then write nothing
        // for tag 2.
        @JvmField
        public var chargingbox_battery_status: BatteryInfo? = null

        @JvmField
        public var chargebox_onoff_status: ChargeboxOnOffInfo =
                ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline

        @JvmField
        public var chargebox_usb_connected_state: ChargeboxUsbBtConnectedType =
                ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined

        @JvmField
        public var chargebox_bt_connected_state: ChargeboxUsbBtConnectedType =
                ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined

        @JvmField
        public var chargebox_to_camera_onoff_: ChargeboxOnOffInfo =
                ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline

        // Each setter assigns one field and returns this same builder, so calls can be chained
        // before build().
        public fun chargebox_connected_state(chargebox_connected_state: ChargeboxConnectedType):
                Builder = apply {
            this.chargebox_connected_state = chargebox_connected_state
        }

        public fun chargingbox_battery_status(chargingbox_battery_status: BatteryInfo?): Builder =
                apply {
            this.chargingbox_battery_status = chargingbox_battery_status
        }

        public fun chargebox_onoff_status(chargebox_onoff_status: ChargeboxOnOffInfo): Builder =
                apply {
            this.chargebox_onoff_status = chargebox_onoff_status
        }

        public fun
                chargebox_usb_connected_state(chargebox_usb_connected_state: ChargeboxUsbBtConnectedType):
                Builder = apply {
            this.chargebox_usb_connected_state = chargebox_usb_connected_state
        }

        public fun
                chargebox_bt_connected_state(chargebox_bt_connected_state: ChargeboxUsbBtConnectedType):
                Builder = apply {
            this.chargebox_bt_connected_state = chargebox_bt_connected_state
        }

        public fun chargebox_to_camera_onoff_(chargebox_to_camera_onoff_: ChargeboxOnOffInfo):
                Builder = apply {
            this.chargebox_to_camera_onoff_ = chargebox_to_camera_onoff_
        }

        // buildUnknownFields() gathers whatever was passed to addUnknownFields, for example by
        // newBuilder. A Builder created directly contributes empty unknown fields.
        public override fun build(): ChargeboxConnectedStatus = ChargeboxConnectedStatus(
            chargebox_connected_state,
            chargingbox_battery_status,
            chargebox_onoff_status,
            chargebox_usb_connected_state,
            chargebox_bt_connected_state,
            chargebox_to_camera_onoff_,
            buildUnknownFields()
        )
    }

    // Wire enum for tag 1. fromValue maps only 0 and 1, and any other number goes through the
    // decode path that keeps it as an unknown field.
    public enum class ChargeboxConnectedType(
        override val `value`: Int,
    ) : WireEnum {
        /**
         * Number 0 is the proto3 default, so this constant is never written to the wire.
         */
        disconnected(0),
        connected(1),
        ;

        public companion object {
            /**
             * EnumAdapter reads a varint and resolves it through the fromValue override below.
             * When that returns null, Wire raises EnumConstantNotFoundException carrying the raw
             * number, which the message decode catches. The third argument is the identity value
             * skipped as the default.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<ChargeboxConnectedType> = object :
                    EnumAdapter<ChargeboxConnectedType>(
                    ChargeboxConnectedType::class,
                    Syntax.PROTO_3,
                    ChargeboxConnectedStatus.ChargeboxConnectedType.disconnected
                    ) {
                // Delegates to the companion lookup so the adapter and direct callers share one
                // mapping.
                protected override fun fromValue(`value`: Int): ChargeboxConnectedType? =
                        ChargeboxConnectedType.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): ChargeboxConnectedType? = when (value) {
                0 -> ChargeboxConnectedStatus.ChargeboxConnectedType.disconnected
                1 -> ChargeboxConnectedStatus.ChargeboxConnectedType.connected
                else -> null
            }
        }
    }

    // Wire enum shared by tags 3 and 6, with offline (0) as the default that is never encoded.
    public enum class ChargeboxOnOffInfo(
        override val `value`: Int,
    ) : WireEnum {
        offline(0),
        online(1),
        ;

        public companion object {
            /**
             * Same lookup scheme as the connection-type adapter, with offline as the identity
             * value.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<ChargeboxOnOffInfo> = object :
                    EnumAdapter<ChargeboxOnOffInfo>(
                    ChargeboxOnOffInfo::class,
                    Syntax.PROTO_3,
                    ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline
                    ) {
                protected override fun fromValue(`value`: Int): ChargeboxOnOffInfo? =
                        ChargeboxOnOffInfo.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): ChargeboxOnOffInfo? = when (value) {
                0 -> ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline
                1 -> ChargeboxConnectedStatus.ChargeboxOnOffInfo.online
                else -> null
            }
        }
    }

    // Three-valued wire enum shared by the USB (tag 4) and Bluetooth (tag 5) fields. Its zero
    // value means undefined rather than disconnected.
    public enum class ChargeboxUsbBtConnectedType(
        override val `value`: Int,
    ) : WireEnum {
        /**
         * Because 0 is undefined, an explicit disconnected state is encoded as 1, while an unset
         * field is omitted entirely.
         */
        usb_bt_status_undefined(0),
        usb_bt_status_disconnected(1),
        usb_bt_status_connected(2),
        ;

        public companion object {
            /**
             * Identity is usb_bt_status_undefined, matching the skip checks in encode and
             * encodedSize.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<ChargeboxUsbBtConnectedType> = object :
                    EnumAdapter<ChargeboxUsbBtConnectedType>(
                    ChargeboxUsbBtConnectedType::class,
                    Syntax.PROTO_3,
                    ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined
                    ) {
                protected override fun fromValue(`value`: Int): ChargeboxUsbBtConnectedType? =
                        ChargeboxUsbBtConnectedType.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): ChargeboxUsbBtConnectedType? = when (value) {
                0 ->
                        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined
                1 ->
                        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_disconnected
                2 ->
                        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_connected
                else -> null
            }
        }
    }

    public companion object {
        /**
         * Fixed serialization id for Java serialization of the message object.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Adapter for the whole message. LENGTH_DELIMITED is how it appears when nested in another
         * message, the string is its type URL, and the last argument names the source schema file.
         * The identity is null, so a nested instance is never skipped for being a default.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<ChargeboxConnectedStatus> = object :
                ProtoAdapter<ChargeboxConnectedStatus>(
                FieldEncoding.LENGTH_DELIMITED,
                ChargeboxConnectedStatus::class,
                "type.googleapis.com/insta360.messages.ChargeboxConnectedStatus",
                Syntax.PROTO_3,
                null,
                "chargebox.proto"
                ) {
            // Must apply the same skip rules as both encode overloads, because Wire uses this size
            // for length prefixes and buffer sizing, and a mismatch would corrupt enclosing
            // messages. For example, with only chargebox_connected_state = connected and no
            // unknown fields, tag 1 costs one key byte (8) plus one value byte (1), so the size is
            // 2.
            public override fun encodedSize(`value`: ChargeboxConnectedStatus): Int {
                var size = value.unknownFields.size
                if (value.chargebox_connected_state !=
                        ChargeboxConnectedType.disconnected) size +=
                        ChargeboxConnectedType.ADAPTER.encodedSizeWithTag(1,
                        value.chargebox_connected_state)
                // The battery record's nested size comes from BatteryInfo.ADAPTER and includes its
                // tag and length prefix.
                if (value.chargingbox_battery_status != null) size +=
                        BatteryInfo.ADAPTER.encodedSizeWithTag(2,
                        value.chargingbox_battery_status)
                // Each enum check compares against the same constant that the adapter declares as
                // its identity.
                if (value.chargebox_onoff_status !=
                        ChargeboxOnOffInfo.offline) size +=
                        ChargeboxOnOffInfo.ADAPTER.encodedSizeWithTag(3,
                        value.chargebox_onoff_status)
                if (value.chargebox_usb_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined) size +=
                        ChargeboxUsbBtConnectedType.ADAPTER.encodedSizeWithTag(4,
                        value.chargebox_usb_connected_state)
                if (value.chargebox_bt_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined) size +=
                        ChargeboxUsbBtConnectedType.ADAPTER.encodedSizeWithTag(5,
                        value.chargebox_bt_connected_state)
                if (value.chargebox_to_camera_onoff_ !=
                        ChargeboxOnOffInfo.offline) size +=
                        ChargeboxOnOffInfo.ADAPTER.encodedSizeWithTag(6,
                        value.chargebox_to_camera_onoff_)
                return size
            }

            // Forward writer: fields go out in ascending tag order, each only when it differs from
            // its default, followed by the unknown-field bytes that were kept from decoding.
            public override fun encode(writer: ProtoWriter, `value`: ChargeboxConnectedStatus):
                    Unit {
                if (value.chargebox_connected_state != ChargeboxConnectedType.disconnected)
                    ChargeboxConnectedType.ADAPTER.encodeWithTag(writer, 1,
                        value.chargebox_connected_state)
                if (value.chargingbox_battery_status != null)
                        BatteryInfo.ADAPTER.encodeWithTag(writer, 2,
                        value.chargingbox_battery_status)
                if (value.chargebox_onoff_status != ChargeboxOnOffInfo.offline)
                        ChargeboxOnOffInfo.ADAPTER.encodeWithTag(writer, 3,
                        value.chargebox_onoff_status)
                if (value.chargebox_usb_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined)
                        ChargeboxUsbBtConnectedType.ADAPTER.encodeWithTag(writer, 4,
                        value.chargebox_usb_connected_state)
                if (value.chargebox_bt_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined)
                        ChargeboxUsbBtConnectedType.ADAPTER.encodeWithTag(writer, 5,
                        value.chargebox_bt_connected_state)
                if (value.chargebox_to_camera_onoff_ != ChargeboxOnOffInfo.offline)
                        ChargeboxOnOffInfo.ADAPTER.encodeWithTag(writer, 6,
                        value.chargebox_to_camera_onoff_)
                // Unknown bytes come last here, and the reverse encoder writes them first, so both
                // produce the same byte order.
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse, from
            // unknown fields down through tag 6 to tag 1. The finished bytes then match the
            // forward encoder's output.
            public override fun encode(writer: ReverseProtoWriter, `value`: ChargeboxConnectedStatus):
                    Unit {
                writer.writeBytes(value.unknownFields)
                if (value.chargebox_to_camera_onoff_ != ChargeboxOnOffInfo.offline)
                        ChargeboxOnOffInfo.ADAPTER.encodeWithTag(writer, 6,
                        value.chargebox_to_camera_onoff_)
                if (value.chargebox_bt_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined)
                        ChargeboxUsbBtConnectedType.ADAPTER.encodeWithTag(writer, 5,
                        value.chargebox_bt_connected_state)
                if (value.chargebox_usb_connected_state !=
                        ChargeboxUsbBtConnectedType.usb_bt_status_undefined)
                        ChargeboxUsbBtConnectedType.ADAPTER.encodeWithTag(writer, 4,
                        value.chargebox_usb_connected_state)
                if (value.chargebox_onoff_status != ChargeboxOnOffInfo.offline)
                        ChargeboxOnOffInfo.ADAPTER.encodeWithTag(writer, 3,
                        value.chargebox_onoff_status)
                if (value.chargingbox_battery_status != null)
                        // The nested record is written before tag 1 here because of the reverse
                        // order, and its length prefix is worked out by that writer itself.
                        BatteryInfo.ADAPTER.encodeWithTag(writer, 2,
                        value.chargingbox_battery_status)
                if (value.chargebox_connected_state != ChargeboxConnectedType.disconnected)
                        ChargeboxConnectedType.ADAPTER.encodeWithTag(writer, 1,
                        value.chargebox_connected_state)
            }

            // Each local starts at its field default, so a tag missing from the input leaves the
            // default in place. If a tag repeats, the last value wins, and for tag 2 the later
            // record replaces the earlier one rather than merging with it.
            public override fun decode(reader: ProtoReader): ChargeboxConnectedStatus {
                var chargebox_connected_state: ChargeboxConnectedType =
                        ChargeboxConnectedStatus.ChargeboxConnectedType.disconnected
                var chargingbox_battery_status: BatteryInfo? = null
                var chargebox_onoff_status: ChargeboxOnOffInfo =
                        ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline
                var chargebox_usb_connected_state: ChargeboxUsbBtConnectedType =
                        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined
                var chargebox_bt_connected_state: ChargeboxUsbBtConnectedType =
                        ChargeboxConnectedStatus.ChargeboxUsbBtConnectedType.usb_bt_status_undefined
                var chargebox_to_camera_onoff_: ChargeboxOnOffInfo =
                        ChargeboxConnectedStatus.ChargeboxOnOffInfo.offline
                // forEachTag reads every tag until the message ends and returns the bytes recorded
                // by addUnknownField and readUnknownField along the way.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unrecognized number, such as 7 under tag 1, is kept as an unknown
                        // varint field. The state variable keeps its prior value, which is the
                        // default if no valid tag 1 came earlier.
                        1 -> try {
                            chargebox_connected_state = ChargeboxConnectedType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
                        }
                        // The nested record is decoded by its own adapter with no enum fallback
                        // here, so any failure inside it propagates out of this decode.
                        2 -> chargingbox_battery_status = BatteryInfo.ADAPTER.decode(reader)
                        // Same fallback as tag 1: an out-of-range on/off number is kept as an
                        // unknown varint under tag 3 instead of failing the decode.
                        3 -> try {
                            chargebox_onoff_status = ChargeboxOnOffInfo.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
                        }
                        // Numbers outside 0 to 2 for the USB state are kept as unknown varints
                        // under tag 4.
                        4 -> try {
                            chargebox_usb_connected_state =
                                    ChargeboxUsbBtConnectedType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
                        }
                        // Same handling for the Bluetooth state under tag 5, reusing the shared
                        // three-valued adapter.
                        5 -> try {
                            chargebox_bt_connected_state =
                                    ChargeboxUsbBtConnectedType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
                        }
                        // Same handling for tag 6, which reuses the on/off adapter from tag 3.
                        6 -> try {
                            chargebox_to_camera_onoff_ = ChargeboxOnOffInfo.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The collected unknown bytes travel with the instance, so encoding it again
                // writes them back out.
                return ChargeboxConnectedStatus(
                    chargebox_connected_state,
                    chargingbox_battery_status,
                    chargebox_onoff_status,
                    chargebox_usb_connected_state,
                    chargebox_bt_connected_state,
                    chargebox_to_camera_onoff_,
                    unknownFields
                )
            }

            // Redaction passes the battery record through BatteryInfo's redact when present and
            // drops all unknown fields. The five enum fields are kept unchanged.
            public override fun redact(`value`: ChargeboxConnectedStatus): ChargeboxConnectedStatus =
                    value.copy(
                chargingbox_battery_status = value.chargingbox_battery_status?.let(BatteryInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
                    )
        }

        /**
         * Builder-lambda shortcut: for example, build { chargebox_connected_state =
         * ChargeboxConnectedType.connected } gives a message with that field set and every other
         * field at its default.
         */
        public inline fun build(body: Builder.() -> Unit): ChargeboxConnectedStatus =
                Builder().apply(body).build()
    }
}
