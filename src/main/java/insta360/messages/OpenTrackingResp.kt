/*
 * Models a protobuf message with no declared fields, taken from the same proto source file as
 * OpenTracking, together with the Wire adapter for it. The adapter's decode loop stores the fields
 * it reads as raw bytes in unknownFields, and encode and encodedSize replay that ByteString
 * unchanged. newBuilder feeds it into a Builder, whose build restores it. Equality, hashing and
 * redaction look at nothing else.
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

class OpenTrackingResp(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenTrackingResp, OpenTrackingResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Two instances match exactly when their unknown bytes match; hashCode hashes the same bytes,
     * so it stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenTrackingResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "OpenTrackingResp{}"
    }

    /**
     * Only the unknown-field bytes can be swapped; calling it with no argument gives an equal
     * instance.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): OpenTrackingResp {
        return OpenTrackingResp(unknownFields)
    }

    class Builder : Message.Builder<OpenTrackingResp, Builder>() {

        override fun build(): OpenTrackingResp {
            return OpenTrackingResp(buildUnknownFields());
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OpenTrackingResp> = object : ProtoAdapter<OpenTrackingResp>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenTrackingResp::class,
            "type.googleapis.com/insta360.messages.OpenTrackingResp",
            Syntax.PROTO_3,
            null,
            "commands/open_tracking.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenTrackingResp {
                // The token from beginMessage is later handed to endMessageAndGetUnknownFields,
                // which closes the message and returns the bytes read in the loop.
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
                return OpenTrackingResp(reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ReverseProtoWriter, value: OpenTrackingResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenTrackingResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Returns the stored byte count, which is exactly what either encode overload writes:
            // 2 for two unknown bytes, 0 for a default instance.
            override fun encodedSize(value: OpenTrackingResp): Int {
                return value.unknownFields.size
            }

            override fun redact(value: OpenTrackingResp): OpenTrackingResp {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
