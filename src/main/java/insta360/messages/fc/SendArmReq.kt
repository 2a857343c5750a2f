/*
 * Defines a fieldless Wire protobuf message that carries only preserved unknown bytes. Building,
 * copying, comparing, hashing and encoding all act on those bytes alone. An instance made with the
 * defaults is empty on the wire and equal to any other empty instance.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

public class SendArmReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SendArmReq, SendArmReq.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder = Builder().also {
        // The builder receives the unknown bytes so that build() returns a value equal to this
        // one.
        it.addUnknownFields(unknownFields)
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SendArmReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    public override fun hashCode(): Int = unknownFields.hashCode()

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // The list stays empty, so any instance prints as SendArmReq{}.
        return result.joinToString(prefix = "SendArmReq{", separator = ", ", postfix = "}")
    }

    public fun copy(unknownFields: ByteString = this.unknownFields): SendArmReq =
        SendArmReq(unknownFields)

    public class Builder : Message.Builder<SendArmReq, Builder>() {
        public override fun build(): SendArmReq = SendArmReq(
            buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<SendArmReq> = object : ProtoAdapter<SendArmReq>(
            FieldEncoding.LENGTH_DELIMITED, 
            SendArmReq::class, 
            "type.googleapis.com/insta360.messages.fc.SendArmReq", 
            PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            public override fun encodedSize(value: SendArmReq): Int {
                // Equals the length of the unknown bytes, which is exactly what both encode
                // methods write, so nested length prefixes stay correct.
                var size = value.unknownFields.size
                return size
            }

            public override fun encode(writer: ProtoWriter, value: SendArmReq) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, value: SendArmReq) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): SendArmReq {
                // Reads tags until the input ends. None of them are known, so each one is appended
                // to the unknown bytes.
                val unknownFields = reader.forEachTag(reader::readUnknownField)
                return SendArmReq(
                    unknownFields = unknownFields
                )
            }

            // Clears the only content the message has, leaving a value that encodes to nothing.
            public override fun redact(value: SendArmReq): SendArmReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
