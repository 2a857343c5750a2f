/*
 * Represents a proto3 response message with no declared fields, encoded and decoded through Wire's
 * ProtoAdapter. Any bytes received are held as unknownFields, and ADAPTER, the Builder and copy
 * all just pass that one ByteString along. The decode loop keeps every field it meets, so
 * re-encoding an instance writes out exactly what was read.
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

/**
 * unknownFields defaults to empty. A freshly built instance and a decode of zero-length input both
 * produce that value.
 */
class StartLoopRecordingResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartLoopRecordingResp, StartLoopRecordingResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StartLoopRecordingResp) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    /**
     * Hashes only the unknown bytes, matching equals so that equal instances share a hash code.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints a constant string, so the retained bytes never appear in logs built from toString.
     */
    override fun toString(): String = ("StartLoopRecordingResp{}").toString()

    fun copy(unknownFields: ByteString = this.unknownFields) =
        StartLoopRecordingResp(unknownFields)

    /**
     * build() packages whatever unknown fields were added, for example by newBuilder, into a new
     * instance.
     */
    class Builder : Message.Builder<StartLoopRecordingResp, Builder>() {
        override fun build(): StartLoopRecordingResp = StartLoopRecordingResp(
            buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<StartLoopRecordingResp> =
            object : ProtoAdapter<StartLoopRecordingResp>(
                FieldEncoding.LENGTH_DELIMITED, 
                StartLoopRecordingResp::class, 
                "type.googleapis.com/insta360.messages.StartLoopRecordingResp", 
                Syntax.PROTO_3,
                null, 
                "commands/start_looprecording.proto"
            ) {
                override fun encodedSize(value: StartLoopRecordingResp): Int {
                    var size = value.unknownFields.size
                    return size
                }

                // Writes the stored bytes as they are. They already include their own tags, so no
                // field headers are added here.
                override fun encode(writer: ProtoWriter, value: StartLoopRecordingResp) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, value: StartLoopRecordingResp) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): StartLoopRecordingResp {
                    // The token from beginMessage must be passed to endMessageAndGetUnknownFields,
                    // which uses it to close this message and return the bytes skipped inside it.
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // For input that holds no fields the loop exits on the first nextTag call, and
                    // the result carries empty unknown bytes.
                    return StartLoopRecordingResp(reader.endMessageAndGetUnknownFields(token))
                }

                // Redaction keeps nothing, since unknown data is the only content this type holds.
                override fun redact(value: StartLoopRecordingResp): StartLoopRecordingResp =
                    value.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }
    }
}
