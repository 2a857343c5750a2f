/*
 * A protobuf reply message carrying one nested TimeRecInfo at tag 1, with the Wire runtime's
 * builder, copy and ADAPTER. The nested value is nullable, and null stands for absent: it is
 * skipped when sizing and writing, stays null when tag 1 is missing on read, and is left out of
 * toString. Sizing, encoding, decoding and redaction of the nested value are handed to
 * TimeRecInfo.ADAPTER. Unknown bytes are kept and written back after the known field.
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

class GetTimeRecOptionsResp(
    value_: TimeRecInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetTimeRecOptionsResp, GetTimeRecOptionsResp.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * declaredName records the schema field name, value, while the Kotlin property and the Builder
     * field use value_.
     */
    @field:WireField(
        adapter = "insta360.messages.TimeRecInfo#ADAPTER",
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val value_: TimeRecInfo? = value_

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.value_ = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean =
        when {
            other === this -> true
            // Nested equality is handed to TimeRecInfo's equals, and two null values compare
            // equal.
            other is GetTimeRecOptionsResp -> unknownFields == other.unknownFields &&
                    value_ == other.value_
            else -> false
        }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // A null value contributes 0, so an absent value and one whose hash is 0 give the same
            // result. Example: unknown bytes hashing to h and a null value give h * 37.
            result = result * 37 + (value_?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // When the value is absent, the text is just GetTimeRecOptionsResp{}.
        if (value_ != null) result.add("value_=$value_")
        return result.joinToString(prefix = "GetTimeRecOptionsResp{", separator = ", ", postfix = "}")
    }

    fun copy(value_: TimeRecInfo? = this.value_, unknownFields: ByteString = this.unknownFields):
            GetTimeRecOptionsResp = GetTimeRecOptionsResp(value_, unknownFields)

    class Builder : Message.Builder<GetTimeRecOptionsResp, Builder>() {
        @JvmField
        var value_: TimeRecInfo? = null

        override fun build() = GetTimeRecOptionsResp(value_, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetTimeRecOptionsResp> =
            object : ProtoAdapter<GetTimeRecOptionsResp>(
                FieldEncoding.LENGTH_DELIMITED,
                GetTimeRecOptionsResp::class,
                "type.googleapis.com/insta360.messages.GetTimeRecOptionsResp",
                Syntax.PROTO_3,
                null,
                "commands/get_time_rec_cfg.proto"
            ) {

                override fun encodedSize(resp: GetTimeRecOptionsResp): Int {
                    var size = resp.unknownFields.size
                    // The nested value's size, tag included, comes from TimeRecInfo's own adapter.
                    // A null value adds nothing, so a default message sizes to its unknown byte
                    // count.
                    if (resp.value_ != null) size += TimeRecInfo.ADAPTER.encodedSizeWithTag(1, resp.value_)
                    return size
                }

                override fun encode(writer: ProtoWriter, resp: GetTimeRecOptionsResp) {
                    // The null check here must match encodedSize, so the bytes written equal the
                    // size reported.
                    if (resp.value_ != null) TimeRecInfo.ADAPTER.encodeWithTag(writer, 1, resp.value_)
                    writer.writeBytes(resp.unknownFields)
                }

                // The reverse writer is filled back to front, so unknown fields go first.
                override fun encode(writer: ReverseProtoWriter, resp: GetTimeRecOptionsResp) {
                    writer.writeBytes(resp.unknownFields)
                    if (resp.value_ != null) TimeRecInfo.ADAPTER.encodeWithTag(writer, 1, resp.value_)
                }

                override fun decode(reader: ProtoReader): GetTimeRecOptionsResp {
                    // Starts as null, so a message without tag 1 decodes to an absent value rather
                    // than an empty TimeRecInfo.
                    var value_: TimeRecInfo? = null
                    val token = reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            // A repeated tag 1 replaces the earlier value; the two are not merged.
                            1 -> value_ = TimeRecInfo.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return GetTimeRecOptionsResp(value_, reader.endMessageAndGetUnknownFields(token))
                }

                // Redaction goes into the nested value through its adapter, so TimeRecInfo's own
                // redaction applies here too. A null value stays null.
                override fun redact(resp: GetTimeRecOptionsResp): GetTimeRecOptionsResp =
                    resp.copy(
                        value_ = resp.value_?.let { TimeRecInfo.ADAPTER.redact(it) },
                        unknownFields = ByteString.EMPTY
                    )
            }

        private const val serialVersionUID: Long = 0L
    }
}
