/*
 * Defines a proto3 message that carries two three-state mode values and is serialized with the
 * Wire runtime. Instances are immutable. Builder gathers field values and build() produces a
 * message, while newBuilder() and copy() start from an existing one. The companion ADAPTER
 * converts messages to and from wire bytes. It writes nothing for a field equal to UNKNOW, and it
 * keeps tags it does not recognize in unknownFields so they survive a decode/encode round trip.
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
 * Both modes default to UNKNOW. unknownFields holds the raw bytes of any tags the decoder could
 * not map to a field.
 */
class NotificationAppNotRecongnizedStatus(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.NotificationAppNotRecongnizedStatus\$ModeOption#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "underwaterModeStatus",
        schemaIndex = 0,
    )
    @JvmField
    val underwater_mode_status: ModeOption = ModeOption.UNKNOW,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.NotificationAppNotRecongnizedStatus\$ModeOption#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "extremeLowPowerModeStatus",
        schemaIndex = 1,
    )
    @JvmField
    val extreme_low_power_mode_status: ModeOption = ModeOption.UNKNOW,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationAppNotRecongnizedStatus, NotificationAppNotRecongnizedStatus.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the unknown bytes as well as both modes, so calling build() on the result without
     * changes yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.underwater_mode_status = underwater_mode_status
        builder.extreme_low_power_mode_status = extreme_low_power_mode_status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Retained unknown bytes take part in equality, so two messages with the same modes but
     * different leftover tags compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationAppNotRecongnizedStatus) return false
        if (unknownFields != other.unknownFields) return false
        if (underwater_mode_status != other.underwater_mode_status) return false
        if (extreme_low_power_mode_status != other.extreme_low_power_mode_status) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, with 0 meaning "not yet computed"; a
     * message whose hash really is 0 is recomputed on every call. The result is u*37*37 + a*37 +
     * b, where u, a and b are the hashes of unknownFields and the two modes.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + underwater_mode_status.hashCode()
            result = result * 37 + extreme_low_power_mode_status.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Only the two modes are printed; unknownFields never appears in the output.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """underwater_mode_status=$underwater_mode_status"""
        result += """extreme_low_power_mode_status=$extreme_low_power_mode_status"""
        return result.joinToString(prefix = "NotificationAppNotRecongnizedStatus{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this message's value, including its unknown bytes.
     */
    fun copy(
        underwater_mode_status: ModeOption = this.underwater_mode_status,
        extreme_low_power_mode_status: ModeOption = this.extreme_low_power_mode_status,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationAppNotRecongnizedStatus = NotificationAppNotRecongnizedStatus(underwater_mode_status, extreme_low_power_mode_status, unknownFields)

    /**
     * Holds mutable state and is turned into an immutable message by build(); a fresh Builder
     * gives both modes as UNKNOW.
     */
    class Builder : Message.Builder<NotificationAppNotRecongnizedStatus, Builder>() {
        @JvmField
        var underwater_mode_status: ModeOption = ModeOption.UNKNOW

        @JvmField
        var extreme_low_power_mode_status: ModeOption = ModeOption.UNKNOW

        // apply returns this builder so setter calls can be chained.
        fun underwater_mode_status(underwater_mode_status: ModeOption) = apply {
            this.underwater_mode_status = underwater_mode_status
        }

        fun extreme_low_power_mode_status(extreme_low_power_mode_status: ModeOption) = apply {
            this.extreme_low_power_mode_status = extreme_low_power_mode_status
        }

        // buildUnknownFields() supplies whatever bytes were added through addUnknownFields, such
        // as those copied in by newBuilder().
        override fun build(): NotificationAppNotRecongnizedStatus = NotificationAppNotRecongnizedStatus(
            underwater_mode_status = underwater_mode_status,
            extreme_low_power_mode_status = extreme_low_power_mode_status,
            unknownFields = buildUnknownFields()
        )
    }

    /**
     * value is the integer written on the wire for each constant.
     */
    enum class ModeOption(override val value: Int) : WireEnum {
        UNKNOW(0),
        INTO(1),
        OUT(2),
        ;

        companion object {
            /**
             * UNKNOW is passed as the proto3 identity value, the one a missing field decodes to.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<ModeOption> = object : EnumAdapter<ModeOption>(
                ModeOption::class,
                Syntax.PROTO_3,
                UNKNOW
            ) {
                override fun fromValue(value: Int): ModeOption? = ModeOption.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): ModeOption? = when (value) {
                0 -> UNKNOW
                1 -> INTO
                2 -> OUT
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationAppNotRecongnizedStatus> = object : ProtoAdapter<NotificationAppNotRecongnizedStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationAppNotRecongnizedStatus::class, 
            "type.googleapis.com/insta360.messages.NotificationAppNotRecongnizedStatus", 
            Syntax.PROTO_3, 
            null, 
            "notifications/app_not_recognized_status.proto"
        ) {
            // Must skip exactly the fields that encode skips. Example: underwater INTO and the
            // other mode UNKNOW gives one key byte plus one value byte, so 2 plus the unknown
            // bytes.
            override fun encodedSize(value: NotificationAppNotRecongnizedStatus): Int {
                var size = value.unknownFields.size
                if (value.underwater_mode_status != ModeOption.UNKNOW) size += ModeOption.ADAPTER.encodedSizeWithTag(1, value.underwater_mode_status)
                if (value.extreme_low_power_mode_status != ModeOption.UNKNOW) size += ModeOption.ADAPTER.encodedSizeWithTag(2, value.extreme_low_power_mode_status)
                return size
            }

            // Writes tag 1, then tag 2, then the raw unknown bytes.
            override fun encode(writer: ProtoWriter, value: NotificationAppNotRecongnizedStatus) {
                if (value.underwater_mode_status != ModeOption.UNKNOW) ModeOption.ADAPTER.encodeWithTag(writer, 1, value.underwater_mode_status)
                if (value.extreme_low_power_mode_status != ModeOption.UNKNOW) ModeOption.ADAPTER.encodeWithTag(writer, 2, value.extreme_low_power_mode_status)
                writer.writeBytes(value.unknownFields)
            }

            // A reverse writer fills its buffer from the end, so the steps run in the opposite
            // order to produce the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: NotificationAppNotRecongnizedStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.extreme_low_power_mode_status != ModeOption.UNKNOW) ModeOption.ADAPTER.encodeWithTag(writer, 2, value.extreme_low_power_mode_status)
                if (value.underwater_mode_status != ModeOption.UNKNOW) ModeOption.ADAPTER.encodeWithTag(writer, 1, value.underwater_mode_status)
            }

            // Both locals start at UNKNOW, so an absent tag yields the default. If a tag repeats,
            // the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): NotificationAppNotRecongnizedStatus {
                var underwater_mode_status: ModeOption = ModeOption.UNKNOW
                var extreme_low_power_mode_status: ModeOption = ModeOption.UNKNOW
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            underwater_mode_status = ModeOption.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognized enum integer is kept as a varint unknown field, so
                            // re-encoding the message emits it again while the mode itself stays
                            // UNKNOW.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            extreme_low_power_mode_status = ModeOption.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationAppNotRecongnizedStatus(
                    underwater_mode_status = underwater_mode_status,
                    extreme_low_power_mode_status = extreme_low_power_mode_status,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; both mode values are kept as they are.
            override fun redact(value: NotificationAppNotRecongnizedStatus): NotificationAppNotRecongnizedStatus = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs the lambda against a new Builder and then builds it, e.g. build {
         * underwater_mode_status(ModeOption.OUT) }.
         */
        fun build(body: Builder.() -> Unit): NotificationAppNotRecongnizedStatus = Builder().apply(body).build()
    }
}
