/*
 * Defines a fieldless proto3 response for Wire. All of its content is the unknownFields
 * ByteString. ADAPTER fills that ByteString on decode and writes it back on encode. equals,
 * hashCode, copy and the Builder treat those bytes as the message's whole identity.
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

class StartPreRecResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartPreRecResp, StartPreRecResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the unknown bytes into the builder so they survive a builder round trip.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Identity is checked first as a shortcut, then type, then the unknown bytes, which are the
     * only state to compare.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StartPreRecResp) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    /**
     * Uses the same single input as equals, which keeps hash-based collections consistent.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = ("StartPreRecResp{}").toString()

    /**
     * Called with no argument, this returns a new instance holding the same bytes, equal to the
     * original. redact calls it with empty bytes instead.
     */
    fun copy(unknownFields: ByteString = this.unknownFields) =
        StartPreRecResp(unknownFields)

    class Builder : Message.Builder<StartPreRecResp, Builder>() {
        override fun build(): StartPreRecResp = StartPreRecResp(
            buildUnknownFields()
        )
    }

    companion object {
        /**
         * Fixed version number for Java serialization of this message class.
         */
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<StartPreRecResp> =
            object : ProtoAdapter<StartPreRecResp>(
                FieldEncoding.LENGTH_DELIMITED, 
                StartPreRecResp::class, 
                "type.googleapis.com/insta360.messages.StartPreRecResp", 
                Syntax.PROTO_3,
                null, 
                "commands/start_pre_rec.proto"
            ) {
                // An instance holding 3 unknown bytes reports 3. No length prefix is counted here;
                // any enclosing field adds its own.
                override fun encodedSize(value: StartPreRecResp): Int {
                    var size = value.unknownFields.size
                    return size
                }

                override fun encode(writer: ProtoWriter, value: StartPreRecResp) {
                    writer.writeBytes(value.unknownFields)
                }

                // Same output as the forward encoder, for ReverseProtoWriter, which writes from
                // the end of its buffer.
                override fun encode(writer: ReverseProtoWriter, value: StartPreRecResp) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): StartPreRecResp {
                    val token = reader.beginMessage()
                    while (true) {
                        // nextTag returns -1 once this message's bytes are used up, which ends the
                        // loop.
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // Builds the result only after the loop, when every field has been read into
                    // the reader's unknown-field buffer.
                    return StartPreRecResp(reader.endMessageAndGetUnknownFields(token))
                }

                // Strips every retained byte, so a redacted instance encodes to zero bytes.
                override fun redact(value: StartPreRecResp): StartPreRecResp =
                    value.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }
    }
}
