/*
 * Carries a list of basename strings as the repeated field 1 of a proto3 message and converts it
 * to and from the wire format through the ADAPTER in its companion object. The constructor runs
 * the incoming list through immutableCopyOf before storing it, and the builder, copy and decode
 * all create instances through that constructor. Each list element is written as its own tag 1
 * entry, and decode appends each tag 1 entry it meets, so the order of the list is kept.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

class DeleteUOMFilesReq(
    uom_basename: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteUOMFilesReq, DeleteUOMFilesReq.Builder>(ADAPTER, unknownFields) {

    @JvmField
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "uomBasename",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    /**
     * The field name is passed to immutableCopyOf together with the list.
     */
    val uom_basename: List<String> = immutableCopyOf("uom_basename", uom_basename)

    override fun newBuilder(): Builder {
        return Builder().apply {
            // The builder gets this message's list object itself; build() passes it back through
            // the constructor.
            uomBasename = this@DeleteUOMFilesReq.uom_basename
            addUnknownFields(unknownFields)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DeleteUOMFilesReq) return false
        // Lists are compared element by element in order, so the same names in a different order
        // make the messages unequal.
        return unknownFields == other.unknownFields && this.uom_basename == other.uom_basename
    }

    override fun hashCode(): Int {
        // Unlike the other messages, this hash is cached in hashCode and reused. A hash that comes
        // out as 0 looks uncached, so it is computed again on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uom_basename.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val components = mutableListOf<String>()
        // An empty list is left out, so an empty request prints as DeleteUOMFilesReq{}.
        if (uom_basename.isNotEmpty()) components += "uom_basename=${sanitize(uom_basename)}"
        return components.joinToString(prefix = "DeleteUOMFilesReq{", separator = ", ", postfix = "}")
    }

    fun copy(
        uom_basename: List<String> = this.uom_basename,
        unknownFields: ByteString = this.unknownFields
    ): DeleteUOMFilesReq = DeleteUOMFilesReq(uom_basename, unknownFields)

    class Builder : Message.Builder<DeleteUOMFilesReq, Builder>() {
        @JvmField
        var uomBasename: List<String> = emptyList()

        override fun build(): DeleteUOMFilesReq = DeleteUOMFilesReq(uomBasename, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<DeleteUOMFilesReq> = object : com.squareup.wire.ProtoAdapter<DeleteUOMFilesReq>(
            FieldEncoding.LENGTH_DELIMITED,
            DeleteUOMFilesReq::class,
            "type.googleapis.com/insta360.messages.fc.DeleteUOMFilesReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Every element costs its own key byte plus a length prefix. For example, ["a", "bc"]
            // takes (1+1+1) + (1+1+2) = 7 bytes, and an empty list adds nothing.
            override fun encodedSize(value: DeleteUOMFilesReq): Int =
                value.unknownFields.size +
                    com.squareup.wire.ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.uom_basename)

            override fun encode(writer: ProtoWriter, value: DeleteUOMFilesReq) {
                // Each element is written in list order as a separate tag 1 entry, and the unknown
                // fields follow.
                com.squareup.wire.ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uom_basename)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: DeleteUOMFilesReq) {
                // The reverse writer fills its output from the end, so unknown fields are written
                // first to end up after the list entries.
                writer.writeBytes(value.unknownFields)
                com.squareup.wire.ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uom_basename)
            }

            override fun decode(reader: ProtoReader): DeleteUOMFilesReq {
                // This list grows by one entry for each tag 1 read and stays empty if none appear.
                val uomBasename = mutableListOf<String>()
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // Repeated tags add to the list rather than replacing one another, so
                        // entries keep the order they had in the input.
                        1 -> uomBasename += com.squareup.wire.ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The builder list is handed to the constructor, where immutableCopyOf runs on it.
                return DeleteUOMFilesReq(uomBasename, reader.endMessageAndGetUnknownFields(token))
            }

            // The basenames are returned unchanged; only the unparsed tags are removed.
            override fun redact(value: DeleteUOMFilesReq): DeleteUOMFilesReq = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
