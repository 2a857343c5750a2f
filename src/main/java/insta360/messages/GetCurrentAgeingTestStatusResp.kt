/*
 * Holds a proto3 response with two optional nested messages, an AgeingTestStatus and a
 * DevLinkTestStatus, and converts it to and from protobuf bytes through the Wire runtime. Here
 * null stands for an absent field. The companion ADAPTER writes a field only when it is non-null,
 * and decode leaves it null when its tag never appears. Unrecognised tags are kept as unknown
 * fields and written after the known ones, and redact passes each nested message to its own
 * adapter.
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
 * Both fields default to null, and with OMIT_IDENTITY on a message-typed field a null value is
 * simply not written.
 */
class GetCurrentAgeingTestStatusResp(
    @field:WireField(
        adapter = "insta360.messages.AgeingTestStatus#ADAPTER", label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0, tag = 1
    )
    @JvmField
    var status: AgeingTestStatus? = null,
    @field:WireField(
        adapter = "insta360.messages.DevLinkTestStatus#ADAPTER",
        jsonName = "devlinkerrStatus", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2
    )
    @JvmField
    var devlinkerr_status: DevLinkTestStatus? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurrentAgeingTestStatusResp, GetCurrentAgeingTestStatusResp.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * Assigns the two fields and the unknown fields to a fresh Builder, so calling build() on it
     * without changes gives an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.devlinkerrStatus = devlinkerr_status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetCurrentAgeingTestStatusResp) return false
        // Nested messages are compared with their own equals, two nulls count as equal, and the
        // unknown fields must match too.
        return unknownFields == other.unknownFields
                && status == other.status
                && devlinkerr_status == other.devlinkerr_status
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // A null field contributes 0 before the next multiply by 37.
            result = result * 37 + (status?.hashCode() ?: 0)
            result = result * 37 + (devlinkerr_status?.hashCode() ?: 0)
            this.hashCode = result
        }
        return result
    }

    /**
     * A null field is left out of the text, so an instance with neither field set prints as
     * GetCurrentAgeingTestStatusResp{}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (status != null) result += "status=$status"
        if (devlinkerr_status != null) result += "devlinkerr_status=$devlinkerr_status"
        return result.joinToString(
            prefix = "GetCurrentAgeingTestStatusResp{", separator = ", ",
            postfix = "}"
        )
    }

    /**
     * Parameters default to the current values, and passing null for one of them clears that field
     * in the new instance.
     */
    fun copy(
        status: AgeingTestStatus? = this.status,
        devlinkerr_status: DevLinkTestStatus? = this.devlinkerr_status,
        unknownFields: ByteString = this.unknownFields
    ): GetCurrentAgeingTestStatusResp =
        GetCurrentAgeingTestStatusResp(status, devlinkerr_status, unknownFields)

    /**
     * Fields stay null unless set, and build() passes them through as they are.
     */
    class Builder : Message.Builder<GetCurrentAgeingTestStatusResp, Builder>() {
        @JvmField
        var status: AgeingTestStatus? = null

        @JvmField
        var devlinkerrStatus: DevLinkTestStatus? = null

        override fun build(): GetCurrentAgeingTestStatusResp {
            return GetCurrentAgeingTestStatusResp(status, devlinkerrStatus, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        /**
         * The type URL names this message inside a google.protobuf.Any, and the last argument
         * names the schema file the message comes from.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<GetCurrentAgeingTestStatusResp> = object : ProtoAdapter<GetCurrentAgeingTestStatusResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetCurrentAgeingTestStatusResp::class,
            "type.googleapis.com/insta360.messages.GetCurrentAgeingTestStatusResp",
            Syntax.PROTO_3,
            null,
            "commands/get_ageing_test_status.proto"
        ) {
            override fun encodedSize(value: GetCurrentAgeingTestStatusResp): Int {
                var size = value.unknownFields.size
                // For a nested message, encodedSizeWithTag counts the key, the length prefix and
                // the nested bytes. It must agree with what encode writes, or the parent's length
                // prefix will be wrong.
                if (value.status != null) size += AgeingTestStatus.ADAPTER.encodedSizeWithTag(
                    1,
                    value.status
                )
                if (value.devlinkerr_status != null)
                    size += DevLinkTestStatus.ADAPTER.encodedSizeWithTag(
                        2,
                        value.devlinkerr_status
                    )
                return size
            }

            // Writes status and then devlinkerr_status, in ascending tag order. With both null and
            // no unknown fields, nothing is written.
            override fun encode(writer: ProtoWriter, value: GetCurrentAgeingTestStatusResp) {
                if (value.status != null) AgeingTestStatus.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.status
                )
                if (value.devlinkerr_status != null)
                    DevLinkTestStatus.ADAPTER.encodeWithTag(writer, 2, value.devlinkerr_status)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, value: GetCurrentAgeingTestStatusResp) {
                // Unknown fields are written first here because the reverse writer builds the
                // output from its end, which leaves them last, as in the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.devlinkerr_status != null)
                    DevLinkTestStatus.ADAPTER.encodeWithTag(writer, 2, value.devlinkerr_status)
                if (value.status != null) AgeingTestStatus.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.status
                )
            }

            override fun decode(reader: ProtoReader): GetCurrentAgeingTestStatusResp {
                var status: AgeingTestStatus? = null
                var devlinkerr_status: DevLinkTestStatus? = null
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // Each nested adapter reads the length-delimited bytes of its own message.
                        // If tag 1 repeats, the later status replaces the earlier one rather than
                        // merging into it.
                        1 -> status = AgeingTestStatus.ADAPTER.decode(reader)
                        2 -> devlinkerr_status = DevLinkTestStatus.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // A tag that never appeared leaves its field null, so an empty input yields a
                // message with both fields null.
                return GetCurrentAgeingTestStatusResp(
                    status, devlinkerr_status,
                    reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Each non-null nested message is replaced by the result of its own adapter's redact,
            // nulls stay null, and unknown fields are dropped.
            override fun redact(value: GetCurrentAgeingTestStatusResp): GetCurrentAgeingTestStatusResp =
                value.copy(
                    status = value.status?.let { AgeingTestStatus.ADAPTER.redact(it) },
                    devlinkerr_status = value.devlinkerr_status?.let {
                        DevLinkTestStatus.ADAPTER.redact(
                            it
                        )
                    },
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
