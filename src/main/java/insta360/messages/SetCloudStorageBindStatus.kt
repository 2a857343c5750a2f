/*
 * Holds one optional CloudStorageBindParams under field tag 1 as a Wire protobuf message, with a
 * Builder for step-by-step construction and a companion ADAPTER for the wire format. Instances
 * come from the constructor, from Builder.build or from ADAPTER.decode. encodedSize and the two
 * encode methods must agree on the bytes. decode gathers any tag other than 1 into unknownFields
 * so that it is written out again, and redact passes the nested value through its own adapter's
 * redact.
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
 * bind_params is null when tag 1 was absent, and under OMIT_IDENTITY a null value costs no bytes
 * on the wire.
 */
class SetCloudStorageBindStatus(
    @field:WireField(
        adapter = "insta360.messages.CloudStorageBindParams#ADAPTER",
        jsonName = "bindParams",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val bind_params: CloudStorageBindParams? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCloudStorageBindStatus, SetCloudStorageBindStatus.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder uses the camelCase name bindParams for the same value. The unknown bytes are
     * copied too, so build() yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.bindParams = bind_params
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val arrayList = ArrayList<String>()
        // Absent params are skipped, which gives SetCloudStorageBindStatus{} for an empty message.
        if (bind_params != null) {
            arrayList.add("bind_params=$bind_params")
        }
        return arrayList.joinToString(
            prefix = "SetCloudStorageBindStatus{",
            separator = ", ",
            postfix = "}"
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return when (other) {
            !is SetCloudStorageBindStatus -> false
            else -> {
                // Both the nested params and the retained unknown bytes must match.
                unknownFields == other.unknownFields &&
                        bind_params == other.bind_params
            }
        }
    }


    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed.
        // The factor 37 mixes the hash of the unknown bytes with the hash of the params, and the
        // params count as 0 when absent.
        var i = hashCode
        if (i == 0) {
            i = (unknownFields.hashCode() * 37) + (if (bind_params != null) bind_params.hashCode() else 0)
            hashCode = i
        }
        return i
    }

    fun copy(
        bind_params: CloudStorageBindParams? = this.bind_params,
        unknownFields: ByteString = this.unknownFields
    ): SetCloudStorageBindStatus {
        // Any field not passed keeps this instance's value.
        return SetCloudStorageBindStatus(bind_params, unknownFields)
    }


    class Builder : Message.Builder<SetCloudStorageBindStatus, Builder>() {
        @JvmField
        var bindParams: CloudStorageBindParams? = null

        override fun build(): SetCloudStorageBindStatus {
            return SetCloudStorageBindStatus(bindParams, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetCloudStorageBindStatus> = object : ProtoAdapter<SetCloudStorageBindStatus>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCloudStorageBindStatus::class,
            "type.googleapis.com/insta360.messages.SetCloudStorageBindStatus",
            Syntax.PROTO_3,
            null,
            "commands/set_cloud_storage_status.proto"
        ) {


            override fun encodedSize(value: SetCloudStorageBindStatus): Int {
                val size = value.unknownFields.size


                // For example, nested params that encode to 12 bytes add 1 key byte, 1 length byte
                // and 12 body bytes, giving 14 plus any unknown bytes.
                var l = size + (if (value.bind_params != null) CloudStorageBindParams.ADAPTER.encodedSizeWithTag(
                    1, value.bind_params
                ) else 0)

                return l
            }

            override fun encode(writer: ProtoWriter, value: SetCloudStorageBindStatus) {
                // Nothing is written for null params, which matches the 0 counted in encodedSize.
                if (value.bind_params != null) CloudStorageBindParams.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.bind_params
                )
                writer.writeBytes(value.unknownFields)

            }

            // The reverse writer emits back to front, so unknown fields go first.
            override fun encode(writer: ReverseProtoWriter, value: SetCloudStorageBindStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.bind_params != null) CloudStorageBindParams.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.bind_params
                )

            }


            override fun decode(reader: ProtoReader): SetCloudStorageBindStatus {
                var bind_params: CloudStorageBindParams? = null
                val token = reader.beginMessage()
                while (true) {
                    // A tag of -1 stops the loop and returns the message. Tags other than 1 are
                    // passed to reader.readUnknownField.
                    when (val nextTag = reader.nextTag()) {
                        -1 -> return SetCloudStorageBindStatus(
                            bind_params,
                            reader.endMessageAndGetUnknownFields(token)
                        )

                        // The nested adapter reads the length-prefixed body, and a repeated tag 1
                        // overwrites the earlier result.
                        1 -> bind_params = CloudStorageBindParams.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(nextTag)
                    }
                }
            }

            override fun redact(value: SetCloudStorageBindStatus): SetCloudStorageBindStatus {

                // Unknown bytes are always cleared, and null params stay null rather than being
                // replaced by a default.
                return value.copy(
                    bind_params = if (value.bind_params != null) CloudStorageBindParams.ADAPTER.redact(
                        value.bind_params
                    ) else null, unknownFields = ByteString.EMPTY
                )
            }
        }
    }

}
