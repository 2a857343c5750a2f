/*
 * Holds one proto3 snapshot of four camera readings (battery level, estimated working time, pmic
 * temperature and cpu temperature) and converts it to and from protobuf bytes through the Wire
 * library. The message is immutable. New instances come from the constructor, from copy, or from
 * the mutable Builder. The companion ADAPTER does all sizing, encoding, decoding and redaction.
 * Every field defaults to zero and zero values are left off the wire, so a decoded message cannot
 * tell an absent field from an explicit zero. Bytes with tags the adapter does not handle are kept
 * in unknownFields and written back out on encode.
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

/**
 * The WireField annotations give each public JVM field its tag, wire type and JSON name.
 * OMIT_IDENTITY marks that a field holding its zero value is not encoded.
 */
class FCCameraSystemInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, jsonName = "batteryLevel", schemaIndex = 0)
    @JvmField
    val battery_level: Float = 0f,
    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "estimatedWorkingTime", schemaIndex = 1)
    @JvmField
    val estimated_working_time: Int = 0,
    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, jsonName = "pmicTemperature", schemaIndex = 2)
    @JvmField
    val pmic_temperature: Float = 0f,
    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, jsonName = "cpuTemperature", schemaIndex = 3)
    @JvmField
    val cpu_temperature: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FCCameraSystemInfo, FCCameraSystemInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every field, including the retained unknown bytes, into a fresh Builder, so calling
     * build() on an unmodified builder yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.battery_level = this.battery_level
        builder.estimated_working_time = this.estimated_working_time
        builder.pmic_temperature = this.pmic_temperature
        builder.cpu_temperature = this.cpu_temperature
        builder.addUnknownFields(this.unknownFields)
        return builder
    }

    /**
     * Returns a new message in which any argument left out keeps this message's value.
     * unknownFields also carries over unless it is replaced, as redact does.
     */
    fun copy(
        battery_level: Float = this.battery_level,
        estimated_working_time: Int = this.estimated_working_time,
        pmic_temperature: Float = this.pmic_temperature,
        cpu_temperature: Float = this.cpu_temperature,
        unknownFields: ByteString = this.unknownFields,
    ): FCCameraSystemInfo = FCCameraSystemInfo(battery_level, estimated_working_time, pmic_temperature, cpu_temperature, unknownFields)

    /**
     * Prints all four fields even when they are zero, and never shows unknownFields; a default
     * message prints as FCCameraSystemInfo{battery_level=0.0, estimated_working_time=0,
     * pmic_temperature=0.0, cpu_temperature=0.0}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """battery_level=$battery_level"""
        result += """estimated_working_time=$estimated_working_time"""
        result += """pmic_temperature=$pmic_temperature"""
        result += """cpu_temperature=$cpu_temperature"""
        return result.joinToString(prefix = "FCCameraSystemInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Unknown fields take part in equality, so two messages with the same four values still differ
     * if one was decoded with extra unrecognised bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FCCameraSystemInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (battery_level != other.battery_level) return false
        if (estimated_working_time != other.estimated_working_time) return false
        if (pmic_temperature != other.pmic_temperature) return false
        if (cpu_temperature != other.cpu_temperature) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
     * hash that works out to exactly 0 is recomputed on every call. Each step multiplies by 37 and
     * adds the next field's hash, covering the same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + battery_level.hashCode()
            result = result * 37 + estimated_working_time.hashCode()
            result = result * 37 + pmic_temperature.hashCode()
            result = result * 37 + cpu_temperature.hashCode()
            this.hashCode = result
        }
        return result
    }

    /**
     * Mutable counterpart for setting values one at a time; every field starts at the same zero
     * default as the constructor.
     */
    class Builder : Message.Builder<FCCameraSystemInfo, Builder>() {
        @JvmField
        var battery_level: Float = 0f

        @JvmField
        var estimated_working_time: Int = 0

        @JvmField
        var pmic_temperature: Float = 0f

        @JvmField
        var cpu_temperature: Float = 0f

        override fun build(): FCCameraSystemInfo = FCCameraSystemInfo(battery_level, estimated_working_time, pmic_temperature, cpu_temperature, buildUnknownFields())
    }

    companion object {
        /**
         * LENGTH_DELIMITED is how this message is framed when it is nested inside another message.
         * The type URL and proto file name identify it in the schema and when it is packed into an
         * Any.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraSystemInfo> = object : ProtoAdapter<FCCameraSystemInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FCCameraSystemInfo::class,
            "type.googleapis.com/insta360.messages.FCCameraSystemInfo",
            Syntax.PROTO_3,
            null,
            "camera_state_info.proto"
        ) {
            // Must agree byte for byte with both encode methods. A field adds its tag and value
            // size only when it would be written, and retained unknown bytes are counted in full.
            override fun encodedSize(value: FCCameraSystemInfo): Int {
                var size = value.unknownFields.size
                if (!value.battery_level.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.battery_level)
                if (value.estimated_working_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.estimated_working_time)
                if (!value.pmic_temperature.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.pmic_temperature)
                if (!value.cpu_temperature.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.cpu_temperature)
                return size
            }

            // The reverse writer takes fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraSystemInfo) {
                // Unknown bytes go in first so that, once the reversed output is read forwards,
                // they sit after fields 1 to 4, just as in the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.cpu_temperature.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.cpu_temperature)
                if (!value.pmic_temperature.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.pmic_temperature)
                if (value.estimated_working_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.estimated_working_time)
                if (!value.battery_level.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.battery_level)
            }

            override fun encode(writer: ProtoWriter, value: FCCameraSystemInfo) {
                // Known fields go out in ascending tag order, followed by the unknown bytes
                // exactly as they were received.
                if (!value.battery_level.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.battery_level)
                if (value.estimated_working_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.estimated_working_time)
                if (!value.pmic_temperature.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.pmic_temperature)
                if (!value.cpu_temperature.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.cpu_temperature)
                writer.writeBytes(value.unknownFields)
            }

            // The locals start at the field defaults, so any tag missing from the input leaves its
            // field at zero. When a tag is repeated, the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): FCCameraSystemInfo {
                var batteryLevel = 0f
                var estimatedWorkingTime = 0
                var pmicTemperature = 0f
                var cpuTemperature = 0f
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message's bytes. Any other unhandled
                    // tag is stored by readUnknownField and comes back from
                    // endMessageAndGetUnknownFields, which needs the token from beginMessage.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> batteryLevel = ProtoAdapter.FLOAT.decode(reader)
                        // A uint32 above Int.MAX_VALUE decodes to a negative Int; for example,
                        // 4294967295 becomes -1.
                        2 -> estimatedWorkingTime = ProtoAdapter.UINT32.decode(reader)
                        3 -> pmicTemperature = ProtoAdapter.FLOAT.decode(reader)
                        4 -> cpuTemperature = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FCCameraSystemInfo(
                    battery_level = batteryLevel,
                    estimated_working_time = estimatedWorkingTime,
                    pmic_temperature = pmicTemperature,
                    cpu_temperature = cpuTemperature,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown bytes are dropped; none of the four fields is marked for redaction,
            // so their values are kept.
            override fun redact(value: FCCameraSystemInfo): FCCameraSystemInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
