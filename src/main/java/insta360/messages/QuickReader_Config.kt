/*
 * Carries two proto3 uint32 settings and serializes them with the Wire runtime through the
 * companion ADAPTER. Both fields are public mutable vars, so an instance can be changed in place
 * after decoding, and equals and hashCode read the current values on each call. Builder and
 * newBuilder() copy the two fields and the unknown bytes in both directions, and copy() makes a
 * new instance with any field replaced. A field left at 0 is never written, and tags the decoder
 * does not recognise are kept in unknownFields and written after the known fields.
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
 * Each field is decoded as UINT32 into a signed Int, so a wire value above 2147483647 appears
 * negative here while its bits are kept for re-encoding. Setting a field back to 0 drops it from
 * the next encoding.
 */
class QuickReader_Config(
        @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "delSourceFile", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
        @JvmField
        var del_source_file: Int = 0,
        @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "disableQuickreader", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
        @JvmField
        var disable_quickreader: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<QuickReader_Config, QuickReader_Config.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.del_source_file = del_source_file;
        builder.disable_quickreader = disable_quickreader;
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes count toward equality, so a decoded message equals one built with the same two
     * values only if their kept unknown bytes also match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is QuickReader_Config) return false
        if (unknownFields != other.unknownFields) return false
        if (del_source_file != other.del_source_file) return false
        if (disable_quickreader != other.disable_quickreader) return false
        return true
    }

    /**
     * Combines the hash codes as (u*37 + d)*37 + q for unknownFields, del_source_file and
     * disable_quickreader. An Int's hash code is its own value, so with values 1 and 0 this is
     * (u*37 + 1)*37 + 0. The result is also written to the base class's hashCode field.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + del_source_file.hashCode()
            result = result * 37 + disable_quickreader.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString() = "QuickReader_Config{${mutableListOf<String>().apply {
        add("del_source_file=$del_source_file")
        add("disable_quickreader=$disable_quickreader")
    }.joinToString(separator = ", ")}}"

    fun copy(
            del_source_file: Int = this.del_source_file,
            disable_quickreader: Int = this.disable_quickreader,
            unknownFields: ByteString = this.unknownFields
    ): QuickReader_Config = QuickReader_Config(del_source_file, disable_quickreader, unknownFields)

    /**
     * Builder fields start at 0, the same default that the constructor and decode use, and build()
     * attaches whatever unknown bytes were added, such as those copied in by newBuilder().
     */
    class Builder : Message.Builder<QuickReader_Config, Builder>() {
        @JvmField
        var del_source_file: Int = 0

        @JvmField
        var disable_quickreader: Int = 0

        override fun build() = QuickReader_Config(
                del_source_file = del_source_file,
                disable_quickreader = disable_quickreader,
                unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * LENGTH_DELIMITED is the encoding used when this message is nested in another. The type
         * URL identifies the message when it is packed in google.protobuf.Any, and the last
         * argument gives the .proto source path.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<QuickReader_Config> = object : ProtoAdapter<QuickReader_Config>(
            FieldEncoding.LENGTH_DELIMITED, 
            QuickReader_Config::class, 
            "type.googleapis.com/insta360.messages.QuickReader_Config", 
            Syntax.PROTO_3, 
            null, 
            "commands/quickread_config.proto"
        ) {
            // Sizes only non-zero fields, matching encode. For example, del_source_file = 1 costs
            // 2 bytes (a key byte for tag 1 plus a one-byte varint), while 300 costs 3 because it
            // needs a two-byte varint.
            override fun encodedSize(value: QuickReader_Config): Int {
                var size = value.unknownFields.size
                if (value.del_source_file != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.del_source_file)
                if (value.disable_quickreader != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.disable_quickreader)
                return size
            }

            override fun encode(writer: ProtoWriter, value: QuickReader_Config) {
                if (value.del_source_file != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.del_source_file)
                if (value.disable_quickreader != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.disable_quickreader)
                writer.writeBytes(value.unknownFields)
            }

            // Fields are written in reverse, with unknown bytes first and tag 1 last, because
            // ReverseProtoWriter prepends. The finished bytes match the forward encode's order.
            override fun encode(writer: ReverseProtoWriter, value: QuickReader_Config) {
                writer.writeBytes(value.unknownFields)
                if (value.disable_quickreader != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.disable_quickreader)
                if (value.del_source_file != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.del_source_file)
            }

            // A missing tag leaves 0, and a repeated tag keeps its last value. Any other tag is
            // copied by forEachTag into the unknownFields it returns.
            override fun decode(reader: ProtoReader): QuickReader_Config {
                var del_source_file: Int = 0
                var disable_quickreader: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> del_source_file = ProtoAdapter.UINT32.decode(reader)
                        2 -> disable_quickreader = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return QuickReader_Config(del_source_file = del_source_file, disable_quickreader = disable_quickreader, unknownFields = unknownFields)
            }

            // Only the unknown bytes are removed; both settings are kept.
            override fun redact(value: QuickReader_Config) = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0
    }
}
