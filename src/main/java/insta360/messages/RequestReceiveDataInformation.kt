/*
 * Holds one proto3 message of four fields (two unsigned 32-bit indexes, a string identifier and a
 * DataSourceType) as an immutable Wire Message, along with the raw bytes of any fields it does not
 * recognise. Builder and copy create new instances; ADAPTER converts between instances and
 * protobuf bytes. Both encode paths and encodedSize leave out a field whose value equals its
 * default. decode reads tags until the reader signals the end of the message, and it stores
 * unrecognised tags and enum numbers as unknown fields so they are written back out on re-encode.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Each default matches the proto3 default, so a field set to 0, "" or DATA_SOURCE_TYPE_UNKNOWN is
 * never written and decodes the same as an absent field. The uint32 fields are held in a signed
 * Int, so wire values above Int.MAX_VALUE show up as negative numbers.
 */
class RequestReceiveDataInformation(
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "currentDataIndex",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val current_data_index: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "imageIdentifier",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val image_identifier: String = "",
    @WireField(
        adapter = "insta360.messages.DataSourceType#ADAPTER",
        jsonName = "dataType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val data_type: DataSourceType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "requestDataIndex",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val request_data_index: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RequestReceiveDataInformation, RequestReceiveDataInformation.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * Copies every field and the unknown bytes, so calling build() with no changes in between
     * gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.currentDataIndex = this.current_data_index
        builder.imageIdentifier = this.image_identifier
        builder.dataType = this.data_type
        builder.requestDataIndex = this.request_data_index
        builder.addUnknownFields(this.unknownFields)
        return builder
    }

    /**
     * Mutable counterpart of the message; its fields start at the same defaults as the
     * constructor, so any field left unset builds as its proto3 default.
     */
    class Builder : Message.Builder<RequestReceiveDataInformation, Builder>() {
        @JvmField
        var currentDataIndex = 0
        @JvmField
        var imageIdentifier: String = ""
        @JvmField
        var dataType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN
        @JvmField
        var requestDataIndex = 0

        /**
         * buildUnknownFields returns the bytes collected through addUnknownFields, which
         * newBuilder fills from the source message.
         */
        override fun build(): RequestReceiveDataInformation {
            return RequestReceiveDataInformation(
                this.currentDataIndex,
                this.imageIdentifier,
                this.dataType,
                this.requestDataIndex,
                this.buildUnknownFields()
            )
        }
    }

    /**
     * Any argument left out keeps this instance's value, including unknownFields; redact relies on
     * this to clear only the unknown bytes.
     */
    fun copy(
        current_data_index: Int = this.current_data_index,
        image_identifier: String = this.image_identifier,
        data_type: DataSourceType = this.data_type,
        request_data_index: Int = this.request_data_index,
        unknownFields: ByteString = this.unknownFields
    ): RequestReceiveDataInformation {
        return RequestReceiveDataInformation(
            current_data_index,
            image_identifier,
            data_type,
            request_data_index,
            unknownFields
        )
    }

    /**
     * Preserved unknown bytes count toward equality, so two messages with identical known fields
     * but different unrecognised data are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is RequestReceiveDataInformation) {
            return false
        }
        if (this.unknownFields != other.unknownFields) {
            return false
        }
        if (this.current_data_index != other.current_data_index) {
            return false
        }
        if (this.image_identifier != other.image_identifier) {
            return false
        }
        if (this.data_type != other.data_type) {
            return false
        }
        return this.request_data_index == other.request_data_index
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not yet computed; a hash
     * that really comes out as 0 is computed again on every call.
     */
    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = this.unknownFields.hashCode()
            result = result * 37 + this.current_data_index.hashCode()
            result = result * 37 + this.image_identifier.hashCode()
            result = result * 37 + this.data_type.hashCode()
            result = result * 37 + this.request_data_index.hashCode()
            this.hashCode = result
        }
        return result
    }

    /**
     * unknownFields are not printed, and the identifier goes through Wire's sanitize before it is
     * added to the text.
     */
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("current_data_index=" + this.current_data_index)
        arrayList.add("image_identifier=" + sanitize(this.image_identifier))
        arrayList.add("data_type=" + this.data_type)
        arrayList.add("request_data_index=" + this.request_data_index)
        return arrayList.joinToString(
            separator = ", ",
            prefix = "RequestReceiveDataInformation{",
            postfix = "}"
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * LENGTH_DELIMITED is the encoding used when this message is nested in another; the type
         * URL names it inside google.protobuf.Any, and data_transport.proto is the source file it
         * declares.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<RequestReceiveDataInformation> =
            object : ProtoAdapter<RequestReceiveDataInformation>(
                FieldEncoding.LENGTH_DELIMITED,
                RequestReceiveDataInformation::class,
                "type.googleapis.com/insta360.messages.RequestReceiveDataInformation",
                Syntax.PROTO_3,
                null,
                "data_transport.proto"
            ) {
                // Must apply exactly the same skip conditions as both encode methods, or a length
                // prefix written from this size would not match the bytes. For example, with only
                // current_data_index = 5 set and no unknown bytes, the size is 2: one byte for the
                // field key and one byte for the varint.
                override fun encodedSize(value: RequestReceiveDataInformation): Int {
                    var size = value.unknownFields.size
                    if (value.current_data_index != 0) {
                        size += UINT32.encodedSizeWithTag(1, value.current_data_index)
                    }
                    if (value.image_identifier != "") {
                        size += STRING.encodedSizeWithTag(2, value.image_identifier)
                    }
                    if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN) {
                        size += DataSourceType.ADAPTER.encodedSizeWithTag(3, value.data_type)
                    }
                    if (value.request_data_index != 0) {
                        size += UINT32.encodedSizeWithTag(4, value.request_data_index)
                    }
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: RequestReceiveDataInformation
                ) {
                    // A field is written only when it differs from its default, following proto3
                    // implicit presence.
                    if (value.current_data_index != 0) {
                        UINT32.encodeWithTag(writer, 1, value.current_data_index)
                    }
                    if (value.image_identifier != "") {
                        STRING.encodeWithTag(writer, 2, value.image_identifier)
                    }
                    if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN) {
                        DataSourceType.ADAPTER.encodeWithTag(writer, 3, value.data_type)
                    }
                    if (value.request_data_index != 0) {
                        UINT32.encodeWithTag(writer, 4, value.request_data_index)
                    }
                    // Unknown bytes go after the known fields, so re-encoding a decoded message
                    // keeps fields from a newer schema.
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer emits fields from last to first.
                override fun encode(
                    writer: ReverseProtoWriter,
                    value: RequestReceiveDataInformation
                ) {
                    // Written first here because this writer builds output back to front; the
                    // final bytes match the forward encode, with unknown fields last.
                    writer.writeBytes(value.unknownFields)
                    if (value.request_data_index != 0) {
                        UINT32.encodeWithTag(writer, 4, value.request_data_index)
                    }
                    if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN) {
                        DataSourceType.ADAPTER.encodeWithTag(writer, 3, value.data_type)
                    }
                    if (value.image_identifier != "") {
                        STRING.encodeWithTag(writer, 2, value.image_identifier)
                    }
                    if (value.current_data_index != 0) {
                        UINT32.encodeWithTag(writer, 1, value.current_data_index)
                    }
                }

                override fun decode(reader: ProtoReader): RequestReceiveDataInformation {
                    // Locals start at the defaults, so a tag that never appears leaves its field
                    // at the proto3 default. If a tag appears more than once, the last value read
                    // wins.
                    var currentDataIndex = 0
                    var imageIdentifier = ""
                    var dataType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN
                    var requestDataIndex = 0
                    // The token marks where this message starts and must be passed to
                    // endMessageAndGetUnknownFields to close it and collect the unknown bytes.
                    val token = reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            1 -> currentDataIndex = UINT32.decode(reader)
                            2 -> imageIdentifier = STRING.decode(reader)
                            // A number with no matching DataSourceType constant leaves dataType at
                            // UNKNOWN. The raw number is stored as a varint unknown field under
                            // tag 3, so encode writes it back through unknownFields.
                            3 -> try {
                                dataType = DataSourceType.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // Unrecognized enum values are kept as unknown fields.
                                reader.addUnknownField(
                                    tag,
                                    FieldEncoding.VARINT,
                                    e.value.toLong()
                                )
                            }

                            4 -> requestDataIndex = UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // The unknown bytes come from the reader, which gathered them from
                    // readUnknownField and addUnknownField while the loop ran.
                    return RequestReceiveDataInformation(
                        currentDataIndex,
                        imageIdentifier,
                        dataType,
                        requestDataIndex,
                        reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // Only the unknown bytes are removed; none of the four fields is marked as
                // redacted, so all of them keep their values.
                override fun redact(
                    value: RequestReceiveDataInformation
                ): RequestReceiveDataInformation {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }
            }
    }
}
