/*
 * Holds a reply carrying an optional link-test status and a failed-device count, and converts it
 * to and from protobuf bytes through the companion ADAPTER. Decoding reads tags until the message
 * ends: tag 1 goes to status, tag 2 to Failed_Device, and anything else to unknownFields, so
 * re-encoding passes unrecognised data through. Encoding skips a null status and a zero count.
 * encodedSize applies the same tests, so the computed length matches the bytes written.
 * newBuilder, Builder.build and copy move the same three values between instances, with the
 * builder's failedDevice standing for Failed_Device.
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

class GetCurrentDevLinkTestStatusResp(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.DevLinkTestStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var status: DevLinkTestStatus? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "FailedDevice",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    var Failed_Device: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurrentDevLinkTestStatusResp, GetCurrentDevLinkTestStatusResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the current values into a fresh Builder. Edits made to the builder leave this
     * instance untouched until build creates a new message.
     */
    override fun newBuilder(): Builder = Builder().apply {
        status = this@GetCurrentDevLinkTestStatusResp.status
        failedDevice = this@GetCurrentDevLinkTestStatusResp.Failed_Device
        addUnknownFields(this@GetCurrentDevLinkTestStatusResp.unknownFields)
    }

    /**
     * Equality needs matching unknown bytes, status and count. A decoded message that kept an
     * unrecognised tag therefore differs from one built with the same known fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetCurrentDevLinkTestStatusResp) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        return Failed_Device == other.Failed_Device
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each field is added after multiplying by 37, so the result depends on field order; a
            // null status contributes 0.
            result = result * 37 + (status?.hashCode() ?: 0)
            result = result * 37 + Failed_Device.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * A null status is left out of the text, while the count is always shown, even when it is 0.
     */
    override fun toString(): String = buildList {
        status?.let { add("status=$it") }
        add("Failed_Device=$Failed_Device")
    }.joinToString(
        prefix = "GetCurrentDevLinkTestStatusResp{",
        separator = ", ",
        postfix = "}"
    )

    fun copy(
        status: DevLinkTestStatus? = this.status,
        Failed_Device: Int = this.Failed_Device,
        unknownFields: ByteString = this.unknownFields
    ): GetCurrentDevLinkTestStatusResp = GetCurrentDevLinkTestStatusResp(status, Failed_Device, unknownFields)

    class Builder : Message.Builder<GetCurrentDevLinkTestStatusResp, Builder>() {
        @JvmField
        var status: DevLinkTestStatus? = null

        @JvmField
        var failedDevice: Int = 0

        // Unknown fields added through the builder are collected by buildUnknownFields and
        // attached to the new message.
        override fun build(): GetCurrentDevLinkTestStatusResp =
            GetCurrentDevLinkTestStatusResp(status, failedDevice, buildUnknownFields())
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<GetCurrentDevLinkTestStatusResp> = object :
            ProtoAdapter<GetCurrentDevLinkTestStatusResp>(
                FieldEncoding.LENGTH_DELIMITED,
                GetCurrentDevLinkTestStatusResp::class,
                "type.googleapis.com/insta360.messages.GetCurrentDevLinkTestStatusResp",
                Syntax.PROTO_3,
                null,
                "commands/get_devlink_test_status.proto"
            ) {
            // Returns the exact byte count encode will produce. For example, Failed_Device = 3
            // costs one key byte (field 2 as a varint, 0x10) plus one value byte, 2 in total. A
            // value of 300 costs 1 + 2 = 3.
            override fun encodedSize(value: GetCurrentDevLinkTestStatusResp): Int {
                var size = value.unknownFields.size
                val status = value.status
                if (status != null) {
                    size += DevLinkTestStatus.ADAPTER.encodedSizeWithTag(1, status)
                }
                val failedDevice = value.Failed_Device
                // Zero is the proto3 default for this field, so it is not written; a decoder that
                // finds no tag 2 gets 0 back.
                if (failedDevice != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, failedDevice)
                }
                return size
            }

            // The reverse writer takes the unknown fields first, then the fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: GetCurrentDevLinkTestStatusResp) {
                writer.writeBytes(value.unknownFields)
                val failedDevice = value.Failed_Device
                if (failedDevice != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, failedDevice)
                }
                val status = value.status
                if (status != null) {
                    DevLinkTestStatus.ADAPTER.encodeWithTag(writer, 1, status)
                }
            }

            // Writes in ascending tag order with the unknown bytes last, the same layout the
            // reverse writer produces.
            override fun encode(writer: ProtoWriter, value: GetCurrentDevLinkTestStatusResp) {
                val status = value.status
                if (status != null) {
                    DevLinkTestStatus.ADAPTER.encodeWithTag(writer, 1, status)
                }
                val failedDevice = value.Failed_Device
                if (failedDevice != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, failedDevice)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetCurrentDevLinkTestStatusResp {
                val token = reader.beginMessage()
                var status: DevLinkTestStatus? = null
                var failedDevice = 0
                // nextTag returns -1 at the end of this message. If a tag repeats in the input,
                // each occurrence overwrites the earlier value, so the last one wins.
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> status = DevLinkTestStatus.ADAPTER.decode(reader)
                        2 -> failedDevice = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be handed back here; it closes this message's
                // bounds and returns the bytes skipped by readUnknownField.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return GetCurrentDevLinkTestStatusResp(status, failedDevice, unknownFields)
            }

            // Redaction passes status through its own adapter's redact, keeps the count as it is
            // and drops all unknown bytes.
            override fun redact(value: GetCurrentDevLinkTestStatusResp): GetCurrentDevLinkTestStatusResp =
                value.copy(
                    status = value.status?.let { status ->
                        DevLinkTestStatus.ADAPTER.redact(status)
                    },
                    unknownFields = ByteString.EMPTY
                )
        }

        private const val serialVersionUID: Long = 0L
    }
}
