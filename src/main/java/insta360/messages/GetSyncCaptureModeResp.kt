/*
 * Defines a protobuf response holding a single sync capture mode enum at tag 1, together with its
 * Wire adapter. Following proto3 rules, SYNC_MODE_UNKNOWN is the default: it is neither sized nor
 * written, and decoding a message without tag 1 yields it again, so defaults round-trip. Enum
 * numbers that SyncCaptureMode cannot map are kept as unknown varints instead of failing the
 * decode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * capture_mode is never null, and a default instance carries SYNC_MODE_UNKNOWN.
 */
class GetSyncCaptureModeResp(
    @field:WireField(
        adapter = "insta360.messages.SyncCaptureMode#ADAPTER",
        jsonName = "captureMode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val capture_mode: SyncCaptureMode = SyncCaptureMode.SYNC_MODE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetSyncCaptureModeResp, GetSyncCaptureModeResp.Builder>(ADAPTER, unknownFields) {

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetSyncCaptureModeResp) {
            return false
        }

        val resp = other
        if (unknownFields != resp.unknownFields) {
            return false
        }

        if (capture_mode != resp.capture_mode) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // This reuses the hash cached in the inherited Message field; a computed value of 0 is
        // never treated as cached, so it is recalculated on each call.
        var result = hashCode
        if (result != 0) {
            return result
        }

        result = unknownFields.hashCode()

        // Example: with empty unknown bytes hashing to h, the result is h*37 plus the hash of the
        // enum constant.
        result = result * 37 + capture_mode.hashCode()

        hashCode = result
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.captureMode = capture_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val args = mutableListOf<String>()
        // capture_mode is always printed, even at its default, because it can never be null.
        args.add("capture_mode=$capture_mode")
        return args.joinToString(", ", "GetSyncCaptureModeResp{", "}")
    }

    fun copy(
        capture_mode: SyncCaptureMode = this.capture_mode,
        unknownFields: ByteString = this.unknownFields,
    ): GetSyncCaptureModeResp {
        return GetSyncCaptureModeResp(capture_mode, unknownFields)
    }

    class Builder : Message.Builder<GetSyncCaptureModeResp, Builder>() {
        @JvmField
        var captureMode: SyncCaptureMode = SyncCaptureMode.SYNC_MODE_UNKNOWN

        override fun build(): GetSyncCaptureModeResp {
            return GetSyncCaptureModeResp(
                capture_mode = captureMode,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<GetSyncCaptureModeResp> = object : ProtoAdapter<GetSyncCaptureModeResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetSyncCaptureModeResp::class,
            "type.googleapis.com/insta360.messages.GetSyncCaptureModeResp",
            Syntax.PROTO_3,
            null,
            "commands/get_sync_capture_mode.proto"
        ) {
            override fun encodedSize(resp: GetSyncCaptureModeResp): Int {
                var size = 0
                size += resp.unknownFields.size
                // This check must match both encode overloads so that the reported size equals the
                // bytes written.
                if (resp.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) {
                    size += SyncCaptureMode.ADAPTER.encodedSizeWithTag(1, resp.capture_mode)
                }
                return size
            }

            override fun encode(writer: ReverseProtoWriter, resp: GetSyncCaptureModeResp) {
                writer.writeBytes(resp.unknownFields)
                // The reverse writer gets the unknown bytes first, so they end up after tag 1 in
                // the final output.
                if (resp.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) {
                    SyncCaptureMode.ADAPTER.encodeWithTag(writer, 1, resp.capture_mode)
                }
            }

            override fun encode(writer: ProtoWriter, resp: GetSyncCaptureModeResp) {
                if (resp.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) {
                    SyncCaptureMode.ADAPTER.encodeWithTag(writer, 1, resp.capture_mode)
                }
                writer.writeBytes(resp.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetSyncCaptureModeResp {
                // Decoding starts from the default so that a message without tag 1 decodes to
                // SYNC_MODE_UNKNOWN.
                var capture_mode = SyncCaptureMode.SYNC_MODE_UNKNOWN
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> try {
                            // If tag 1 appears more than once, the last mapped value wins.
                            capture_mode = SyncCaptureMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unmapped number leaves capture_mode at its previous value and is
                            // stored as an unknown varint under tag 1, so re-encoding writes it
                            // back.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetSyncCaptureModeResp(
                    capture_mode = capture_mode,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun redact(resp: GetSyncCaptureModeResp): GetSyncCaptureModeResp {
                // Only the unknown bytes are cleared, and the capture mode is kept as is.
                return resp.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
