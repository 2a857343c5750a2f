/*
 * Holds a proto3 response with an unsigned 64-bit timestamp_us at tag 1, an int32 status at tag 2
 * and a repeated string fail_basename at tag 3, plus any unknown field bytes, and moves it to and
 * from the wire through the companion ADAPTER. Instances come from ADAPTER.decode, from the
 * constructor or copy, or from a Builder filled by newBuilder and finished by build. A zero
 * timestamp, a zero status and an empty list are never written, so after decoding they look the
 * same as absent fields. The hash is computed once and then cached in the inherited hashCode
 * field.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * timestamp_us is a Long read and written as UINT64. A wire value above Long.MAX_VALUE lands here
 * as a negative number, and any negative Long is written as a ten-byte varint.
 */
class DeleteUOMFilesResp(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField
    val timestamp_us: Long = 0L,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField
    val status: Int = 0,
    fail_basename: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteUOMFilesResp, DeleteUOMFilesResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The stored list is the result of immutableCopyOf, labelled with the field name, rather than
     * the constructor argument itself. This property is what equals, hashCode, toString and both
     * encoders read.
     */
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "failBasename", label = WireField.Label.REPEATED, schemaIndex = 2, tag = 3) @JvmField
    val fail_basename: List<String> = immutableCopyOf("fail_basename", fail_basename)

    /**
     * Every field goes into the Builder, including the unknown bytes. The Builder names the
     * timestamp field timestamp, and its list field receives this message's list as is.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp = this.timestamp_us
        builder.status = this.status
        builder.failBasename = this.fail_basename
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Each argument defaults to the current value, so copy(status = 1) changes only the status and
     * keeps the other fields and the unknown bytes.
     */
    fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        fail_basename: List<String> = this.fail_basename,
        unknownFields: ByteString = this.unknownFields
    ): DeleteUOMFilesResp = DeleteUOMFilesResp(timestamp_us, status, fail_basename, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is DeleteUOMFilesResp) {
            return false
        }
        // Unknown bytes take part in equality, so a message decoded with an extra tag differs from
        // one built with the same three fields.
        if (unknownFields != other.unknownFields) {
            return false
        }
        if (timestamp_us != other.timestamp_us) {
            return false
        }
        if (status != other.status) {
            return false
        }
        if (fail_basename != other.fail_basename) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // super.hashCode stays 0 until the hash is first computed. A hash that happens to be 0 is
        // recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 before adding the next field, so the order unknownFields,
            // timestamp_us, status, fail_basename determines the value.
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + fail_basename.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val items = mutableListOf<String>()
        items.add("timestamp_us=$timestamp_us")
        items.add("status=$status")
        // Both scalars are always printed, even at 0, while the list is printed only when it has
        // entries.
        if (fail_basename.isNotEmpty()) {
            items.add("fail_basename=${sanitize(fail_basename)}")
        }
        return items.joinToString(prefix = "DeleteUOMFilesResp{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<DeleteUOMFilesResp> = object : ProtoAdapter<DeleteUOMFilesResp>(
            FieldEncoding.LENGTH_DELIMITED,
            DeleteUOMFilesResp::class,
            "type.googleapis.com/insta360.messages.fc.DeleteUOMFilesResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Only the unknown bytes are dropped; timestamp_us, status and fail_basename are all
            // kept.
            override fun redact(value: DeleteUOMFilesResp): DeleteUOMFilesResp = value.copy(unknownFields = ByteString.EMPTY)

            // The reverse writer takes fields from the last tag to the first.
            override fun encode(reverseWriter: ReverseProtoWriter, value: DeleteUOMFilesResp) {
                // The unknown bytes go in first, so they end up last in the output, where the
                // forward encode also places them.
                reverseWriter.writeBytes(value.unknownFields)
                // An empty list writes nothing. Each string is written as its own tag-3 entry with
                // a length prefix, so ["a","bc"] takes 3 + 4 = 7 bytes.
                ProtoAdapter.STRING.asRepeated().encodeWithTag(reverseWriter, 3, value.fail_basename)
                if (value.status != 0) {
                    ProtoAdapter.INT32.encodeWithTag(reverseWriter, 2, value.status)
                }
                if (value.timestamp_us != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(reverseWriter, 1, java.lang.Long.valueOf(value.timestamp_us))
                }
            }

            override fun encode(writer: ProtoWriter, value: DeleteUOMFilesResp) {
                // Fields are written in tag order and zero scalars are skipped. For example,
                // timestamp_us = 5 with status = 0 and no names gives the bytes 08 05, followed by
                // any unknown bytes.
                if (value.timestamp_us != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(writer, 1, java.lang.Long.valueOf(value.timestamp_us))
                }
                if (value.status != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                }
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.fail_basename)
                writer.writeBytes(value.unknownFields)
            }

            // Applies the same non-zero tests as encode, so the count matches the bytes written.
            // With timestamp_us = 5, status = 300 and no names it gives 2 + 3 = 5, plus the
            // unknown bytes.
            override fun encodedSize(value: DeleteUOMFilesResp): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) {
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(1, java.lang.Long.valueOf(value.timestamp_us))
                }
                if (value.status != 0) {
                    size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                }
                return size + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(3, value.fail_basename)
            }

            override fun decode(reader: ProtoReader): DeleteUOMFilesResp {
                var timestampUs = 0L
                var status = 0
                val failBasename = ArrayList<String>()
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once the bytes of this message are used up, which ends
                    // the loop.
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // A repeated tag 1 or 2 overwrites the earlier value, so the last one read
                    // wins. Tag 3 appends, keeping wire order. Any other tag goes through
                    // readUnknownField and comes back from endMessageAndGetUnknownFields, so it is
                    // written again on the next encode.
                    when (tag) {
                        1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
                        2 -> status = ProtoAdapter.INT32.decode(reader)
                        3 -> failBasename.add(ProtoAdapter.STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DeleteUOMFilesResp(timestampUs, status, failBasename, reader.endMessageAndGetUnknownFields(token))
            }
        }
    }

    /**
     * The defaults match the message's own, so build() on a fresh Builder gives zero scalars, an
     * empty list and whatever unknown bytes were added.
     */
    class Builder : Message.Builder<DeleteUOMFilesResp, Builder>() {
        @JvmField
        var timestamp: Long = 0L

        @JvmField
        var status: Int = 0

        @JvmField
        var failBasename: List<String> = emptyList()

        override fun build(): DeleteUOMFilesResp = DeleteUOMFilesResp(this.timestamp, this.status, this.failBasename, buildUnknownFields())
    }
}
