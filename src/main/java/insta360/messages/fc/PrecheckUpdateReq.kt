/*
 * Holds a single proto3 uint64 count, expected_size_bytes, in a Kotlin Long and converts it to and
 * from protobuf bytes through Wire. ADAPTER writes it as a varint under tag 1 only when it is not
 * 0, so a default message with no unknown bytes encodes to zero bytes. Decode reads the count back
 * and keeps other tags in unknownFields. Builder, newBuilder and copy make changed instances while
 * carrying those unknown bytes along.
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
import okio.ByteString

/**
 * 禁飞数据库更新预检请求（commands/no_fly_db_update.proto）。
 */
class PrecheckUpdateReq(

    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "expectedSizeBytes",
        schemaIndex = 0,
    )
    @JvmField
    val expected_size_bytes: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PrecheckUpdateReq, PrecheckUpdateReq.Builder>(ADAPTER, unknownFields) {

    /**
     * Carries the count and the kept unknown bytes, so build() on the unchanged builder returns an
     * equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.expectedSizeBytes = expected_size_bytes
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PrecheckUpdateReq) return false
        return unknownFields == other.unknownFields &&
                expected_size_bytes == other.expected_size_bytes
    }

    override fun hashCode(): Int {
        var result = hashCode
        // Cached in the inherited hashCode field after the first call; a hash of exactly 0 is
        // recomputed every time.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + expected_size_bytes.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // The unsigned count is held in a signed Long, so a value of 2^63 or more prints as
        // negative here.
        result += """expected_size_bytes=$expected_size_bytes"""
        return result.joinToString(prefix = "PrecheckUpdateReq{", separator = ", ", postfix = "}")
    }

    fun copy(
        expected_size_bytes: Long = this.expected_size_bytes,
        unknownFields: ByteString = this.unknownFields,
    ): PrecheckUpdateReq = PrecheckUpdateReq(expected_size_bytes, unknownFields)

    class Builder : Message.Builder<PrecheckUpdateReq, Builder>() {
        // Defaults to 0, which encode treats as absent.
        @JvmField
        var expectedSizeBytes: Long = 0L

        override fun build(): PrecheckUpdateReq = PrecheckUpdateReq(
            expected_size_bytes = expectedSizeBytes,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PrecheckUpdateReq> =
            object : ProtoAdapter<PrecheckUpdateReq>(
                FieldEncoding.LENGTH_DELIMITED,
                PrecheckUpdateReq::class,
                "type.googleapis.com/insta360.messages.fc.PrecheckUpdateReq",
                Syntax.PROTO_3,
                null,
                "commands/no_fly_db_update.proto",
            ) {
                override fun encodedSize(value: PrecheckUpdateReq): Int {
                    // Must equal what encode writes: 300 costs 1 tag byte + 2 varint bytes = 3. A
                    // Long that is negative in Kotlin needs the full 10-byte varint, 11 bytes in
                    // all.
                    var size = value.unknownFields.size
                    if (value.expected_size_bytes != 0L) {
                        size += ProtoAdapter.UINT64.encodedSizeWithTag(
                            1,
                            value.expected_size_bytes
                        )
                    }
                    return size
                }

                override fun encode(writer: ProtoWriter, value: PrecheckUpdateReq) {
                    // The test is != 0L rather than > 0, so counts that look negative as a Long
                    // are still written.
                    if (value.expected_size_bytes != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.expected_size_bytes)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                // 反向写入：先写未知字段，再按标签倒序写字段
                override fun encode(writer: ReverseProtoWriter, value: PrecheckUpdateReq) {
                    // Written first because the reverse writer fills from the end, which leaves
                    // the unknown bytes after field 1, as in the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.expected_size_bytes != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.expected_size_bytes)
                    }
                }

                override fun decode(reader: ProtoReader): PrecheckUpdateReq {
                    var expectedSizeBytes = 0L
                    // forEachTag reads to the end of the message and returns the unknown tags as
                    // bytes. A missing tag 1 leaves the count at 0, and a repeated one keeps the
                    // last value.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> expectedSizeBytes = ProtoAdapter.UINT64.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PrecheckUpdateReq(expected_size_bytes = expectedSizeBytes, unknownFields = unknownFields)
                }

                override fun redact(value: PrecheckUpdateReq): PrecheckUpdateReq {
                    // Only unknown bytes are dropped; the count is kept.
                    return value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
                }
            }

        private const val serialVersionUID: Long = 0L
    }
}
