/*
 * Represents a protobuf message that declares no fields, together with its Wire adapter. Decoding
 * keeps each field found on the wire as raw bytes in unknownFields, and encoding writes those
 * bytes back as they are. newBuilder, copy and redact carry or replace that single ByteString.
 * Equality and hashing depend only on it, so default instances are equal to one another.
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

class OpenTracking(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenTracking, OpenTracking.Builder>(ADAPTER, unknownFields) {

    /**
     * Passing the unknown bytes to the builder lets a rebuilt message keep them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenTracking) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The text names the type only; retained bytes are not shown.
     */
    override fun toString(): String {
        return "OpenTracking{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): OpenTracking {
        return OpenTracking(unknownFields)
    }

    class Builder : Message.Builder<OpenTracking, Builder>() {

        override fun build(): OpenTracking {
            return OpenTracking(buildUnknownFields());
        }
    }

    companion object {
        /**
         * A static field for Java callers. The type URL ties this adapter to the message name, and
         * the final argument names its proto source file.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<OpenTracking> = object : ProtoAdapter<OpenTracking>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenTracking::class,
            "type.googleapis.com/insta360.messages.OpenTracking",
            Syntax.PROTO_3,
            null,
            "commands/open_tracking.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenTracking {
                val token = reader.beginMessage()
                while (true) {
                    val field = reader.nextTag()
                    if (field == -1) break
                    // The message declares no fields, so every tag is kept as an unknown field.
                    when (field) {
                        else -> {
                            reader.readUnknownField(field)
                        }
                    }
                }
                return OpenTracking(reader.endMessageAndGetUnknownFields(token))
            }

            // Writes the stored bytes as one block; an empty instance writes nothing.
            override fun encode(writer: ReverseProtoWriter, value: OpenTracking) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenTracking) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: OpenTracking): Int {
                return value.unknownFields.size
            }

            // Stripping the retained bytes gives an instance equal to OpenTracking().
            override fun redact(value: OpenTracking): OpenTracking {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
