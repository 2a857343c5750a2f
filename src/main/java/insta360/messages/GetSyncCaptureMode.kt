/*
 * Defines a protobuf message with no declared fields and its Wire adapter, so an instance's whole
 * content is the unknown bytes it was built or decoded with.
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

class GetSyncCaptureMode(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetSyncCaptureMode, GetSyncCaptureMode.Builder>(ADAPTER, unknownFields) {

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetSyncCaptureMode) {
            return false
        }

        // With no fields, equality comes down to the preserved unknown bytes, so any two instances
        // built with defaults are equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Unlike the messages with fields, this hash is not stored in the inherited cache and is
        // recomputed from unknownFields on every call.
        val result = unknownFields.hashCode()

        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val args = mutableListOf<String>()
        // args is always empty, so every instance prints as GetSyncCaptureMode{}, even one holding
        // unknown bytes.
        return args.joinToString(", ", "GetSyncCaptureMode{", "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetSyncCaptureMode {
        return GetSyncCaptureMode(unknownFields)
    }

    class Builder : Message.Builder<GetSyncCaptureMode, Builder>() {
        override fun build(): GetSyncCaptureMode {
            return GetSyncCaptureMode(
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<GetSyncCaptureMode> = object : ProtoAdapter<GetSyncCaptureMode>(
            FieldEncoding.LENGTH_DELIMITED,
            GetSyncCaptureMode::class,
            "type.googleapis.com/insta360.messages.GetSyncCaptureMode",
            Syntax.PROTO_3,
            null,
            "commands/get_sync_capture_mode.proto"
        ) {
            override fun encodedSize(mode: GetSyncCaptureMode): Int {
                var size = 0
                // The encoded size is just the unknown bytes, which is 0 for a default instance.
                size += mode.unknownFields.size
                return size
            }

            override fun encode(writer: ReverseProtoWriter, mode: GetSyncCaptureMode) {
                writer.writeBytes(mode.unknownFields)
            }

            override fun encode(writer: ProtoWriter, mode: GetSyncCaptureMode) {
                writer.writeBytes(mode.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetSyncCaptureMode {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // Every tag is unknown here, so each field is read and kept rather than
                    // dropped.
                    reader.readUnknownField(tag)
                }
                return GetSyncCaptureMode(
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun redact(mode: GetSyncCaptureMode): GetSyncCaptureMode {
                // Dropping the unknown bytes leaves a redacted value equal to a default instance.
                return mode.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
