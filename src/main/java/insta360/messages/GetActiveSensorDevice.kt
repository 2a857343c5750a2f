/*
 * Defines a proto3 message with no declared fields, used as a bare request marker. Its only state
 * is the unknown-field bytes it inherits. The adapter therefore copies those bytes through on both
 * encode and decode, and an empty message encodes to zero bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * With no fields, two instances are distinguished only by the unknown bytes they retain.
 */
class GetActiveSensorDevice(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetActiveSensorDevice, GetActiveSensorDevice.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().also {
        it.addUnknownFields(this.unknownFields)
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetActiveSensorDevice =
        GetActiveSensorDevice(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetActiveSensorDevice) return false
        if (this.unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * This hash is built only from the unknown bytes, which matches the single comparison that
     * equals makes.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * The text is fixed and never shows the retained unknown bytes.
     */
    override fun toString(): String = "GetActiveSensorDevice{}"

    class Builder : Message.Builder<GetActiveSensorDevice, Builder>() {
        override fun build(): GetActiveSensorDevice = GetActiveSensorDevice(
            unknownFields = this.buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0

        @JvmField
        var ADAPTER: ProtoAdapter<GetActiveSensorDevice> = object :
            ProtoAdapter<GetActiveSensorDevice>(
                FieldEncoding.LENGTH_DELIMITED,
                GetActiveSensorDevice::class,
                "type.googleapis.com/insta360.messages.GetActiveSensorDevice",
                Syntax.PROTO_3,
                null,
                "commands/active_sensor_device.proto"
            ) {
            // Redaction empties the unknown bytes, and the result equals a freshly constructed
            // instance.
            override fun redact(value: GetActiveSensorDevice): GetActiveSensorDevice =
                value.copy(unknownFields = ByteString.EMPTY)

            // The size is just the retained bytes, since no declared field adds anything.
            override fun encodedSize(value: GetActiveSensorDevice): Int = value.unknownFields.size

            override fun encode(writer: ReverseProtoWriter, value: GetActiveSensorDevice) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: GetActiveSensorDevice) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag is unknown to this type, so each one is read and kept rather than dropped.
            override fun decode(reader: ProtoReader): GetActiveSensorDevice {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                // A message decoded from bytes and then encoded again returns the same tag data it
                // was given.
                return GetActiveSensorDevice(reader.endMessageAndGetUnknownFields(token))
            }
        }
    }
}
