/*
 * Holds one optional nested upload-parameters message and converts it to and from protobuf bytes
 * through ADAPTER, which the Message base class receives as its codec. Decoding reads tags until
 * the reader reports -1. It keeps tag 1 as the nested value and gathers every other field as raw
 * unknown bytes. Those bytes are carried on the message and written back out, so fields this class
 * does not model survive a round trip. Both encoders and encodedSize skip the field when it is
 * null, and Builder and newBuilder move the same two values between mutable and message form.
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

class SetCloudStorageUploadStatus(
    upload_params: CloudStorageUploadParams? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCloudStorageUploadStatus, SetCloudStorageUploadStatus.Builder>(ADAPTER, unknownFields) {
    /**
     * With OMIT_IDENTITY, null is the default value and is left off the wire entirely rather than
     * written as an empty record.
     */
    @field:WireField(
        adapter = "insta360.messages.CloudStorageUploadParams#ADAPTER",
        jsonName = "uploadParams",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var upload_params: CloudStorageUploadParams?

    init {
        this.upload_params = upload_params
    }

    fun copy(upload_params: CloudStorageUploadParams? = this.upload_params, unknownFields: ByteString = this.unknownFields): SetCloudStorageUploadStatus {
        return SetCloudStorageUploadStatus(upload_params, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetCloudStorageUploadStatus) return false
        // Unknown bytes count toward equality, so two messages with equal upload_params but
        // different preserved unknown fields are unequal; the nested comparison uses that
        // message's own equals.
        return unknownFields == other.unknownFields && upload_params == other.upload_params
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            // Example: with unknown-field hash h and upload_params null, the result is h*37 + 0 =
            // h*37.
            result = unknownFields.hashCode() * 37
            result = result + (upload_params?.hashCode() ?: 0)
            // The value is stored into the inherited hashCode field as well as being returned.
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uploadParams = upload_params
        // The preserved unknown bytes are copied in so that build() can put them back on the new
        // message.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // A null value leaves the list empty, which gives the string
        // SetCloudStorageUploadStatus{}.
        if (upload_params != null) {
            result += "upload_params=$upload_params"
        }
        return result.joinToString(prefix = "SetCloudStorageUploadStatus{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<SetCloudStorageUploadStatus> = object : ProtoAdapter<SetCloudStorageUploadStatus>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCloudStorageUploadStatus::class,
            "type.googleapis.com/insta360.messages.SetCloudStorageUploadStatus",
            Syntax.PROTO_3,
            null,
            "commands/set_cloud_storage_status.proto"
        ) {
            // The reverse writer takes unknown fields first, then fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, value: SetCloudStorageUploadStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.upload_params != null) CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 1, value.upload_params)
            }

            override fun decode(reader: ProtoReader): SetCloudStorageUploadStatus {
                var uploadParams: CloudStorageUploadParams? = null
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If tag 1 appears more than once, the later value replaces the earlier
                        // one rather than being merged with it.
                        1 -> uploadParams = CloudStorageUploadParams.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields returns the bytes collected by readUnknownField
                // for every tag this class does not recognize.
                return SetCloudStorageUploadStatus(uploadParams, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: SetCloudStorageUploadStatus) {
                // Forward order writes tag 1 first and the unknown bytes last, which is the same
                // byte order the reverse encoder ends up producing.
                if (value.upload_params != null) CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 1, value.upload_params)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: SetCloudStorageUploadStatus): Int {
                var size = value.unknownFields.size
                // This must keep the same null check as both encoders, because this size is what a
                // parent message uses as the length prefix when this one is nested.
                if (value.upload_params != null) size += CloudStorageUploadParams.ADAPTER.encodedSizeWithTag(1, value.upload_params)
                return size
            }

            override fun redact(value: SetCloudStorageUploadStatus): SetCloudStorageUploadStatus {
                // Redaction drops the unknown bytes and hands the nested message to its own
                // adapter's redact; a null value stays null.
                return value.copy(
                    upload_params = value.upload_params?.let { CloudStorageUploadParams.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    class Builder : Message.Builder<SetCloudStorageUploadStatus, Builder>() {
        @JvmField var uploadParams: CloudStorageUploadParams? = null

        override fun build(): SetCloudStorageUploadStatus {
            // buildUnknownFields returns the bytes added through addUnknownFields, including those
            // copied in by newBuilder.
            return SetCloudStorageUploadStatus(uploadParams, buildUnknownFields())
        }
    }
}
