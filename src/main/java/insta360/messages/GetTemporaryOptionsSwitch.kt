/*
 * Defines a protobuf message with no declared fields and its Wire adapter, so an instance carries
 * only the unknown bytes it was given or decoded with.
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

class GetTemporaryOptionsSwitch(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetTemporaryOptionsSwitch, GetTemporaryOptionsSwitch.Builder>(ADAPTER, unknownFields) {

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetTemporaryOptionsSwitch) {
            return false
        }

        // Only the preserved unknown bytes decide equality, so all default instances are equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // There is no hash caching here: the value is taken from unknownFields each time, which
        // keeps it consistent with equals.
        val result = unknownFields.hashCode()

        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        // The builder receives only the unknown bytes, so build() reproduces an equal message.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val args = mutableListOf<String>()
        // Nothing is ever added to args, so the output is always GetTemporaryOptionsSwitch{}.
        return args.joinToString(", ", "GetTemporaryOptionsSwitch{", "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetTemporaryOptionsSwitch {
        return GetTemporaryOptionsSwitch(unknownFields)
    }

    class Builder : Message.Builder<GetTemporaryOptionsSwitch, Builder>() {
        override fun build(): GetTemporaryOptionsSwitch {
            return GetTemporaryOptionsSwitch(
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<GetTemporaryOptionsSwitch> = object : ProtoAdapter<GetTemporaryOptionsSwitch>(
            FieldEncoding.LENGTH_DELIMITED,
            GetTemporaryOptionsSwitch::class,
            "type.googleapis.com/insta360.messages.GetTemporaryOptionsSwitch",
            Syntax.PROTO_3,
            null,
            "commands/get_temporary_options_switch.proto"
        ) {
            override fun encodedSize(gtos: GetTemporaryOptionsSwitch): Int {
                var size = 0
                // Both encode overloads write exactly these unknown bytes, so the size is their
                // length alone.
                size += gtos.unknownFields.size
                return size
            }

            override fun encode(writer: ReverseProtoWriter, gtos: GetTemporaryOptionsSwitch) {
                writer.writeBytes(gtos.unknownFields)
            }

            override fun encode(writer: ProtoWriter, gtos: GetTemporaryOptionsSwitch) {
                writer.writeBytes(gtos.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetTemporaryOptionsSwitch {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the message's bytes are used up, which ends the
                    // loop.
                    if (tag == -1) {
                        break
                    }
                    // With no known tags, each field read is added to the unknown bytes returned
                    // by endMessageAndGetUnknownFields.
                    reader.readUnknownField(tag)
                }
                return GetTemporaryOptionsSwitch(
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun redact(gtos: GetTemporaryOptionsSwitch): GetTemporaryOptionsSwitch {
                // Clearing the unknown bytes removes the message's entire content.
                return gtos.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
