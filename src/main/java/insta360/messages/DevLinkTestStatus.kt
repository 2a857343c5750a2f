/*
 * Defines a proto3 message, using the Wire runtime, that reports a device-link test result as one
 * enum state and one unsigned 32-bit Failed_Device value, and keeps any unrecognized wire bytes as
 * unknownFields. Instances come from the constructor, from the Builder (reached through newBuilder
 * or the companion build block), or from ADAPTER.decode. ADAPTER turns them back into bytes. Both
 * fields default to DEVLINKTEST_PASSED and 0, and they are left off the wire whenever they hold
 * those defaults. Because the fields are public vars, a message can change after it is built.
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

class DevLinkTestStatus(
    @field:WireField(
            tag = 1,
            adapter = "insta360.messages.DevLinkTestStatus\$DevLinkTestState#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    var state: DevLinkTestState = DevLinkTestState.DEVLINKTEST_PASSED,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "FailedDevice"
    )
@JvmField
    var Failed_Device: Int = 0, unknownFields: ByteString = ByteString.EMPTY
) : Message<insta360.messages.DevLinkTestStatus, insta360.messages.DevLinkTestStatus.Builder>(ADAPTER,
    unknownFields
) {
    /**
     * Each constant's value is its protobuf wire number. Adding a constant also needs a matching
     * branch in fromValue, or decoding that number will fail to find it.
     */
    enum class DevLinkTestState(
        override val value: Int
    ) : WireEnum {
        DEVLINKTEST_PASSED(0),

        DEVLINKTEST_FAILED_SENSOR0(1),

        DEVLINKTEST_FAILED_SENSOR1(2),

        DEVLINKTEST_FAILED_AUDIO(3),

        DEVLINKTEST_FAILED_GYRO(4),

        DEVLINKTEST_FAILED_ENCRYPT(5),

        DEVLINKTEST_FAILED_WKRTC(6),

        DEVLINKTEST_FAILED_TP(7),

        DEVLINKTEST_FAILED_BATTERY(8),

        DEVLINKTEST_FAILED_STORAGE(9),

        DEVLINKTEST_FAILED_WIFI(10),

        DEVLINKTEST_FAILED_BT(11);

        companion object {
            /**
             * Passing DEVLINKTEST_PASSED to the EnumAdapter makes it the proto3 identity value.
             * When fromValue returns null, Wire's EnumAdapter throws
             * EnumConstantNotFoundException, which decode catches below.
             */
            @JvmField
            var ADAPTER: ProtoAdapter<insta360.messages.DevLinkTestStatus.DevLinkTestState> = object :
                EnumAdapter<insta360.messages.DevLinkTestStatus.DevLinkTestState>(
                    insta360.messages.DevLinkTestStatus.DevLinkTestState::class,
                    Syntax.PROTO_3,
                    DEVLINKTEST_PASSED
                ) {
                override fun fromValue(value: Int): insta360.messages.DevLinkTestStatus.DevLinkTestState? = insta360.messages.DevLinkTestStatus.DevLinkTestState.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): insta360.messages.DevLinkTestStatus.DevLinkTestState? = when (value) {
                0 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_PASSED
                1 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_SENSOR0
                2 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_SENSOR1
                3 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_AUDIO
                4 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_GYRO
                5 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_ENCRYPT
                6 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_WKRTC
                7 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_TP
                8 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_BATTERY
                9 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_STORAGE
                10 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_WIFI
                11 -> insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_FAILED_BT
                else -> null
            }
        }
    }

    /**
     * The builder gets copies of the field values plus the unknown bytes, so calling build() on it
     * without changes produces a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.Failed_Device = Failed_Device
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields are part of equality, so two messages with the same state and Failed_Device
     * but different unrecognized bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DevLinkTestStatus) return false
        if (unknownFields != other.unknownFields) return false
        if (state != other.state) return false
        if (Failed_Device != other.Failed_Device) return false
        return true
    }

    /**
     * The hash is computed from the current field values on every call, since state and
     * Failed_Device can be reassigned after construction.
     */
    override fun hashCode(): Int {
        var result = unknownFields.hashCode()
        result = result * 37 + state.hashCode()
        result = result * 37 + Failed_Device.hashCode()
        return result
    }

    /**
     * unknownFields are left out. For example, state GYRO with Failed_Device 2 prints as
     * DevLinkTestStatus{state=DEVLINKTEST_FAILED_GYRO, Failed_Device=2}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        result += """Failed_Device=$Failed_Device"""
        return result.joinToString(prefix = "DevLinkTestStatus{", separator = ", ", postfix = "}")
    }

    /**
     * Every parameter defaults to this instance's current value, so copy(Failed_Device = 3)
     * changes only that field in a new instance.
     */
    fun copy(
        state: DevLinkTestState = this.state,
        Failed_Device: Int = this.Failed_Device,
        unknownFields: ByteString = this.unknownFields
    ): insta360.messages.DevLinkTestStatus = insta360.messages.DevLinkTestStatus(state, Failed_Device, unknownFields)

    /**
     * The builder's defaults match the message's defaults, so build() on a fresh builder gives the
     * same result as the no-argument constructor.
     */
    class Builder : Message.Builder<insta360.messages.DevLinkTestStatus, Builder>() {
        @JvmField
        var state: DevLinkTestState = DevLinkTestState.DEVLINKTEST_PASSED

        @JvmField
        var Failed_Device: Int = 0
        fun state(state: DevLinkTestState) = apply {
            this.state = state
        }

        fun Failed_Device(Failed_Device: Int) = apply {
            this.Failed_Device = Failed_Device
        }

        // buildUnknownFields returns the bytes gathered through addUnknownFields, for example the
        // ones newBuilder passes in.
        override fun build(): insta360.messages.DevLinkTestStatus {
            return insta360.messages.DevLinkTestStatus(
                    state = state,
                    Failed_Device = Failed_Device,
                    unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        /**
         * Encodes and decodes the message itself. The type URL and the proto file path are
         * descriptive metadata that Wire passes along. The message is LENGTH_DELIMITED when nested
         * inside another message.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<insta360.messages.DevLinkTestStatus> = object : ProtoAdapter<insta360.messages.DevLinkTestStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            insta360.messages.DevLinkTestStatus::class, 
            "type.googleapis.com/insta360.messages.DevLinkTestStatus", 
            Syntax.PROTO_3, 
            null, 
            "commands/get_devlink_test_status.proto"
        ) {
            // Must count exactly what encode writes, including the same skipping of default
            // values. For example, state GYRO with Failed_Device 0 takes one key byte plus one
            // varint byte, which is 2 bytes, plus the size of unknownFields.
            override fun encodedSize(value: insta360.messages.DevLinkTestStatus): Int {
                var size = value.unknownFields.size
                if (value.state != insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_PASSED)
                    size += insta360.messages.DevLinkTestStatus.DevLinkTestState.ADAPTER.encodedSizeWithTag(1, value.state)
                if (value.Failed_Device != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.Failed_Device)
                return size
            }

            // Writes fields in tag order and then the raw unknown bytes, so they come out after
            // the known fields.
            override fun encode(writer: ProtoWriter, value: insta360.messages.DevLinkTestStatus) {
                if (value.state != insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_PASSED)
                    insta360.messages.DevLinkTestStatus.DevLinkTestState.ADAPTER.encodeWithTag(writer, 1, value.state)
                if (value.Failed_Device != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.Failed_Device)
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter fills its output from the end backward, so this writes the
            // unknown bytes first, then tag 2, then tag 1. The resulting bytes match the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, value: insta360.messages.DevLinkTestStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.Failed_Device != 0)
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.Failed_Device)
                if (value.state != insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_PASSED)
                    insta360.messages.DevLinkTestStatus.DevLinkTestState.ADAPTER.encodeWithTag(writer, 1, value.state)
            }

            // Locals start at the proto3 defaults, so a field missing from the input keeps its
            // default. If a tag repeats, the last occurrence wins.
            override fun decode(reader: ProtoReader): insta360.messages.DevLinkTestStatus {
                var state: insta360.messages.DevLinkTestStatus.DevLinkTestState = insta360.messages.DevLinkTestStatus.DevLinkTestState.DEVLINKTEST_PASSED
                var Failed_Device: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number with no matching constant is stored as an unknown varint
                        // under tag 1, so re-encoding keeps it. state then keeps its earlier
                        // value.
                        1 -> try {
                            state = insta360.messages.DevLinkTestStatus.DevLinkTestState.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // UINT32 decodes into a signed Int, so wire values of 2^31 and above show
                        // up as negative. Such values are still non-zero, so they are still
                        // encoded.
                        2 -> Failed_Device = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return insta360.messages.DevLinkTestStatus(
                        state = state,
                        Failed_Device = Failed_Device,
                        unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are removed. state and Failed_Device stay as they are.
            override fun redact(value: insta360.messages.DevLinkTestStatus): insta360.messages.DevLinkTestStatus = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs the given block on a fresh Builder and builds the result. For example, build {
         * Failed_Device = 2 } gives state PASSED with Failed_Device 2.
         */
        fun build(body: Builder.() -> Unit): insta360.messages.DevLinkTestStatus = Builder().apply(body).build()
    }
}
