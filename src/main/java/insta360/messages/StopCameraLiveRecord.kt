/*
 * Defines a protobuf message with no declared fields, so its entire content is the unknown bytes
 * taken from whatever was decoded. ADAPTER passes those bytes through, using the same bytes in
 * both encoders and for the size. Decoding stores every tag it meets until the reader returns -1.
 * Builder and copy move only those bytes.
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
 * Default construction gives an empty message that encodes to zero bytes.
 */
class StopCameraLiveRecord(
        unknown: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<StopCameraLiveRecord, StopCameraLiveRecord.Builder>(ADAPTER, unknown) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(unknown: ByteString = this.unknownFields): StopCameraLiveRecord {
        return StopCameraLiveRecord(unknown)
    }

    /**
     * Two instances are equal only when their unknown bytes match exactly.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is StopCameraLiveRecord &&
                unknownFields == other.unknownFields
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The output never shows the unknown bytes, so unequal instances can print alike.
     */
    override fun toString(): String {
        return "StopCameraLiveRecord{}"
    }

    /**
     * build() can only package whatever unknown fields were added to the builder.
     */
    class Builder : com.squareup.wire.Message.Builder<StopCameraLiveRecord, Builder>() {
        override fun build(): StopCameraLiveRecord {
            return StopCameraLiveRecord(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<StopCameraLiveRecord> = object : ProtoAdapter<StopCameraLiveRecord>(
                FieldEncoding.LENGTH_DELIMITED,
                StopCameraLiveRecord::class,
                "type.googleapis.com/insta360.messages.StopCameraLiveRecord",
                Syntax.PROTO_3,
                null,
                "commands/stop_camera_live_record.proto"
        ) {
            // Both writers emit the same bytes, since there is no field whose position could
            // differ.
            override fun encode(writer: ReverseProtoWriter, value: StopCameraLiveRecord) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: StopCameraLiveRecord) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopCameraLiveRecord): Int {
                return value.unknownFields.size
            }

            // Returns an instance with no content at all.
            override fun redact(value: StopCameraLiveRecord): StopCameraLiveRecord {
                return value.copy(
                        unknown = ByteString.EMPTY
                )
            }

            // Each tag is read as unknown, so an input with unfamiliar fields still decodes, and
            // those fields come back on encode.
            override fun decode(reader: ProtoReader): StopCameraLiveRecord {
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
                // The token from beginMessage closes this nested read and yields the buffered
                // bytes.
                return StopCameraLiveRecord(
                        reader.endMessageAndGetUnknownFields(token)
                )
            }
        }

        private const val serialVersionUID: Long = 0
    }
}
