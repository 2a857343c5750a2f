package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

/**
 * Immutable protobuf (proto3) message for download progress, built on Wire. Every field is tagged
 * OMIT_IDENTITY, so a field holding its default (0, 0.0 or UNKNOW) is not written, and a decoded
 * message cannot tell an absent field from a zero one. unknownFields carries the raw bytes of tags
 * this class does not handle, so they survive a decode and re-encode.
 */
class DownLoadInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val totalNum: Long = 0L,

    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val currentNum: Long = 0L,

    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val percentage: Double = 0.0,

    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.DownLoadInfo\$Status#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val status: Status = Status.UNKNOW,

    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val successNum: Long = 0L,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<DownLoadInfo, DownLoadInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Each constant's value is its number on the wire. UNKNOW(0) is the proto3 default, so it is
     * treated as the identity value and never encoded.
     */
    enum class Status(override val value: Int) : WireEnum {
        UNKNOW(0),
        SUCCESS(1),
        FAIL(2),
        PAUSE(3),
        DOWNLOADING(4),
        CANCEL(5);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<Status> = object : EnumAdapter<Status>(
                Status::class, Syntax.PROTO_3,
                UNKNOW
            ) {
                // Delegates to the companion lookup. A null result makes the Wire EnumAdapter
                // throw EnumConstantNotFoundException, which decode below catches.
                override fun fromValue(`value`: Int): Status? = Status.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): Status? = when (value) {
                0 -> UNKNOW
                1 -> SUCCESS
                2 -> FAIL
                3 -> PAUSE
                4 -> DOWNLOADING
                5 -> CANCEL
                else -> null
            }
        }
    }

    /**
     * Copies every known field and the unknown bytes, so calling build() on an untouched builder
     * yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.totalNum = totalNum
        builder.currentNum = currentNum
        builder.percentage = percentage
        builder.status = status
        builder.successNum = successNum
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields takes part in equality, so two messages with the same five values but
     * different extra bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DownLoadInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (totalNum != other.totalNum) return false
        if (currentNum != other.currentNum) return false
        if (percentage != other.percentage) return false
        if (status != other.status) return false
        if (successNum != other.successNum) return false
        return true
    }

    /**
     * The hash is cached in the base class field, with 0 meaning "not yet computed". A message
     * whose hash really comes out as 0 is recomputed on every call. Each step folds one more field
     * in as result * 37 + fieldHash, starting from the unknown bytes' hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + totalNum.hashCode()
            result = result * 37 + currentNum.hashCode()
            result = result * 37 + percentage.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + successNum.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Prints all five known fields, even those at their defaults, and leaves the unknown bytes
     * out.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """totalNum=$totalNum"""
        result += """currentNum=$currentNum"""
        result += """percentage=$percentage"""
        result += """status=$status"""
        result += """successNum=$successNum"""
        return result.joinToString(prefix = "DownLoadInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Every parameter defaults to the current value, so copy(status = Status.PAUSE) changes only
     * the status and keeps the unknown bytes.
     */
    fun copy(
        totalNum: Long = this.totalNum,
        currentNum: Long = this.currentNum,
        percentage: Double = this.percentage,
        status: Status = this.status,
        successNum: Long = this.successNum,
        unknownFields: ByteString = this.unknownFields
    ): DownLoadInfo = DownLoadInfo(totalNum, currentNum, percentage, status, successNum, unknownFields)

    /**
     * Mutable counterpart used by newBuilder and the companion build DSL. Its fields start at the
     * same defaults as the message, and each setter returns the builder so calls can be chained.
     */
    class Builder : Message.Builder<DownLoadInfo, Builder>() {
        @JvmField
        public var totalNum: Long = 0L

        @JvmField
        public var currentNum: Long = 0L

        @JvmField
        public var percentage: Double = 0.0

        @JvmField
        public var status: Status = Status.UNKNOW

        @JvmField
        public var successNum: Long = 0L

        fun totalNum(totalNum: Long): Builder {
            this.totalNum = totalNum
            return this
        }

        fun currentNum(currentNum: Long): Builder {
            this.currentNum = currentNum
            return this
        }

        fun percentage(percentage: Double): Builder {
            this.percentage = percentage
            return this
        }

        fun status(status: Status): Builder {
            this.status = status
            return this
        }

        fun successNum(successNum: Long): Builder {
            this.successNum = successNum
            return this
        }

        // Also includes any bytes added through addUnknownFields, such as those copied in by
        // newBuilder.
        override fun build(): DownLoadInfo =
            DownLoadInfo(totalNum, currentNum, percentage, status, successNum, buildUnknownFields())
    }

    companion object {
        /**
         * Single adapter shared by every instance. It is registered as length-delimited with its
         * type URL, proto3 syntax and source .proto path.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<DownLoadInfo> = object : ProtoAdapter<DownLoadInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            DownLoadInfo::class,
            "type.googleapis.com/insta360.messages.DownLoadInfo",
            Syntax.PROTO_3,
            null,
            "commands/download_info.proto"
        ) {
            // Must skip exactly the fields that encode skips, or the length written ahead of a
            // nested message would not match its bytes. For example, totalNum = 300 with all else
            // default gives 1 key byte plus 2 varint bytes, so 3.
            override fun encodedSize(`value`: DownLoadInfo): Int {
                var size = value.unknownFields.size
                if (value.totalNum != 0L)
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.totalNum)
                if (value.currentNum != 0L)
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.currentNum)
                // equals on Double compares by bits, so 0.0 is skipped while -0.0 and NaN count as
                // set. A -0.0 therefore costs 9 bytes (key plus 8-byte double).
                if (!value.percentage.equals(0.0))
                    size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.percentage)
                if (value.status != Status.UNKNOW)
                    size += Status.ADAPTER.encodedSizeWithTag(4, value.status)
                if (value.successNum != 0L)
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.successNum)
                return size
            }

            // Writes in ascending tag order and appends the unknown bytes after the known fields.
            override fun encode(writer: ProtoWriter, `value`: DownLoadInfo) {
                if (value.totalNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.totalNum)
                if (value.currentNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.currentNum)
                if (!value.percentage.equals(0.0))
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.percentage)
                if (value.status != Status.UNKNOW)
                    Status.ADAPTER.encodeWithTag(writer, 4, value.status)
                if (value.successNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.successNum)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end backward, so the steps run in the
            // opposite order. That way the finished bytes match the forward encode: tags 1 to 5,
            // then the unknown bytes.
            override fun encode(writer: ReverseProtoWriter, `value`: DownLoadInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.successNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.successNum)
                if (value.status != Status.UNKNOW)
                    Status.ADAPTER.encodeWithTag(writer, 4, value.status)
                if (!value.percentage.equals(0.0))
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.percentage)
                if (value.currentNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.currentNum)
                if (value.totalNum != 0L)
                    ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.totalNum)
            }

            // The locals start at the defaults, so any tag missing from the input leaves its field
            // at zero. If a tag appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): DownLoadInfo {
                var totalNum: Long = 0L
                var currentNum: Long = 0L
                var percentage: Double = 0.0
                var status: Status = Status.UNKNOW
                var successNum: Long = 0L
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> totalNum = ProtoAdapter.UINT64.decode(reader)
                        2 -> currentNum = ProtoAdapter.UINT64.decode(reader)
                        3 -> percentage = ProtoAdapter.DOUBLE.decode(reader)
                        // A status number outside 0 to 5 is not dropped. It is stored as an
                        // unknown varint under tag 4, so encoding writes it back out. status keeps
                        // whatever it held before, which is UNKNOW if this was the first tag 4.
                        4 -> try {
                            status = Status.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        5 -> successNum = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DownLoadInfo(totalNum, currentNum, percentage, status, successNum, unknownFields)
            }

            // Only the unknown bytes are cleared. No field here is marked redacted, so all five
            // values stay visible.
            override fun redact(`value`: DownLoadInfo): DownLoadInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Runs the lambda against a fresh builder, so any field it does not set keeps its default,
         * as in build { totalNum = 10 }.
         */
        fun build(body: Builder.() -> Unit): DownLoadInfo {
            val builder = Builder()
            builder.body()
            return builder.build()
        }

        private const val serialVersionUID: Long = 0L
    }
}
