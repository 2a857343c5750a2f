/*
 * Models a proto3 message with no declared fields, serialized through Wire. Whatever bytes arrive
 * are kept as opaque unknownFields. ADAPTER.decode collects them, both encode paths write them
 * back unchanged, and the Builder, copy and redact carry or drop them. As a result, a decode
 * followed by an encode reproduces the input byte for byte.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class StartLoopRecording(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartLoopRecording, StartLoopRecording.Builder>(ADAPTER, unknownFields) {
    /**
     * Seeds the builder with this instance's unknown bytes, so calling build() right away yields
     * an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * With no declared fields, equality comes down to the retained unknown bytes. An empty
     * instance is therefore not equal to one decoded from non-empty input.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StartLoopRecording) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = ("StartLoopRecording{}").toString()

    fun copy(unknownFields: ByteString = this.unknownFields) =
        StartLoopRecording(unknownFields)

    class Builder : Message.Builder<StartLoopRecording, Builder>() {
        override fun build(): StartLoopRecording = StartLoopRecording(
            buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<StartLoopRecording> =
            object : ProtoAdapter<StartLoopRecording>(
                FieldEncoding.LENGTH_DELIMITED, 
                StartLoopRecording::class, 
                "type.googleapis.com/insta360.messages.StartLoopRecording", 
                Syntax.PROTO_3,
                null, 
                "commands/start_looprecording.proto"
            ) {
                // The size is just the retained byte count. An empty message encodes to 0 bytes,
                // and one decoded from the two bytes of varint field 1 set to 5 reports 2.
                override fun encodedSize(value: StartLoopRecording): Int {
                    var size = value.unknownFields.size
                    return size
                }

                override fun encode(writer: ProtoWriter, value: StartLoopRecording) {
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer fills its buffer from the end, but with a single raw chunk
                // the result matches the forward encoder.
                override fun encode(writer: ReverseProtoWriter, value: StartLoopRecording) {
                    writer.writeBytes(value.unknownFields)
                }

                // Every tag falls to the else branch, so each field read is kept as unknown data
                // rather than dropped.
                override fun decode(reader: ProtoReader): StartLoopRecording {
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return StartLoopRecording(reader.endMessageAndGetUnknownFields(token))
                }

                // Removing all retained bytes leaves an instance equal to a default-constructed
                // one.
                override fun redact(value: StartLoopRecording): StartLoopRecording =
                    value.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }
    }
}
