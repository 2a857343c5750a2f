/*
 * Represents a response that carries no declared fields, only whatever unknown bytes arrive, as a
 * Wire protobuf message with its Builder and companion ADAPTER. ADAPTER.decode gathers every field
 * into unknownFields. Both encode paths write those bytes back, so the encoded size is just their
 * length, and redact empties them.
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

class SetCameraLiveInfoResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCameraLiveInfoResp, SetCameraLiveInfoResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder holds only the unknown bytes, so newBuilder().build() reproduces an equal
     * message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * This is fixed text, and retained unknown bytes never show up in it.
     */
    override fun toString(): String = "SetCameraLiveInfoResp{}"



    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return when (other) {
            !is SetCameraLiveInfoResp -> false
            else -> {
                // With no declared fields, two instances are equal exactly when their retained
                // unknown bytes are equal.
                unknownFields == other.unknownFields
            }
        }
    }


    /**
     * The hash is computed from the unknown bytes on each call, without the cache used by messages
     * that have fields.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    fun copy(unknownFields: ByteString = this.unknownFields): SetCameraLiveInfoResp {
        return SetCameraLiveInfoResp(unknownFields)
    }


    class Builder : Message.Builder<SetCameraLiveInfoResp, Builder>() {

        override fun build(): SetCameraLiveInfoResp {
            return SetCameraLiveInfoResp(buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetCameraLiveInfoResp> = object : ProtoAdapter<SetCameraLiveInfoResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCameraLiveInfoResp::class,
            "type.googleapis.com/insta360.messages.SetCameraLiveInfoResp",
            Syntax.PROTO_3,
            null,
            "commands/set_camera_live_info.proto"
        ) {


            override fun encodedSize(value: SetCameraLiveInfoResp): Int {
                val size = value.unknownFields.size
                // For example, a message with no unknown bytes encodes to zero bytes, so its size
                // is 0.
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetCameraLiveInfoResp) {
                writer.writeBytes(value.unknownFields)

            }

            // With nothing else to write, both writer directions emit the same bytes.
            override fun encode(writer: ReverseProtoWriter, value: SetCameraLiveInfoResp) {
                writer.writeBytes(value.unknownFields)

            }


            override fun decode(reader: ProtoReader): SetCameraLiveInfoResp {
                val token = reader.beginMessage()
                while (true) {
                    // No tag is known here, so every tag except -1 goes to reader.readUnknownField.
                    when (val nextTag = reader.nextTag()) {
                        -1 -> return SetCameraLiveInfoResp(
                            reader.endMessageAndGetUnknownFields(token)
                        )

                        else -> reader.readUnknownField(nextTag)
                    }
                }
            }

            override fun redact(value: SetCameraLiveInfoResp): SetCameraLiveInfoResp {

                // Dropping the unknown bytes makes the redacted form equal to a fresh
                // SetCameraLiveInfoResp().
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

}
