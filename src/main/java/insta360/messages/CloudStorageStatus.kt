/*
 * Holds an optional bind-parameters message and an optional upload-parameters message as a proto3
 * Wire message, and converts it to and from protobuf bytes through the ADAPTER in its companion.
 * Decoding reads tags 1 and 2 into the two fields and keeps every other field as raw unknown
 * bytes. Both encoders write those bytes back, so unrecognised data survives a decode and
 * re-encode. The builder and copy each rebuild an instance from the two fields plus the unknown
 * bytes, and redact goes through copy to strip those bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import kotlin.jvm.internal.Reflection
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 云存储的绑定参数和上传参数
 */
class CloudStorageStatus(
        @WireField(adapter = "insta360.messages.CloudStorageBindParams#ADAPTER", jsonName = "bindParams", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
        @JvmField val bind_params: CloudStorageBindParams? = null,

        @WireField(adapter = "insta360.messages.CloudStorageUploadParams#ADAPTER", jsonName = "uploadParams", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
        @JvmField val upload_params: CloudStorageUploadParams? = null,

        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloudStorageStatus, CloudStorageStatus.CloudStorageStatusBuilder>(ADAPTER, unknownFields) {
    /**
     * Seeds the builder with both fields and the retained unknown bytes, so calling build() on an
     * unmodified builder yields an instance equal to this one.
     */
    override fun newBuilder(): CloudStorageStatusBuilder {
        val builder = CloudStorageStatusBuilder()
        builder.bindParams = bind_params
        builder.uploadParams = upload_params
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is CloudStorageStatus) {
            return false
        }
        val ownUnknownFields = unknownFields
        val status = other
        // Unknown bytes take part in equality, so two instances with the same known fields but
        // different unrecognised data are not equal.
        if (ownUnknownFields != status.unknownFields) {
            return false
        }
        if (this.bind_params != status.bind_params) {
            return false
        }
        if (this.upload_params != status.upload_params) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // The cached value 0 means not yet computed, so a result that happens to be 0 is
        // recomputed on each call. For example, an unknown-bytes hash of 1, a bind hash of 2 and
        // no upload params give (1*37+2)*37+0 = 1443.
        var hashCode = this.hashCode
        if (hashCode == 0) {
            val i = unknownFields.hashCode()
            val i1 = i * 37 + (bind_params?.hashCode() ?: 0)
            val i2 = i1 * 37 + (upload_params?.hashCode() ?: 0)
            this.hashCode = i2
            return i2
        }
        return hashCode
    }

    override fun toString(): String {
        // Null fields are left out, so a message with neither field prints as
        // CloudStorageStatus{}.
        val collection: MutableCollection<String> = ArrayList()
        if (bind_params != null) {
            collection.add("bind_params=$bind_params")
        }
        if (upload_params != null) {
            collection.add("upload_params=$upload_params")
        }
        return collection.joinToString(", ", prefix = "CloudStorageStatus{", postfix = "}")
    }

    /**
     * Mutable counterpart filled by newBuilder; build() hands the collected unknown bytes to the
     * new instance.
     */
    class CloudStorageStatusBuilder : Message.Builder<CloudStorageStatus, CloudStorageStatusBuilder>() {
        @JvmField
        var bindParams: CloudStorageBindParams? = null
        @JvmField
        var uploadParams: CloudStorageUploadParams? = null
        override fun build(): CloudStorageStatus {
            return CloudStorageStatus(bindParams, uploadParams, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CloudStorageStatus> = object : ProtoAdapter<CloudStorageStatus>(
                FieldEncoding.LENGTH_DELIMITED,
                Reflection.getOrCreateKotlinClass(CloudStorageStatus::class.java),
                "type.googleapis.com/insta360.messages.CloudStorageStatus",
                Syntax.PROTO_3,
                null,
                "cloud_storage.proto"
        ) {
            // The reverse writer fills its buffer from the end, so parts are written in the
            // opposite order to the forward encoder. Writing unknown bytes, then tag 2, then tag 1
            // gives the output order tag 1, tag 2, unknown bytes.
            override fun encode(writer: ReverseProtoWriter, value: CloudStorageStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.upload_params != null) {
                    CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 2, value.upload_params)
                }
                if (value.bind_params != null) {
                    CloudStorageBindParams.ADAPTER.encodeWithTag(writer, 1, value.bind_params)
                }
            }

            // Null fields are not written at all, which matches the OMIT_IDENTITY label, and the
            // unknown bytes go last.
            override fun encode(writer: ProtoWriter, value: CloudStorageStatus) {
                if (value.bind_params != null) {
                    CloudStorageBindParams.ADAPTER.encodeWithTag(writer, 1, value.bind_params)
                }
                if (value.upload_params != null) {
                    CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 2, value.upload_params)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Must equal exactly what both encoders write: the unknown bytes plus each non-null
            // field with its tag and length prefix.
            override fun encodedSize(value: CloudStorageStatus): Int {
                var i = value.unknownFields.size
                if (value.bind_params != null) {
                    i += CloudStorageBindParams.ADAPTER.encodedSizeWithTag(1, value.bind_params)
                }
                if (value.upload_params != null) {
                    i += CloudStorageUploadParams.ADAPTER.encodedSizeWithTag(2, value.upload_params)
                }
                return i
            }

            // Redacts each nested message through its own adapter and drops all unknown bytes, so
            // no unrecognised data passes into the redacted copy.
            override fun redact(value: CloudStorageStatus): CloudStorageStatus {
                return value.copy(
                        bind_params = value.bind_params?.let {
                            CloudStorageBindParams.ADAPTER.redact(it)
                        },
                        upload_params = value.upload_params?.let {
                            CloudStorageUploadParams.ADAPTER.redact(it)
                        },
                        unknownFields = ByteString.EMPTY
                )
            }

            override fun decode(reader: ProtoReader): CloudStorageStatus {
                // The token from beginMessage must be handed back to
                // endMessageAndGetUnknownFields, which returns the bytes gathered by
                // readUnknownField.
                val token = reader.beginMessage()
                var bind_params: CloudStorageBindParams? = null
                var upload_params: CloudStorageUploadParams? = null
                while (true) {
                    val nextTag = reader.nextTag()
                    // -1 marks the end of this message's bytes.
                    if (nextTag == -1) {
                        break
                    }
                    when (nextTag) {
                        1 -> {
                            // If tag 1 appears more than once, each later value replaces the
                            // earlier one rather than being merged into it.
                            bind_params = CloudStorageBindParams.ADAPTER.decode(reader)
                        }
                        2 -> {
                            upload_params = CloudStorageUploadParams.ADAPTER.decode(reader)
                        }
                        else -> reader.readUnknownField(nextTag)
                    }
                }
                return CloudStorageStatus(bind_params, upload_params, reader.endMessageAndGetUnknownFields(token))
            }
        }
    }
    /**
     * Each argument defaults to the current value, so callers such as redact name only what they
     * change.
     */
    fun copy(bind_params: CloudStorageBindParams? = this.bind_params, upload_params: CloudStorageUploadParams? = this.upload_params, unknownFields: ByteString = this.unknownFields): CloudStorageStatus {
        return CloudStorageStatus(bind_params, upload_params, unknownFields)
    }

}
