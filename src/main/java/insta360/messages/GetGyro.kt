/*
 * Holds a proto3 message with one uint32 field, count, at tag 1, and moves it to and from protobuf
 * bytes through the companion ADAPTER given to the Message base class. Instances are immutable, so
 * edits go through copy or through a Builder from newBuilder. Decode keeps unrecognized tags as
 * raw unknown bytes, both encoders write them back, and equals and hashCode include them. A zero
 * count is the default and is omitted when encoding.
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
 * message GetGyro
 * command file get gyro
 */
class GetGyro(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetGyro, GetGyro.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.count = count
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetGyro) return false
        if (unknownFields != other.unknownFields) return false
        return count == other.count
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            // The base-class hash field doubles as a cache, with 0 as its empty mark. Caching
            // works because count and the unknown bytes never change after construction.
            result = unknownFields.hashCode() * 37 + count.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = mutableListOf<String>().apply {
        add("count=$count")
    }.joinToString(prefix = "GetGyro{", postfix = "}")

    fun copy(
        count: Int = this.count,
        unknownFields: ByteString = this.unknownFields
    ): GetGyro = GetGyro(count, unknownFields)

    class Builder internal constructor() : Message.Builder<GetGyro, Builder>() {
        @JvmField
        var count: Int = 0

        override fun build(): GetGyro = GetGyro(count, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetGyro> = object : ProtoAdapter<GetGyro>(
            FieldEncoding.LENGTH_DELIMITED, GetGyro::class, "type.googleapis.com/insta360.messages.GetGyro", Syntax.PROTO_3, null, "commands/get_gyro.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: GetGyro) {
                writer.writeBytes(value.unknownFields)
                // Count is written after the unknown bytes so that, in the back-to-front buffer,
                // tag 1 comes before them, as it does in the forward encoder.
                if (value.count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.count)
            }

            override fun decode(reader: ProtoReader): GetGyro {
                val token = reader.beginMessage()
                var count = 0
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A count above 2147483647 on the wire comes back as a negative Int,
                        // because UINT32 maps all 32 bits onto Kotlin's signed Int. If tag 1
                        // repeats, the last value wins.
                        1 -> count = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be handed back here to close the read and
                // return the skipped tags as unknown bytes.
                return GetGyro(count, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: GetGyro) {
                if (value.count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.count)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: GetGyro): Int {
                var size = value.unknownFields.size
                // For example, count 300 needs a 2-byte varint (0xAC 0x02) plus the 1-byte key
                // 0x08, so 3 bytes in all, while count 0 adds nothing.
                if (value.count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.count)
                return size
            }

            // Clears only the unknown bytes, so count is preserved.
            override fun redact(value: GetGyro): GetGyro = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
