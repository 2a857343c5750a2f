/*
 * Carries one firmware version string as a proto3 message from ota.proto, with a Wire adapter that
 * sizes, writes and reads it as field 1. Callers get an instance from the constructor, from `copy`
 * or from `newBuilder` and `build`, and the adapter turns it into bytes and back. An empty string
 * is never written, so an empty version and an absent one look the same on the wire, and both
 * decode to "". Bytes under tags other than 1 are kept as unknown fields. They are written back
 * after the known field and are compared by `equals` and `hashCode`, so the message round-trips
 * fields it does not define.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class AppStartTransferFirmwareRequest(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "firmwareVersion",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val firmware_version: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<AppStartTransferFirmwareRequest, AppStartTransferFirmwareRequest.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.firmware_version = firmware_version
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is AppStartTransferFirmwareRequest && unknownFields == other.unknownFields && firmware_version == other.firmware_version
    }

    override fun hashCode(): Int {
        // `hashCode` is a cache field inherited from `Message`, and 0 means it has not been
        // computed yet. A message whose real hash is 0 is recomputed on each call but still
        // returns the same value.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + firmware_version.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Runs `sanitize` on the version so that commas or braces inside it are escaped and cannot be
     * mistaken for the separators of this summary.
     */
    override fun toString(): String =
        mutableListOf<String>().apply { add("firmware_version=${sanitize(firmware_version)}") }
            .joinToString(", ", prefix = "AppStartTransferFirmwareRequest{", postfix = "}")

    fun copy(
        firmware_version: String = this.firmware_version,
        unknownFields: ByteString = this.unknownFields
    ): AppStartTransferFirmwareRequest = AppStartTransferFirmwareRequest(firmware_version, unknownFields)

    class Builder internal constructor() : Message.Builder<AppStartTransferFirmwareRequest, Builder>() {
        @JvmField
        var firmware_version: String = ""
        override fun build(): AppStartTransferFirmwareRequest = AppStartTransferFirmwareRequest(
            firmware_version, buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AppStartTransferFirmwareRequest> = object : ProtoAdapter<AppStartTransferFirmwareRequest>(
            FieldEncoding.LENGTH_DELIMITED, AppStartTransferFirmwareRequest::class,
            "type.googleapis.com/insta360.messages.fc.AppStartTransferFirmwareRequest", Syntax.PROTO_3, null, "ota.proto") {
            override fun encodedSize(value: AppStartTransferFirmwareRequest): Int {
                var size = value.unknownFields.size
                // A version of "1.0" adds one tag byte, one length byte and three UTF-8 bytes, 5
                // in all, while "" adds nothing. This must match `encode` exactly, because the
                // size is used to prefix the message length.
                if (value.firmware_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.firmware_version)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AppStartTransferFirmwareRequest) {
                if (value.firmware_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.firmware_version)
                writer.writeBytes(value.unknownFields)
            }

            // `ReverseProtoWriter` fills its buffer from the end. Unknown fields are written first
            // here so they land last, giving the same byte order as the forward `encode`.
            override fun encode(writer: ReverseProtoWriter, value: AppStartTransferFirmwareRequest) {
                writer.writeBytes(value.unknownFields)
                if (value.firmware_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.firmware_version)
            }

            override fun decode(reader: ProtoReader): AppStartTransferFirmwareRequest {
                var firmware_version = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // `nextTag` returns -1 at the end of this message's bytes. If tag 1 appears
                    // twice, the last value read wins.
                    if (tag == -1) break
                    when (tag) {
                        1 -> firmware_version = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from `beginMessage` must be passed back here. The call returns the
                // bytes gathered by `readUnknownField` for tags the loop did not recognise.
                return AppStartTransferFirmwareRequest(
                    firmware_version, reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction only drops unknown fields. `firmware_version` is copied through unchanged.
            override fun redact(value: AppStartTransferFirmwareRequest): AppStartTransferFirmwareRequest =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
