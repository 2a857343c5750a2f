/*
 * Defines an immutable proto3 message that describes a phone: its platform type, manufacturer,
 * model and OS version, converted to and from protobuf bytes through the companion ADAPTER. Fields
 * left at their identity value (UNKNOWN or an empty string) are skipped when encoding and come
 * back as those defaults when decoding. Tags this class does not know are kept as raw
 * unknownFields, so they survive a decode-and-encode round trip. The nested Builder builds
 * instances step by step, and newBuilder and copy rebuild them from an existing message.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Each constructor default equals the proto3 identity value, so PhoneInfo() encodes to zero bytes.
 */
class PhoneInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.PhoneInfo${'$'}PhoneType#ADAPTER",
        jsonName = "deviceType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    val device_type: PhoneType = PhoneType.UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    val manufacturer: String = "",
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    val model: String = "",
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "osVersion",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    val os_version: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PhoneInfo, PhoneInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries the unknown fields over as well, so calling build() on the result with no changes
     * gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.device_type = device_type
        builder.manufacturer = manufacturer
        builder.model = model
        builder.os_version = os_version
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PhoneInfo) return false
        // Preserved unknown bytes count for equality, so two messages with the same four known
        // values but different unknown tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (device_type != other.device_type) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (os_version != other.os_version) return false
        return true
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, and 0 means not yet computed; a hash
        // that really comes out as 0 is computed again on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + device_type.hashCode()
            result = result * 37 + manufacturer.hashCode()
            result = result * 37 + model.hashCode()
            result = result * 37 + os_version.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """device_type=$device_type"""
        // Strings go through Wire's sanitize before being joined, the enum prints its constant
        // name, and unknown fields are left out, giving for example
        // PhoneInfo{device_type=IOS_DEVICE, manufacturer=..., model=..., os_version=...}.
        result += """manufacturer=${sanitize(manufacturer)}"""
        result += """model=${sanitize(model)}"""
        result += """os_version=${sanitize(os_version)}"""
        return result.joinToString(prefix = "PhoneInfo{", separator = ", ", postfix = "}")
    }

    /**
     * The unknown fields are kept unless the caller passes a new ByteString.
     */
    fun copy(
        device_type: PhoneType = this.device_type,
        manufacturer: String = this.manufacturer,
        model: String = this.model,
        os_version: String = this.os_version,
        unknownFields: ByteString = this.unknownFields
    ): PhoneInfo = PhoneInfo(device_type, manufacturer, model, os_version, unknownFields)

    class Builder : Message.Builder<PhoneInfo, Builder>() {
        @JvmField
        var device_type: PhoneType = PhoneType.UNKNOWN

        @JvmField
        var manufacturer: String = ""

        @JvmField
        var model: String = ""

        @JvmField
        var os_version: String = ""

        fun device_type(device_type: PhoneType): Builder {
            this.device_type = device_type
            return this
        }

        fun manufacturer(manufacturer: String): Builder {
            this.manufacturer = manufacturer
            return this
        }

        fun model(model: String): Builder {
            this.model = model
            return this
        }

        fun os_version(os_version: String): Builder {
            this.os_version = os_version
            return this
        }

        // buildUnknownFields() returns whatever was added through addUnknownFields, for example by
        // newBuilder.
        override fun build(): PhoneInfo {
            return PhoneInfo(device_type, manufacturer, model, os_version, buildUnknownFields())
        }
    }

    /**
     * Each constant's value is its protobuf wire number; UNKNOWN (0) is the proto3 default and is
     * never written.
     */
    enum class PhoneType(
        override val value: Int
    ) : WireEnum {
        UNKNOWN(0),

        IOS_DEVICE(1),

        ANDROID_DEVICE(2);

        companion object {
            /**
             * UNKNOWN is passed as the identity value; when fromValue returns null, EnumAdapter
             * throws EnumConstantNotFoundException, and decode catches it below.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<PhoneType> = object : EnumAdapter<PhoneType>(
                PhoneType::class,
                Syntax.PROTO_3,
                UNKNOWN
            ) {
                override fun fromValue(`value`: Int): PhoneType? = PhoneType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(`value`: Int): PhoneType? = when (value) {
                0 -> UNKNOWN
                1 -> IOS_DEVICE
                2 -> ANDROID_DEVICE
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PhoneInfo> = object : ProtoAdapter<PhoneInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            PhoneInfo::class,
            "type.googleapis.com/insta360.messages.PhoneInfo",
            Syntax.PROTO_3,
            null,
            "phone_info.proto"
        ) {
            // This must match encode exactly and counts only non-identity fields. For example,
            // manufacturer "ab" alone takes 1 tag byte, 1 length byte and 2 data bytes, so 4; a
            // message with all defaults and no unknown fields takes 0.
            override fun encodedSize(`value`: PhoneInfo): Int = value.unknownFields.size + (if (value.device_type != PhoneType.UNKNOWN) PhoneType.ADAPTER.encodedSizeWithTag(1, value.device_type)
        else 0) + (if (value.manufacturer != "") ProtoAdapter.STRING.encodedSizeWithTag(2, value.manufacturer)
        else 0) + (if (value.model != "") ProtoAdapter.STRING.encodedSizeWithTag(3, value.model)
        else 0) + (if (value.os_version != "") ProtoAdapter.STRING.encodedSizeWithTag(4, value.os_version)
        else 0)

            override fun encode(writer: ProtoWriter, `value`: PhoneInfo) {
                // Writes the fields in ascending tag order, then appends the unknown fields after
                // them.
                if (value.device_type != PhoneType.UNKNOWN) PhoneType.ADAPTER.encodeWithTag(writer, 1, value.device_type)
                if (value.manufacturer != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.manufacturer)
                if (value.model != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.model)
                if (value.os_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.os_version)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end backwards, so the calls run in the
            // opposite order to produce the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: PhoneInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.os_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.os_version)
                if (value.model != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.model)
                if (value.manufacturer != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.manufacturer)
                if (value.device_type != PhoneType.UNKNOWN) PhoneType.ADAPTER.encodeWithTag(writer, 1, value.device_type)
            }

            override fun decode(reader: ProtoReader): PhoneInfo {
                // Starting from the defaults means a field missing from the input keeps its
                // identity value; if a tag appears more than once, the last value read wins.
                var device_type: PhoneType = PhoneType.UNKNOWN
                var manufacturer = ""
                var model = ""
                var os_version = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            device_type = PhoneType.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            // An enum number with no matching constant is stored as a varint
                            // unknown field instead of failing, so re-encoding writes it back out,
                            // while device_type keeps its earlier value.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> manufacturer = ProtoAdapter.STRING.decode(reader)
                        3 -> model = ProtoAdapter.STRING.decode(reader)
                        4 -> os_version = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PhoneInfo(
                    device_type = device_type,
                    manufacturer = manufacturer,
                    model = model,
                    os_version = os_version,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown fields are dropped; none of the four known fields is marked for
            // redaction, so their values are kept.
            override fun redact(`value`: PhoneInfo): PhoneInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Builder-lambda shortcut, for example PhoneInfo.build { model = "x" }, which applies the
         * block to a new Builder and then builds it.
         */
        fun build(body: Builder.() -> Unit): PhoneInfo = Builder().apply(body).build()
    }
}
