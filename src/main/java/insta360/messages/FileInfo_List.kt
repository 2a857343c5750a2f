/*
 * Holds a protobuf message made of a repeated list of FileInfo entries (tag 1), an int32
 * cardLocation (tag 2) and any unrecognized fields kept as raw bytes. Instances come from the
 * constructor, copy or Builder.build, and the companion ADAPTER turns them into wire bytes and
 * back. Under proto3 rules a cardLocation of 0 is never written and reads back as 0 when absent.
 * The list is written as one tagged entry per FileInfo, in list order. hashCode caches its result
 * in the inherited hashCode field after the first call.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class FileInfo_List(
    file_info: List<FileInfo> = emptyList(),
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val cardLocation: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FileInfo_List, FileInfo_List.Builder>(ADAPTER, unknownFields) {

    /**
     * Declared in the body rather than as a constructor val so that the constructor argument goes
     * through immutableCopyOf before it is stored; the "file_info" string is the name passed to
     * that call.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.FileInfo#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "fileInfo",
        schemaIndex = 0
    )
    @JvmField
    val file_info: List<FileInfo> = immutableCopyOf("file_info", file_info)

    fun copy(
        file_info: List<FileInfo> = this.file_info,
        cardLocation: Int = this.cardLocation,
        unknownFields: ByteString = this.unknownFields
    ): FileInfo_List = FileInfo_List(file_info, cardLocation, unknownFields)

    /**
     * unknownFields are compared first, so two messages with equal file_info and cardLocation are
     * still unequal if one carried unrecognized bytes from decoding.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FileInfo_List) return false
        if (unknownFields != other.unknownFields) return false
        if (file_info != other.file_info) return false
        if (cardLocation != other.cardLocation) return false
        return true
    }

    /**
     * A cached value of 0 means "not computed yet", so a message whose hash really is 0 recomputes
     * it on every call. For example, with unknownFields hash u, list hash l and cardLocation 5,
     * the result is (u * 37 + l) * 37 + 5, because an Int's hashCode is its own value.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result

        result = unknownFields.hashCode()
        result = result * 37 + file_info.hashCode()
        result = result * 37 + cardLocation.hashCode()

        return result.also { hashCode = it }
    }

    /**
     * The builder receives the stored list itself and an added copy of the unknown bytes, so
     * calling build() straight away gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.fileInfo = file_info
        builder.cardLocation = cardLocation
        builder.addUnknownFields(unknownFields)

        return builder
    }

    /**
     * file_info is left out when it is empty, but cardLocation is always printed; an empty message
     * prints as "FileInfo_List{cardLocation=0}".
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (file_info.isNotEmpty()) result += "file_info=$file_info"
        result += "cardLocation=$cardLocation"

        return result.joinToString(
            prefix = "FileInfo_List{",
            separator = ", ",
            postfix = "}"
        )
    }

    /**
     * Mutable counterpart used by newBuilder. Its fields start at the same defaults as the
     * constructor, and build() passes them back through the constructor.
     */
    class Builder : Message.Builder<FileInfo_List, Builder>() {
        @JvmField
        var fileInfo: List<FileInfo> = emptyList()

        @JvmField
        var cardLocation = 0

        override fun build(): FileInfo_List = FileInfo_List(
            file_info = fileInfo,
            cardLocation = cardLocation,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FileInfo_List> = object : ProtoAdapter<FileInfo_List>(
            FieldEncoding.LENGTH_DELIMITED,
            FileInfo_List::class,
            "type.googleapis.com/insta360.messages.FileInfo_List",
            Syntax.PROTO_3,
            null,
            "commands/fileinfo_list.proto"
        ) {
            // Must count exactly what encode writes: cardLocation adds bytes only when it is
            // nonzero. For example, cardLocation = 1 adds 2 bytes (one key byte for tag 2 and one
            // varint byte), while a negative value adds 11, because int32 negatives are
            // sign-extended to a 10-byte varint.
            override fun encodedSize(value: FileInfo_List): Int {
                var size = value.unknownFields.size
                size += FileInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.file_info)
                if (value.cardLocation != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2,
                    value.cardLocation)
                return size
            }

            // Writes fields in ascending tag order and then appends the preserved unknown bytes
            // unchanged.
            override fun encode(writer: ProtoWriter, value: FileInfo_List) {
                FileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.file_info)
                if (value.cardLocation != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2,
                    value.cardLocation)
                writer.writeBytes(value.unknownFields)
            }

            // A reverse writer fills its buffer from the end, so the steps run in the opposite
            // order to the forward encode; the resulting bytes match that layout.
            override fun encode(writer: ReverseProtoWriter, value: FileInfo_List) {
                writer.writeBytes(value.unknownFields)
                if (value.cardLocation != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2,
                    value.cardLocation)
                FileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.file_info)
            }

            // Each tag-1 occurrence appends one decoded FileInfo in arrival order. A repeated tag
            // 2 overwrites the earlier value, so the last one wins. Unrecognized tags are read by
            // readUnknownField and returned by forEachTag as unknownFields.
            override fun decode(reader: ProtoReader): FileInfo_List {
                val file_info = mutableListOf<FileInfo>()
                var cardLocation = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> file_info.add(FileInfo.ADAPTER.decode(reader))
                        2 -> cardLocation = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FileInfo_List(
                    file_info = file_info,
                    cardLocation = cardLocation,
                    unknownFields = unknownFields
                )
            }

            // Each FileInfo is redacted with its own adapter and the unknown bytes are dropped;
            // cardLocation is copied through unchanged.
            override fun redact(value: FileInfo_List): FileInfo_List = value.copy(
                file_info = value.file_info.redactElements(FileInfo.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
