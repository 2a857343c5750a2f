/*
 * Defines a protobuf reply with no declared fields, defined in the same .proto file as the request
 * that has no fields. Everything decoded is kept as unknown bytes and written back verbatim by
 * ADAPTER. Its size is their length. Equality and hashing look only at those bytes, and toString
 * never shows them.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * An instance made with no arguments holds no bytes and encodes to an empty payload.
 */
class StopCameraLiveRecordResp(
        unknown: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<StopCameraLiveRecordResp, StopCameraLiveRecordResp.Builder>(ADAPTER, unknown) {

    /**
     * The builder receives only the unknown bytes, because nothing else exists to copy.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(unknown: ByteString = this.unknownFields): StopCameraLiveRecordResp {
        return StopCameraLiveRecordResp(unknown)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is StopCameraLiveRecordResp &&
                unknownFields == other.unknownFields
    }

    /**
     * Computed again on every call; equal byte strings give equal hashes, in line with equals.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * Prints only the type name, whatever unknown bytes the instance carries.
     */
    override fun toString(): String {
        return "StopCameraLiveRecordResp{}"
    }

    class Builder : com.squareup.wire.Message.Builder<StopCameraLiveRecordResp, Builder>() {
        override fun build(): StopCameraLiveRecordResp {
            return StopCameraLiveRecordResp(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<StopCameraLiveRecordResp> = object : ProtoAdapter<StopCameraLiveRecordResp>(
                FieldEncoding.LENGTH_DELIMITED,
                StopCameraLiveRecordResp::class,
                "type.googleapis.com/insta360.messages.StopCameraLiveRecordResp",
                Syntax.PROTO_3,
                null,
                "commands/stop_camera_live_record.proto"
        ) {
            // Writes the stored bytes exactly as they were read; an empty message writes nothing.
            override fun encode(writer: ReverseProtoWriter, value: StopCameraLiveRecordResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: StopCameraLiveRecordResp) {
                writer.writeBytes(value.unknownFields)
            }

            // The size of an empty message is 0.
            override fun encodedSize(value: StopCameraLiveRecordResp): Int {
                return value.unknownFields.size
            }

            // Redaction removes the only content, leaving an empty reply.
            override fun redact(value: StopCameraLiveRecordResp): StopCameraLiveRecordResp {
                return value.copy(
                        unknown = ByteString.EMPTY
                )
            }

            // The reader has no fields to match, so every tag goes to readUnknownField until
            // nextTag signals the end with -1.
            override fun decode(reader: ProtoReader): StopCameraLiveRecordResp {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The buffered unknown bytes become the whole content of the new message.
                return StopCameraLiveRecordResp(
                        reader.endMessageAndGetUnknownFields(token)
                )
            }
        }

        /**
         * Gives the class a fixed version for Java serialization of Wire messages.
         */
        private const val serialVersionUID: Long = 0
    }
}
