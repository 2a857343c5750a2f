/*
 * Defines one proto3 message of seven unsigned-integer or string fields plus a byte payload, and
 * the adapter that turns it into bytes and back. All wire work goes through ADAPTER: encodedSize
 * measures a value, one of the two encode overloads writes it, and decode rebuilds it, keeping
 * tags it does not know as unknownFields so they survive a round trip. Every field follows proto3
 * presence rules: a field at its default is left off the wire and decodes back to that default.
 * Because the fields are read-only vals, changed instances are made through copy or through
 * newBuilder and Builder.build.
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
 * Each constructor argument maps to one proto field through its WireField tag. The UINT32 fields
 * are held in Kotlin Int, so a wire value above 2147483647 appears here as a negative Int; such a
 * value is still non-zero and is therefore still encoded. The payload is named data_ on the
 * message but data in Builder, and declaredName keeps the schema name as data.
 */
class DataTransPort(

    /**
     * 当前操作的数据索引
     */
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentDataIndex",
        schemaIndex = 0
    )
    @JvmField
    val current_data_index: Int = 0,

    /**
     * 照片标识符
     */
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "imageIdentifier",
        schemaIndex = 1
    )
    @JvmField
    val image_identifier: String = "",

    /**
     * 分发的数据总数
     */
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dataTotalNum",
        schemaIndex = 2
    )
    @JvmField
    val data_total_num: Int = 0,

    /**
     * 数据分包索引
     */
    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chunkIndex",
        schemaIndex = 3
    )
    @JvmField
    val chunk_index: Int = 0,

    /**
     * 数据分包总数
     */
    @WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "chunkTotal",
        schemaIndex = 4
    )
    @JvmField
    val chunk_total: Int = 0,

    /**
     * 数据校验和
     */
    @WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "checkSingleSum",
        schemaIndex = 5
    )
    @JvmField
    val check_single_sum: Int = 0,

    /**
     * 当包数据大小
     */
    @WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dataLength",
        schemaIndex = 6
    )
    @JvmField
    val data_length: Int = 0,

    /**
     * 当包数据包
     */
    @WireField(
        tag = 8,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "data",
        schemaIndex = 7
    )
    @JvmField
    val data_: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<DataTransPort, DataTransPort.Builder>(ADAPTER, unknownFields) {
    companion object {
        /**
         * Message uses this adapter for serialization. LENGTH_DELIMITED means that when this
         * message is nested in another it is written as a length-prefixed blob, and PROTO_3
         * selects the identity-omission rules used below.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<DataTransPort> = object : ProtoAdapter<DataTransPort>(
            FieldEncoding.LENGTH_DELIMITED,
            DataTransPort::class,
            "type.googleapis.com/insta360.messages.DataTransPort",
            Syntax.PROTO_3,
            null,
            "data_transport.proto"
        ) {
            // Length prefixes for nested messages are written from this size before encode runs,
            // so this method must skip exactly the same default-valued fields that both encode
            // overloads skip.
            override fun encodedSize(value: DataTransPort): Int {
                // Unknown fields are counted at their raw byte length because they are written
                // back verbatim.
                var size = value.unknownFields.size
                if (value.current_data_index != 0) {
                    // Example: current_data_index = 5 adds 2 bytes, one key byte for tag 1 and one
                    // varint byte; a value of 300 would add 3.
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.current_data_index)
                }
                if (value.image_identifier != "") {
                    size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.image_identifier)
                }
                if (value.data_total_num != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.data_total_num)
                }
                if (value.chunk_index != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.chunk_index)
                }
                if (value.chunk_total != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.chunk_total)
                }
                if (value.check_single_sum != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.check_single_sum)
                }
                if (value.data_length != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.data_length)
                }
                // Checked with ByteString equality, so an empty payload adds nothing, the same as
                // a zero integer.
                if (value.data_ != ByteString.EMPTY) {
                    // Example: a 300-byte payload adds 1 key byte, 2 bytes of length varint and
                    // the 300 payload bytes, 303 in total.
                    size += ProtoAdapter.BYTES.encodedSizeWithTag(8, value.data_)
                }
                return size
            }

            // The forward writer emits the present fields in ascending tag order.
            override fun encode(writer: ProtoWriter, value: DataTransPort) {
                if (value.current_data_index != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.current_data_index)
                }
                if (value.image_identifier != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 2, value.image_identifier)
                }
                if (value.data_total_num != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.data_total_num)
                }
                if (value.chunk_index != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.chunk_index)
                }
                if (value.chunk_total != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.chunk_total)
                }
                if (value.check_single_sum != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.check_single_sum)
                }
                if (value.data_length != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.data_length)
                }
                if (value.data_ != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 8, value.data_)
                }
                // Unknown fields go last, after every known field, and the reverse overload must
                // produce this same layout.
                writer.writeBytes(value.unknownFields)
            }

            // 反向写入：先写未知字段，再按标签倒序写入
            override fun encode(writer: ReverseProtoWriter, value: DataTransPort) {
                // ReverseProtoWriter fills its buffer from the back, so emitting unknown fields
                // first and tags from 8 down to 1 yields exactly the byte order of the forward
                // overload; changing one order without the other would make the two writers
                // disagree.
                writer.writeBytes(value.unknownFields)
                if (value.data_ != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 8, value.data_)
                }
                if (value.data_length != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.data_length)
                }
                if (value.check_single_sum != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.check_single_sum)
                }
                if (value.chunk_total != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.chunk_total)
                }
                if (value.chunk_index != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.chunk_index)
                }
                if (value.data_total_num != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.data_total_num)
                }
                if (value.image_identifier != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 2, value.image_identifier)
                }
                if (value.current_data_index != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.current_data_index)
                }
            }

            // Reads tag by tag until the message ends; any field that never appears keeps the
            // default set just below, which matches what the encoders leave out.
            override fun decode(reader: ProtoReader): DataTransPort {
                var current_data_index: Int = 0
                var image_identifier: String = ""
                var data_total_num: Int = 0
                var chunk_index: Int = 0
                var chunk_total: Int = 0
                var check_single_sum: Int = 0
                var data_length: Int = 0
                var data_: ByteString = ByteString.EMPTY
                // The token from beginMessage bounds this message inside the reader and must be
                // handed back to endMessageAndGetUnknownFields once the loop finishes.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // -1 marks the end of this message's bytes, not the end of the whole stream.
                    if (tag == -1) break
                    when (tag) {
                        // Each branch overwrites its variable, so if a tag occurs twice the last
                        // value read wins.
                        1 -> current_data_index = ProtoAdapter.UINT32.decode(reader)
                        2 -> image_identifier = ProtoAdapter.STRING.decode(reader)
                        3 -> data_total_num = ProtoAdapter.UINT32.decode(reader)
                        4 -> chunk_index = ProtoAdapter.UINT32.decode(reader)
                        5 -> chunk_total = ProtoAdapter.UINT32.decode(reader)
                        6 -> check_single_sum = ProtoAdapter.UINT32.decode(reader)
                        7 -> data_length = ProtoAdapter.UINT32.decode(reader)
                        // Any tag outside 1 to 8 is not dropped but buffered, so a newer sender's
                        // extra fields are passed on when this value is encoded again.
                        8 -> data_ = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Must run after the loop, because it returns the unknown fields gathered while
                // the loop read.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return DataTransPort(
                    current_data_index,
                    image_identifier,
                    data_total_num,
                    chunk_index,
                    chunk_total,
                    check_single_sum,
                    data_length,
                    data_,
                    unknownFields
                )
            }

            // No field carries a redacted marker, so redaction only clears unknownFields and keeps
            // all eight values.
            override fun redact(value: DataTransPort): DataTransPort = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * A fixed serial version for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }

    // Copies every value and the unknown bytes, so calling build on an unchanged builder gives a
    // message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.current_data_index = current_data_index
        builder.image_identifier = image_identifier
        builder.data_total_num = data_total_num
        builder.chunk_index = chunk_index
        builder.chunk_total = chunk_total
        builder.check_single_sum = check_single_sum
        builder.data_length = data_length
        // The builder names the payload data, while the message field is data_.
        builder.data = data_
        // Unknown fields are carried over as well, so they are not lost on a builder round trip.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Compares all eight fields and the unknown bytes.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DataTransPort) return false
        // Unknown bytes count toward equality: two messages with the same eight values but
        // different unknown fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (current_data_index != other.current_data_index) return false
        if (image_identifier != other.image_identifier) return false
        if (data_total_num != other.data_total_num) return false
        if (chunk_index != other.chunk_index) return false
        if (chunk_total != other.chunk_total) return false
        if (check_single_sum != other.check_single_sum) return false
        if (data_length != other.data_length) return false
        if (data_ != other.data_) return false
        return true
    }

    // The hash is computed once and stored in the hashCode field inherited from Message; the cache
    // is valid because every field is a val.
    override fun hashCode(): Int {
        var result = hashCode
        // Zero means not yet computed, so a message whose hash works out to exactly 0 is
        // recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds each field in with a multiplier of 37, in declaration order, starting from the
            // unknown fields' hash.
            result = result * 37 + current_data_index.hashCode()
            result = result * 37 + image_identifier.hashCode()
            result = result * 37 + data_total_num.hashCode()
            result = result * 37 + chunk_index.hashCode()
            result = result * 37 + chunk_total.hashCode()
            result = result * 37 + check_single_sum.hashCode()
            result = result * 37 + data_length.hashCode()
            result = result * 37 + data_.hashCode()
            hashCode = result
        }
        return result
    }

    // Lists all eight fields even at their defaults, unlike encoding, and leaves out
    // unknownFields.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """current_data_index=$current_data_index"""
        // The identifier goes through sanitize so characters such as commas or braces cannot break
        // the surrounding format.
        result += """image_identifier=${sanitize(image_identifier)}"""
        result += """data_total_num=$data_total_num"""
        result += """chunk_index=$chunk_index"""
        result += """chunk_total=$chunk_total"""
        result += """check_single_sum=$check_single_sum"""
        result += """data_length=$data_length"""
        // The payload appears in ByteString's own toString form, a hex rendering, not as raw
        // bytes.
        result += """data_=$data_"""
        return result.joinToString(prefix = "DataTransPort{", separator = ", ", postfix = "}")
    }

    // Any argument left out keeps this instance's value, and unknownFields are carried over unless
    // replaced. Example: copy(chunk_index = 3) changes only that field.
    fun copy(
        current_data_index: Int = this.current_data_index,
        image_identifier: String = this.image_identifier,
        data_total_num: Int = this.data_total_num,
        chunk_index: Int = this.chunk_index,
        chunk_total: Int = this.chunk_total,
        check_single_sum: Int = this.check_single_sum,
        data_length: Int = this.data_length,
        data_: ByteString = this.data_,
        unknownFields: ByteString = this.unknownFields
    ): DataTransPort = DataTransPort(
        current_data_index,
        image_identifier,
        data_total_num,
        chunk_index,
        chunk_total,
        check_single_sum,
        data_length,
        data_,
        unknownFields
    )

    // Mutable counterpart of the message, with every field starting at its proto3 default.
    class Builder : Message.Builder<DataTransPort, Builder>() {
        /**
         * 当前操作的数据索引
         */
        @JvmField
        var current_data_index: Int = 0

        /**
         * 照片标识符
         */
        @JvmField
        var image_identifier: String = ""

        /**
         * 分发的数据总数
         */
        @JvmField
        var data_total_num: Int = 0

        /**
         * 数据分包索引
         */
        @JvmField
        var chunk_index: Int = 0

        /**
         * 数据分包总数
         */
        @JvmField
        var chunk_total: Int = 0

        /**
         * 数据校验和
         */
        @JvmField
        var check_single_sum: Int = 0

        /**
         * 当包数据大小
         */
        @JvmField
        var data_length: Int = 0

        /**
         * 当包数据包
         */
        @JvmField
        var data: ByteString = ByteString.EMPTY

        // Builds without any checks, so values such as a chunk_index larger than chunk_total are
        // accepted as given, and the unknown fields added through addUnknownFields are attached.
        override fun build(): DataTransPort = DataTransPort(
        current_data_index,
        image_identifier,
        data_total_num,
        chunk_index,
        chunk_total,
        check_single_sum,
        data_length,
        data,
        buildUnknownFields()
    )
}
}
