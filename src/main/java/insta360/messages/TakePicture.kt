/*
 * Defines the TakePicture protocol-buffer message as an immutable Wire proto3 message with eight
 * fields, together with its Mode enum, a Builder and the ProtoAdapter that sizes, encodes, decodes
 * and redacts it. A value is made through the constructor, copy, the Builder, the companion build
 * DSL or decode, and each of these paths ends in the constructor. Any scalar or enum field left at
 * its default is not written to the wire, so the size method and both encode methods must test the
 * same conditions. Decoding starts every field at its default and overwrites it per tag.
 * Unrecognised tags and unknown enum numbers are kept as unknown bytes, so they survive
 * re-encoding.
 */
package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.checkElementsNotNull
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

/**
 * Every field except aeb_ev_bias carries its WireField annotation on its constructor parameter;
 * aeb_ev_bias is a plain parameter turned into the annotated body property below. unknownFields
 * holds the bytes of tags this class does not model and goes to Message along with the shared
 * ADAPTER.
 */
class TakePicture(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.TakePicture${'$'}Mode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val mode: Mode = Mode.NORMAL,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.ExtraMetadata#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "extraMetadata",
        schemaIndex = 1
    )
    @JvmField
    val extra_metadata: ExtraMetadata? = null,
    aeb_ev_bias: List<Int> = emptyList(),
    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.RawCaptureType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "rawCaptureType",
        schemaIndex = 3
    )
    @JvmField
    val raw_capture_type: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val isInstaPanoEnabled: Boolean = false,
    @field:WireField(
        tag = 6,
        adapter = "insta360.messages.SensorDevice#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val focusSensor: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6
    )
    @JvmField
    val selfTimer: Int = 0,
    @field:WireField(
        tag = 8,
        adapter = "insta360.messages.TriggerSource#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "triggerSource",
        schemaIndex = 7
    )
    @JvmField
    val trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<TakePicture, TakePicture.Builder>(ADAPTER, unknownFields) {

    // Tag 3 is a packed repeated sint32, so negative numbers use zigzag encoding. For example,
    // [-1, 1] becomes the varints 1 and 2, written as one length-delimited record of key byte,
    // length byte 2 and the two value bytes, four bytes in all.
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#SINT32",
        label = WireField.Label.PACKED,
        jsonName = "aebEvBias",
        schemaIndex = 2
    )
    @JvmField
    val aeb_ev_bias: List<Int> = immutableCopyOf("aeb_ev_bias", aeb_ev_bias)

    // Copies every field and the unknown bytes into a fresh Builder, so calling build() on an
    // unchanged builder gives a message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.mode = mode
        builder.extra_metadata = extra_metadata
        builder.aeb_ev_bias = aeb_ev_bias
        builder.raw_capture_type = raw_capture_type
        builder.isInstaPanoEnabled = isInstaPanoEnabled
        builder.focusSensor = focusSensor
        builder.selfTimer = selfTimer
        builder.trigger_source = trigger_source
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Compares the unknown bytes first and then each field, so two messages that differ only in
    // unrecognised tags are not equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TakePicture) return false
        if (unknownFields != other.unknownFields) return false
        if (mode != other.mode) return false
        if (extra_metadata != other.extra_metadata) return false
        if (aeb_ev_bias != other.aeb_ev_bias) return false
        if (raw_capture_type != other.raw_capture_type) return false
        if (isInstaPanoEnabled != other.isInstaPanoEnabled) return false
        if (focusSensor != other.focusSensor) return false
        if (selfTimer != other.selfTimer) return false
        if (trigger_source != other.trigger_source) return false
        return true
    }

    // Caches the result in the hashCode field inherited from Message, where 0 means not yet
    // computed; a message whose combined hash happens to be 0 is recomputed on every call. Each
    // field folds in as result * 37 + its own hash, with 0 standing in for null metadata.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + mode.hashCode()
            result = result * 37 + (extra_metadata?.hashCode() ?: 0)
            result = result * 37 + aeb_ev_bias.hashCode()
            result = result * 37 + raw_capture_type.hashCode()
            result = result * 37 + isInstaPanoEnabled.hashCode()
            result = result * 37 + focusSensor.hashCode()
            result = result * 37 + selfTimer.hashCode()
            result = result * 37 + trigger_source.hashCode()
            hashCode = result
        }
        return result
    }

    // Omits extra_metadata when it is null and aeb_ev_bias when it is empty, but prints every
    // other field even at its default, so a default message begins "TakePicture{mode=NORMAL, ".
    override fun toString(): String =
        buildList {
            add("mode=$mode")
            if (extra_metadata != null) add("extra_metadata=$extra_metadata")
            if (aeb_ev_bias.isNotEmpty()) add("aeb_ev_bias=$aeb_ev_bias")
            add("raw_capture_type=$raw_capture_type")
            add("isInstaPanoEnabled=$isInstaPanoEnabled")
            add("focusSensor=$focusSensor")
            add("selfTimer=$selfTimer")
            add("trigger_source=$trigger_source")
        }.joinToString(prefix = "TakePicture{", separator = ", ", postfix = "}")

    // Any argument left out keeps this message's value. The result goes through the constructor,
    // so aeb_ev_bias passes through immutableCopyOf again.
    fun copy(
        mode: Mode = this.mode,
        extra_metadata: ExtraMetadata? = this.extra_metadata,
        aeb_ev_bias: List<Int> = this.aeb_ev_bias,
        raw_capture_type: RawCaptureType = this.raw_capture_type,
        isInstaPanoEnabled: Boolean = this.isInstaPanoEnabled,
        focusSensor: SensorDevice = this.focusSensor,
        selfTimer: Int = this.selfTimer,
        trigger_source: TriggerSource = this.trigger_source,
        unknownFields: ByteString = this.unknownFields
    ): TakePicture = TakePicture(
        mode,
        extra_metadata,
        aeb_ev_bias,
        raw_capture_type,
        isInstaPanoEnabled,
        focusSensor,
        selfTimer,
        trigger_source,
        unknownFields
    )

    // Wire numbers for the capture modes. The number 2 has no constant, so a received 2 makes
    // fromValue return null.
    enum class Mode(override val value: Int) : WireEnum {
        NORMAL(0),
        AEB(1),
        BURST(3),
        AEB_NIGHT(4),
        GIMBAL_PANO(5)
        ;

        companion object {
            /**
             * Adapter used for tag 1, with NORMAL as its identity value, which is the value proto3
             * leaves unwritten.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<Mode> = ModeAdapter(
                Mode::class,
                Syntax.PROTO_3,
                NORMAL
            )

            /**
             * Returns null for any number that is not listed, such as 2 or a negative value.
             * EnumAdapter turns that null into EnumConstantNotFoundException, which decode
             * catches.
             */
            @JvmStatic
            fun fromValue(value: Int): Mode? =
                when (value) {
                    0 -> NORMAL
                    1 -> AEB
                    3 -> BURST
                    4 -> AEB_NIGHT
                    5 -> GIMBAL_PANO
                    else -> null
                }
        }
    }

    // Mutable counterpart of the message whose public fields start at the same defaults as the
    // constructor. The setters return the builder for chaining, and Java code may also assign the
    // fields directly.
    class Builder : Message.Builder<TakePicture, Builder>() {
        @JvmField
        var mode: Mode = Mode.NORMAL

        @JvmField
        var extra_metadata: ExtraMetadata? = null

        @JvmField
        var aeb_ev_bias: List<Int> = emptyList()

        @JvmField
        var raw_capture_type: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF

        @JvmField
        var isInstaPanoEnabled: Boolean = false

        @JvmField
        var focusSensor: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

        @JvmField
        var selfTimer: Int = 0

        @JvmField
        var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN

        fun mode(mode: Mode): Builder {
            this.mode = mode
            return this
        }

        fun extra_metadata(extra_metadata: ExtraMetadata?): Builder {
            this.extra_metadata = extra_metadata
            return this
        }

        /**
         * Rejects a list that holds null elements, which Java callers could pass. Assigning the
         * field directly skips this check.
         */
        fun aeb_ev_bias(aeb_ev_bias: List<Int>): Builder {
            checkElementsNotNull(aeb_ev_bias)
            this.aeb_ev_bias = aeb_ev_bias
            return this
        }

        fun raw_capture_type(raw_capture_type: RawCaptureType): Builder {
            this.raw_capture_type = raw_capture_type
            return this
        }

        fun isInstaPanoEnabled(isInstaPanoEnabled: Boolean): Builder {
            this.isInstaPanoEnabled = isInstaPanoEnabled
            return this
        }

        fun focusSensor(focusSensor: SensorDevice): Builder {
            this.focusSensor = focusSensor
            return this
        }

        fun selfTimer(selfTimer: Int): Builder {
            this.selfTimer = selfTimer
            return this
        }

        fun trigger_source(trigger_source: TriggerSource): Builder {
            this.trigger_source = trigger_source
            return this
        }

        /**
         * Passes on the unknown bytes collected by addUnknownFields, for example those that
         * newBuilder copied in.
         */
        override fun build(): TakePicture = TakePicture(
            mode = mode,
            extra_metadata = extra_metadata,
            aeb_ev_bias = aeb_ev_bias,
            raw_capture_type = raw_capture_type,
            isInstaPanoEnabled = isInstaPanoEnabled,
            focusSensor = focusSensor,
            selfTimer = selfTimer,
            trigger_source = trigger_source,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * Shared adapter that the constructor hands to Message. It treats the message as
         * length-delimited and is given the type URL, proto3 syntax, no identity value and the
         * source proto path.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<TakePicture> = object : ProtoAdapter<TakePicture>(
            FieldEncoding.LENGTH_DELIMITED,
            TakePicture::class,
            "type.googleapis.com/insta360.messages.TakePicture",
            Syntax.PROTO_3,
            null,
            "commands/take_picture.proto"
        ) {
            // Must add exactly the bytes that encode writes, under the same default checks.
            // Example: with mode BURST and selfTimer 10 and nothing else set, each field takes one
            // key byte and one value byte, giving 2 + 2 = 4 bytes.
            override fun encodedSize(value: TakePicture): Int {
                var size = value.unknownFields.size
                if (value.mode != Mode.NORMAL) {
                    size += Mode.ADAPTER.encodedSizeWithTag(1, value.mode)
                }
                if (value.extra_metadata != null) {
                    size += ExtraMetadata.ADAPTER.encodedSizeWithTag(2, value.extra_metadata)
                }
                // There is no default check here because an empty list makes the packed adapter
                // contribute 0 bytes and write nothing.
                size += ProtoAdapter.SINT32.asPacked().encodedSizeWithTag(3, value.aeb_ev_bias)
                if (value.raw_capture_type != RawCaptureType.RAW_CAPTURE_TYPE_OFF) {
                    size += RawCaptureType.ADAPTER.encodedSizeWithTag(
                        4,
                        value.raw_capture_type
                    )
                }
                if (value.isInstaPanoEnabled) {
                    size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.isInstaPanoEnabled)
                }
                if (value.focusSensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    size += SensorDevice.ADAPTER.encodedSizeWithTag(6, value.focusSensor)
                }
                if (value.selfTimer != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.selfTimer)
                }
                if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) {
                    size += TriggerSource.ADAPTER.encodedSizeWithTag(8, value.trigger_source)
                }
                return size
            }

            // Writes the fields in ascending tag order and appends the unknown bytes last.
            override fun encode(writer: ProtoWriter, value: TakePicture) {
                if (value.mode != Mode.NORMAL) {
                    Mode.ADAPTER.encodeWithTag(writer, 1, value.mode)
                }
                if (value.extra_metadata != null) {
                    ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
                }
                ProtoAdapter.SINT32.asPacked().encodeWithTag(writer, 3, value.aeb_ev_bias)
                if (value.raw_capture_type != RawCaptureType.RAW_CAPTURE_TYPE_OFF) {
                    RawCaptureType.ADAPTER.encodeWithTag(writer, 4, value.raw_capture_type)
                }
                if (value.isInstaPanoEnabled) {
                    ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.isInstaPanoEnabled)
                }
                if (value.focusSensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    SensorDevice.ADAPTER.encodeWithTag(writer, 6, value.focusSensor)
                }
                if (value.selfTimer != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.selfTimer)
                }
                if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) {
                    TriggerSource.ADAPTER.encodeWithTag(writer, 8, value.trigger_source)
                }
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run in the reverse
            // order of the forward encode to give the same byte layout. The unknown bytes are
            // written first here and end up last.
            override fun encode(writer: ReverseProtoWriter, value: TakePicture) {
                writer.writeBytes(value.unknownFields)
                if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) {
                    TriggerSource.ADAPTER.encodeWithTag(writer, 8, value.trigger_source)
                }
                if (value.selfTimer != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.selfTimer)
                }
                if (value.focusSensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    SensorDevice.ADAPTER.encodeWithTag(writer, 6, value.focusSensor)
                }
                if (value.isInstaPanoEnabled) {
                    ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.isInstaPanoEnabled)
                }
                if (value.raw_capture_type != RawCaptureType.RAW_CAPTURE_TYPE_OFF) {
                    RawCaptureType.ADAPTER.encodeWithTag(writer, 4, value.raw_capture_type)
                }
                ProtoAdapter.SINT32.asPacked().encodeWithTag(writer, 3, value.aeb_ev_bias)
                if (value.extra_metadata != null) {
                    ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
                }
                if (value.mode != Mode.NORMAL) {
                    Mode.ADAPTER.encodeWithTag(writer, 1, value.mode)
                }
            }

            // Each local starts at its proto3 default, so a tag absent from the input leaves its
            // default in place. A repeated scalar tag keeps the last value read, while tag 3
            // appends to its list.
            override fun decode(reader: ProtoReader): TakePicture {
                var mode = Mode.NORMAL
                var extra_metadata: ExtraMetadata? = null
                val aeb_ev_bias = mutableListOf<Int>()
                var raw_capture_type = RawCaptureType.RAW_CAPTURE_TYPE_OFF
                var isInstaPanoEnabled = false
                var focusSensor = SensorDevice.SENSOR_DEVICE_UNKNOWN
                var selfTimer = 0
                var trigger_source = TriggerSource.TRIGGER_SOURCE_UNKNOWN
                // The token from beginMessage must be handed back to
                // endMessageAndGetUnknownFields, which returns the bytes gathered by
                // addUnknownField and readUnknownField.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message, which ends the loop.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // An enum number outside Mode, for example 2, throws
                        // EnumConstantNotFoundException. The number is kept as a varint unknown
                        // field and mode stays NORMAL, so re-encoding still carries the 2.
                        1 -> try {
                            mode = Mode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
                        // Runs once per element. ProtoReader walks both the packed and the
                        // unpacked encoding of tag 3 and returns the tag again for each value, so
                        // the list grows one sint32 at a time.
                        3 -> aeb_ev_bias.add(ProtoAdapter.SINT32.decode(reader))
                        // Uses the same unknown-number fallback as tag 1, as do SensorDevice at
                        // tag 6 and TriggerSource at tag 8.
                        4 -> try {
                            raw_capture_type = RawCaptureType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> isInstaPanoEnabled = ProtoAdapter.BOOL.decode(reader)
                        6 -> try {
                            focusSensor = SensorDevice.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // UINT32 decodes into a Kotlin Int, so wire values above 2147483647 show
                        // up as negative numbers; for example, 4294967295 reads as -1.
                        7 -> selfTimer = ProtoAdapter.UINT32.decode(reader)
                        8 -> try {
                            trigger_source = TriggerSource.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The mutable list is handed to the constructor, which stores it through
                // immutableCopyOf.
                return TakePicture(
                    mode = mode,
                    extra_metadata = extra_metadata,
                    aeb_ev_bias = aeb_ev_bias,
                    raw_capture_type = raw_capture_type,
                    isInstaPanoEnabled = isInstaPanoEnabled,
                    focusSensor = focusSensor,
                    selfTimer = selfTimer,
                    trigger_source = trigger_source,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clears the unknown bytes and redacts the nested metadata through its own adapter.
            // All other fields are copied unchanged, since none of them is marked as redacted.
            override fun redact(value: TakePicture): TakePicture =
                value.copy(
                    extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
        }

        /**
         * Kotlin DSL that configures a fresh Builder inside the lambda and builds it, for example
         * TakePicture.build { selfTimer = 3 }.
         */
        inline fun build(body: Builder.() -> Unit): TakePicture =
            Builder().apply(body).build()
    }
}
