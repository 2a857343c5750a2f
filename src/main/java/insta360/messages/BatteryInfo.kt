/*
 * Defines a protobuf proto3 message with five scalar fields, built on the Wire runtime: a power
 * source, three unsigned integers and a battery kind. Values reach it through the Builder, the
 * copy function or ADAPTER.decode, and leave it through ADAPTER's two encode paths. Because fields
 * are OMIT_IDENTITY, encodedSize and both encode methods skip any field equal to its default, so
 * these three must test the same conditions. Tags the decoder does not know, and enum numbers it
 * cannot map, are kept in unknownFields and written back out on encode.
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
import com.squareup.wire.WireEnumConstant
import com.squareup.wire.WireField
import okio.ByteString

/**
 * Defaults match the proto3 zero values, so a message left at all defaults with no unknown fields
 * encodes to zero bytes.
 */
class BatteryInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BatteryInfo${'$'}PowerType#ADAPTER",
        jsonName = "powerType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    val power_type: PowerType = PowerType.BATTERY,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "batteryLevel",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    val battery_level: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "batteryScale",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    val battery_scale: Int = 0,
    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.BatteryInfo${'$'}Battery_type#ADAPTER",
        jsonName = "batteryType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
    )
    val battery_type: Battery_type = Battery_type.THICK,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "batteryTemp",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
    )
    val battery_temp: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<BatteryInfo, BatteryInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.power_type = power_type
        builder.battery_level = battery_level
        builder.battery_scale = battery_scale
        builder.battery_type = battery_type
        builder.battery_temp = battery_temp
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields count toward equality, so two messages with the same five values but
     * different preserved bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BatteryInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (power_type != other.power_type) return false
        if (battery_level != other.battery_level) return false
        if (battery_scale != other.battery_scale) return false
        if (battery_type != other.battery_type) return false
        if (battery_temp != other.battery_temp) return false
        return true
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed; a hash
        // that really is 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + power_type.hashCode()
            result = result * 37 + battery_level.hashCode()
            result = result * 37 + battery_scale.hashCode()
            result = result * 37 + battery_type.hashCode()
            result = result * 37 + battery_temp.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints all five fields even at their defaults, and leaves out unknownFields.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """power_type=$power_type"""
        result += """battery_level=$battery_level"""
        result += """battery_scale=$battery_scale"""
        result += """battery_type=$battery_type"""
        result += """battery_temp=$battery_temp"""
        return result.joinToString(prefix = "BatteryInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Each parameter defaults to this instance's value, so callers pass only the fields they want
     * to change.
     */
    fun copy(
        power_type: PowerType = this.power_type,
        battery_level: Int = this.battery_level,
        battery_scale: Int = this.battery_scale,
        battery_type: Battery_type = this.battery_type,
        battery_temp: Int = this.battery_temp,
        unknownFields: ByteString = this.unknownFields,
    ): BatteryInfo =
        BatteryInfo(
            power_type = power_type,
            battery_level = battery_level,
            battery_scale = battery_scale,
            battery_type = battery_type,
            battery_temp = battery_temp,
            unknownFields = unknownFields,
        )

    /**
     * A mutable counterpart used by newBuilder and the build DSL; its field defaults must match
     * the constructor's so an untouched Builder yields a default message.
     */
    class Builder : Message.Builder<BatteryInfo, Builder>() {
        @JvmField
        var power_type: PowerType = PowerType.BATTERY

        @JvmField
        var battery_level: Int = 0

        @JvmField
        var battery_scale: Int = 0

        @JvmField
        var battery_type: Battery_type = Battery_type.THICK

        @JvmField
        var battery_temp: Int = 0

        fun power_type(power_type: PowerType) = apply {
            this.power_type = power_type
        }

        fun battery_level(battery_level: Int) = apply {
            this.battery_level = battery_level
        }

        fun battery_scale(battery_scale: Int) = apply {
            this.battery_scale = battery_scale
        }

        fun battery_type(battery_type: Battery_type) = apply {
            this.battery_type = battery_type
        }

        fun battery_temp(battery_temp: Int) = apply {
            this.battery_temp = battery_temp
        }

        // Unknown fields collected through addUnknownFields are carried into the new instance.
        override fun build() =
            BatteryInfo(
                power_type = power_type,
                battery_level = battery_level,
                battery_scale = battery_scale,
                battery_type = battery_type,
                battery_temp = battery_temp,
                unknownFields = buildUnknownFields(),
            )
    }

    /**
     * The ADAPTER_ constant is renamed so it does not clash with the companion's ADAPTER property,
     * and WireEnumConstant keeps its declared schema name as ADAPTER.
     */
    enum class PowerType(override val value: Int) : WireEnum {
        BATTERY(0),
        @WireEnumConstant(declaredName = "ADAPTER")
        ADAPTER_(1),
        ;

        companion object {
            /**
             * BATTERY is the identity value, so power_type is written only when it is ADAPTER_.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<PowerType> = object : EnumAdapter<PowerType>(
                PowerType::class,
                Syntax.PROTO_3,
                BATTERY
            ) {
                override fun fromValue(value: Int) = PowerType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): PowerType? = when(value) {
                0 -> BATTERY
                1 -> ADAPTER_
                else -> null
            }
        }
    }

    enum class Battery_type(override val value: Int) : WireEnum {
        THICK(0),
        THIN(1),
        VERTICAL(2),
        /**
         * Numbers 3 through 99 have no constant, so fromValue maps them to null like any other
         * unlisted value.
         */
        NONE(100),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<Battery_type> = object : EnumAdapter<Battery_type>(
                Battery_type::class,
                Syntax.PROTO_3,
                THICK
            ) {
                override fun fromValue(value: Int) = Battery_type.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): Battery_type? = when(value) {
                0 -> THICK
                1 -> THIN
                2 -> VERTICAL
                100 -> NONE
                else -> null
            }
        }
    }

    companion object {
        /**
         * Fixed at 0 for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BatteryInfo> = object : ProtoAdapter<BatteryInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            BatteryInfo::class,
            "type.googleapis.com/insta360.messages.BatteryInfo",
            Syntax.PROTO_3,
            null,
            "battery.proto"
        ) {
            // Must agree with encode: each field is counted only under the same non-default test.
            // For example, battery_level 80 alone adds 2 bytes, one for the tag-2 key and one for
            // the varint 80.
            override fun encodedSize(value: BatteryInfo): Int {
                var size = value.unknownFields.size
                if (value.power_type != PowerType.BATTERY) size += PowerType.ADAPTER.encodedSizeWithTag(1, value.power_type)
                if (value.battery_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.battery_level)
                if (value.battery_scale != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.battery_scale)
                if (value.battery_type != Battery_type.THICK) size += Battery_type.ADAPTER.encodedSizeWithTag(4, value.battery_type)
                if (value.battery_temp != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.battery_temp)
                return size
            }

            override fun encode(writer: ProtoWriter, value: BatteryInfo) {
                if (value.power_type != PowerType.BATTERY) PowerType.ADAPTER.encodeWithTag(writer, 1, value.power_type)
                if (value.battery_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.battery_level)
                if (value.battery_scale != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.battery_scale)
                if (value.battery_type != Battery_type.THICK) Battery_type.ADAPTER.encodeWithTag(writer, 4, value.battery_type)
                if (value.battery_temp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.battery_temp)
                // Unknown fields go after the known ones, so bytes kept from decode are re-emitted
                // unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields are written from tag 5
            // down to 1, with unknown fields first. This yields the same byte order as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, value: BatteryInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.battery_temp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.battery_temp)
                if (value.battery_type != Battery_type.THICK) Battery_type.ADAPTER.encodeWithTag(writer, 4, value.battery_type)
                if (value.battery_scale != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.battery_scale)
                if (value.battery_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.battery_level)
                if (value.power_type != PowerType.BATTERY) PowerType.ADAPTER.encodeWithTag(writer, 1, value.power_type)
            }

            override fun decode(reader: ProtoReader): BatteryInfo {
                var power_type: PowerType = PowerType.BATTERY
                var battery_level: Int = 0
                var battery_scale: Int = 0
                var battery_type: Battery_type = Battery_type.THICK
                var battery_temp: Int = 0
                // forEachTag loops over every field on the wire and returns the unhandled ones as
                // a ByteString. A tag seen twice overwrites the earlier value, so the last one
                // wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            power_type = PowerType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // UINT32 decodes into a signed Int, so wire values above 2147483647 show
                        // up as negative numbers.
                        2 -> battery_level = ProtoAdapter.UINT32.decode(reader)
                        3 -> battery_scale = ProtoAdapter.UINT32.decode(reader)
                        4 -> try {
                            battery_type = Battery_type.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> battery_temp = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BatteryInfo(
                    power_type = power_type,
                    battery_level = battery_level,
                    battery_scale = battery_scale,
                    battery_type = battery_type,
                    battery_temp = battery_temp,
                    unknownFields = unknownFields
                )
            }

            // Only unknown fields are removed; all five known fields pass through unchanged.
            override fun redact(value: BatteryInfo): BatteryInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Runs the lambda on a fresh Builder and then builds, so fields not set in the body keep
         * their defaults.
         */
        inline fun build(body: Builder.() -> Unit): BatteryInfo = Builder().apply(body).build()
    }
}
