/*
 * Holds a two-field protobuf message (a command type and a command string) and converts it to and
 * from wire bytes through the companion ADAPTER. Encoding leaves out any field still at its
 * default (UNKNOWN or the empty string), as proto3 requires. Decoding starts from those defaults,
 * so absent fields keep them. Any bytes it cannot map, including unlisted enum numbers, travel
 * along as unknown fields. The Builder, newBuilder, copy and redact all carry type, cmd and
 * unknownFields together, and equals and hashCode cover all three.
 */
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * WifiRfTest protobuf 消息类
 * 对应 wifi_rf_test.proto
 */
class WifiRfTest(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.WifiRfTest\$CmdType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val type: CmdType = CmdType.UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val cmd: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WifiRfTest, WifiRfTest.Builder>(ADAPTER, unknownFields) {

    class Builder : Message.Builder<WifiRfTest, Builder>() {
        @JvmField
        var type: CmdType = CmdType.UNKNOWN
        @JvmField
        var cmd: String = ""

        fun type(type: CmdType) = apply { this.type = type }
        fun cmd(cmd: String) = apply { this.cmd = cmd }

        /**
         * Passes on the unknown fields collected by the builder, so a newBuilder().build() round
         * trip keeps bytes the decoder could not map.
         */
        override fun build(): WifiRfTest {
            return WifiRfTest(type, cmd, buildUnknownFields())
        }
    }

    /**
     * WifiRfTest protobuf 适配器
     * 用于序列化和反序列化 protobuf 消息
     */
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WifiRfTest> = object : ProtoAdapter<WifiRfTest>(
            FieldEncoding.LENGTH_DELIMITED,
            WifiRfTest::class,
            "type.googleapis.com/insta360.messages.WifiRfTest",
            Syntax.PROTO_3,
            null,
            "wifi_rf_test.proto"
        ) {
            // Must match encode exactly, because the writer sizes the message from this value. A
            // message with both fields at their defaults and no unknown fields has size 0.
            override fun encodedSize(value: WifiRfTest): Int {
                var size = 0
                if (value.type != CmdType.UNKNOWN) {
                    size += CmdType.ADAPTER.encodedSizeWithTag(1, value.type)
                }
                if (value.cmd != "") {
                    size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.cmd)
                }
                size += value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: WifiRfTest) {
                if (value.type != CmdType.UNKNOWN) {
                    CmdType.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
                if (value.cmd != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cmd)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills the buffer from the end backwards, so the steps run in the
            // opposite order to the forward encode: unknown fields first, then tag 2, then tag 1.
            // This yields the same byte layout.
            override fun encode(writer: ReverseProtoWriter, value: WifiRfTest) {
                writer.writeBytes(value.unknownFields)
                if (value.cmd != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 2, value.cmd)
                }
                if (value.type != CmdType.UNKNOWN) {
                    CmdType.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
            }

            // If a tag appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): WifiRfTest {
                var type = CmdType.UNKNOWN
                var cmd = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // Suppose tag 1 holds a number with no CmdType, such as 5. The adapter
                        // throws, and the raw number is kept as a varint unknown field under tag
                        // 1. The type stays at whatever value it held before.
                        1 -> try {
                            type = CmdType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> cmd = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown fields returned here include both the skipped tags and any enum
                // numbers stored above.
                return WifiRfTest(type, cmd, reader.endMessageAndGetUnknownFields(token))
            }

            // Clears only the unknown bytes; type and cmd stay as they are.
            override fun redact(value: WifiRfTest): WifiRfTest = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L

        /**
         * DSL 构建器函数
         */
        inline fun build(body: Builder.() -> Unit): WifiRfTest {
            val builder = Builder()
            body(builder)
            return builder.build()
        }
    }

    /**
     * 命令类型枚举
     * 对应 wifi_rf_test.proto 中的 CmdType 枚举
     */
    enum class CmdType(override val value: Int) : WireEnum {
        /**
         * Zero is the identity value: it is the default and is never written out.
         */
        UNKNOWN(0),
        NORMAL_ACK(1),
        RESULT_ACK(2);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<CmdType> = object : EnumAdapter<CmdType>(
                CmdType::class,
                Syntax.PROTO_3,
                CmdType.UNKNOWN
            ) {
                // Delegates to fromValue below. A null result makes EnumAdapter throw the
                // EnumConstantNotFoundException that decode catches.
                override fun fromValue(value: Int): CmdType? = CmdType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): CmdType? {
                return when (value) {
                    0 -> UNKNOWN
                    1 -> NORMAL_ACK
                    2 -> RESULT_ACK
                    else -> null
                }
            }
        }
    }

    /**
     * Copies all three parts, so building at once gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.type = type
        builder.cmd = cmd
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields take part in equality. Two messages with the same type and cmd but different
     * unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WifiRfTest) return false
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        if (cmd != other.cmd) return false
        return true
    }

    /**
     * Caches the result in the hashCode field inherited from Message, where 0 means not yet
     * computed. A hash that works out to exactly 0 is therefore recomputed on every call. It folds
     * the three parts together with multiplier 37: ((u*37)+t)*37+c.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + cmd.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * The cmd text is passed through sanitize; unknown fields are left out of the output.
     */
    override fun toString(): String = buildString {
        append("WifiRfTest{")
        append("type=$type")
        append(", cmd=${sanitize(cmd)}")
        append('}')
    }

    /**
     * 复制当前消息并可选修改字段
     */
    fun copy(
        type: CmdType = this.type,
        cmd: String = this.cmd,
        unknownFields: ByteString = this.unknownFields
    ): WifiRfTest {
        return WifiRfTest(type, cmd, unknownFields)
    }
}
