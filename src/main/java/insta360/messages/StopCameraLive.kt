/*
 * Defines a protobuf message with no declared fields, so an instance carries nothing but the
 * unknown bytes it was decoded with. ADAPTER writes those bytes back unchanged and measures its
 * size by their length. Decoding reads every tag as unknown until the reader reports the end.
 * Equality and hashing depend only on those bytes.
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
 * An instance built with the default argument is empty and encodes to zero bytes.
 */
class StopCameraLive(
    unknown: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<StopCameraLive, StopCameraLive.Builder>(ADAPTER, unknown) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * With no fields, only the unknown bytes can vary between copies.
     */
    fun copy(unknown: ByteString = this.unknownFields): StopCameraLive {
        return StopCameraLive(unknown)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is StopCameraLive &&
                unknownFields == other.unknownFields
    }

    /**
     * Not cached, since hashing the byte string is the whole computation.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * Always prints the same text, even when two instances differ in unknown bytes and are not
     * equal.
     */
    override fun toString(): String {
        return "StopCameraLive{}"
    }

    class Builder : com.squareup.wire.Message.Builder<StopCameraLive, Builder>() {
        override fun build(): StopCameraLive {
            return StopCameraLive(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<StopCameraLive> = object : ProtoAdapter<StopCameraLive>(
            FieldEncoding.LENGTH_DELIMITED,
            StopCameraLive::class,
            "type.googleapis.com/insta360.messages.StopCameraLive",
            Syntax.PROTO_3,
            null,
            "commands/stop_camera_live.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: StopCameraLive) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: StopCameraLive) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopCameraLive): Int {
                return value.unknownFields.size
            }

            // Redacting leaves an empty message, since the unknown bytes are all it holds.
            override fun redact(value: StopCameraLive): StopCameraLive {
                return value.copy(
                    unknown = ByteString.EMPTY
                )
            }

            // With no known tags, every field read lands in the unknown buffer, and empty input
            // gives an empty message.
            override fun decode(reader: ProtoReader): StopCameraLive {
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
                return StopCameraLive(
                    reader.endMessageAndGetUnknownFields(token)
                )
            }
        }

        private const val serialVersionUID: Long = 0
    }
}
