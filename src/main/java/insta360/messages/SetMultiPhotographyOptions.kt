/*
 * Request message that carries a list of multi-shot option types, an optional options payload, a
 * sensor device and a function mode, and converts it to and from protobuf bytes. Instances cannot
 * be changed. Edits go through copy, or through newBuilder and then Builder.build, and both end in
 * the same constructor. The companion ADAPTER does all the wire work. Encoding skips fields that
 * hold their proto3 defaults. Decoding rebuilds an instance and keeps unrecognised tags and enum
 * numbers as unknownFields, so they are written back out unchanged.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString
import com.squareup.wire.`internal`.immutableCopyOf

/**
 * 设置多重拍摄参数请求指令
 */
class SetMultiPhotographyOptions(
    option_types: List<MultiPhotographyOptionsType> = emptyList(),
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.MultiPhotographyOptions#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "value",
        schemaIndex = 1,
    )
    @JvmField
    val value_: MultiPhotographyOptions? = null,
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.SensorDevice#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    val device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.FunctionMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "functionMode",
        schemaIndex = 3,
    )
    @JvmField
    val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetMultiPhotographyOptions, SetMultiPhotographyOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * Tag 1. The constructor argument passes through immutableCopyOf, so the message keeps a list
     * that cannot be modified through it.
     */
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.MultiPhotographyOptionsType#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "optionTypes",
        schemaIndex = 0,
    )
    @JvmField
    val option_types: List<MultiPhotographyOptionsType> = immutableCopyOf("option_types", option_types)

    /**
     * The list reference is handed to the Builder directly, since it is already unmodifiable.
     * Unknown fields are carried over so that newBuilder().build() keeps them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.optionTypes = option_types
        builder.value = value_
        builder.device = device
        builder.functionMode = function_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields are compared too, so two messages with the same known fields but different
     * unrecognised bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetMultiPhotographyOptions) return false
        if (unknownFields != other.unknownFields) return false
        if (option_types != other.option_types) return false
        if (value_ != other.value_) return false
        if (device != other.device) return false
        if (function_mode != other.function_mode) return false
        return true
    }

    override fun hashCode(): Int {
        // 缓存计算结果，0 表示尚未计算
        var result = super.hashCode
        // The hash is stored in the base class after the first call, and 0 means "not yet
        // computed". A message whose hash really works out to 0 is therefore recomputed on every
        // call. Each step is result * 37 plus the next field's hash; for example, partial hashes 5
        // and 2 give 5 * 37 + 2 = 187.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + option_types.hashCode()
            result = result * 37 + (value_?.hashCode() ?: 0)
            result = result * 37 + device.hashCode()
            result = result * 37 + function_mode.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * option_types is shown only when non-empty and value_ only when set, but device and
     * function_mode are always printed, even at their defaults.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (option_types.isNotEmpty()) result += "option_types=$option_types"
        if (value_ != null) result += "value_=$value_"
        result += "device=$device"
        result += "function_mode=$function_mode"
        return result.joinToString(", ", prefix = "SetMultiPhotographyOptions{", postfix = "}")
    }

    /**
     * Each parameter defaults to the current value, so callers name only what changes. The list
     * goes through immutableCopyOf again in the constructor.
     */
    fun copy(
        option_types: List<MultiPhotographyOptionsType> = this.option_types,
        value_: MultiPhotographyOptions? = this.value_,
        device: SensorDevice = this.device,
        function_mode: FunctionMode = this.function_mode,
        unknownFields: ByteString = this.unknownFields,
    ) = SetMultiPhotographyOptions(option_types, value_, device, function_mode, unknownFields)

    /**
     * Its defaults match the constructor's, so an untouched Builder builds the same message as the
     * no-argument constructor.
     */
    class Builder : Message.Builder<SetMultiPhotographyOptions, Builder>() {
        @JvmField
        var optionTypes: List<MultiPhotographyOptionsType> = emptyList()

        @JvmField
        var value: MultiPhotographyOptions? = null

        @JvmField
        var device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

        @JvmField
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

        override fun build() = SetMultiPhotographyOptions(optionTypes, value, device, functionMode, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        /**
         * Registered under its type URL and .proto path. Under proto3 rules, fields equal to their
         * defaults are neither counted nor written.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<SetMultiPhotographyOptions> = object : ProtoAdapter<SetMultiPhotographyOptions>(
            FieldEncoding.LENGTH_DELIMITED,
            SetMultiPhotographyOptions::class,
            "type.googleapis.com/insta360.messages.SetMultiPhotographyOptions",
            PROTO_3,
            null,
            "commands/set_multi_photography_options.proto",
        ) {
            // Must agree with encode byte for byte, because a writer uses it to size the length
            // prefix when this message is nested. With no unknown fields, an empty list, no value_
            // and both enums at their defaults, the size is 0.
            override fun encodedSize(value: SetMultiPhotographyOptions): Int {
                var size = value.unknownFields.size + MultiPhotographyOptionsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
                if (value.value_ != null) size += MultiPhotographyOptions.ADAPTER.encodedSizeWithTag(2, value.value_)
                // An enum field costs one key byte, (3 << 3) | 0 = 24 for tag 3, plus the varint
                // of its number. A number below 128 therefore adds 2 bytes.
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) size += SensorDevice.ADAPTER.encodedSizeWithTag(3, value.device)
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size += FunctionMode.ADAPTER.encodedSizeWithTag(4, value.function_mode)
                return size
            }

            // Fields are written in tag order 1 to 4, each list element under its own tag-1 key,
            // with unknown fields appended last.
            override fun encode(writer: ProtoWriter, value: SetMultiPhotographyOptions) {
                MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
                if (value.value_ != null) MultiPhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 3, value.device)
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 4, value.function_mode)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so these steps run in the opposite
            // order to the forward encode and produce the same bytes.
            override fun encode(writer: ReverseProtoWriter, value: SetMultiPhotographyOptions) {
                writer.writeBytes(value.unknownFields)
                if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 4, value.function_mode)
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 3, value.device)
                if (value.value_ != null) MultiPhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
                MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
            }

            // The locals start at proto3 defaults, so absent tags leave them unchanged. forEachTag
            // reads until the message ends and returns the bytes it collected as unknown fields.
            override fun decode(reader: ProtoReader): SetMultiPhotographyOptions {
                val optionTypes = mutableListOf<MultiPhotographyOptionsType>()
                var value: MultiPhotographyOptions? = null
                var device = SensorDevice.SENSOR_DEVICE_UNKNOWN
                var functionMode = FunctionMode.FUNCTION_MODE_NORMAL
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag-1 occurrence appends to the list. An enum number with no
                        // matching constant is kept as an unknown varint under tag 1 rather than
                        // failing the decode.
                        1 -> try { MultiPhotographyOptionsType.ADAPTER.tryDecode(reader, optionTypes) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        // A repeated tag 2 overwrites the earlier value instead of merging, so the
                        // last payload read wins. The same holds for tags 3 and 4.
                        2 -> value = MultiPhotographyOptions.ADAPTER.decode(reader)
                        3 -> try { device = SensorDevice.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        4 -> try { functionMode = FunctionMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetMultiPhotographyOptions(optionTypes, value, device, functionMode, unknownFields)
            }

            // Unknown fields are cleared and the nested value_ is redacted by its own adapter. The
            // list and the enums stay as they are.
            override fun redact(value: SetMultiPhotographyOptions): SetMultiPhotographyOptions {
                return value.copy(
                    value_ = value.value_?.let { MultiPhotographyOptions.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY,
                )
            }
        }
    }
}
