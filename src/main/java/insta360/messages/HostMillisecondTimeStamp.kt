/*
 * Carries two unsigned 32-bit counts, millisecond and latency, as an immutable proto3 message and
 * converts it to and from the protobuf wire format through the Wire library. Values are made
 * through the constructor, the Builder or copy. The companion ADAPTER handles sizing, encoding in
 * forward and reverse order, decoding and redaction. A field left at 0 is not written, so zero and
 * absent read back the same, and unrecognised tags survive a round trip in unknownFields.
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
 * Both fields are stored as signed Int though the wire type is UINT32, so a value above
 * 2147483647, such as 3000000000, reads back as -1294967296 and still re-encodes to the original
 * bytes.
 */
class HostMillisecondTimeStamp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val millisecond: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val latency: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<HostMillisecondTimeStamp, HostMillisecondTimeStamp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies both numbers and the unknown bytes into a fresh Builder, so editing and rebuilding
     * keeps tags this class does not know.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.millisecond = millisecond
        builder.latency = latency
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Equality also needs the same unknown bytes, so two timestamps with equal numbers but
     * different unrecognised tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is HostMillisecondTimeStamp) return false
        if (unknownFields != other.unknownFields) return false
        if (millisecond != other.millisecond) return false
        if (latency != other.latency) return false
        return true
    }

    /**
     * 0 in the inherited hashCode field means "not computed yet", so a hash of exactly 0 is worked
     * out again on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + millisecond.hashCode()
            result = result * 37 + latency.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Both fields are always printed, even at 0, and the unknown bytes are left out.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "millisecond=$millisecond"
        result += "latency=$latency"
        return result.joinToString(prefix = "HostMillisecondTimeStamp{", separator = ", ", postfix = "}")
    }

    /**
     * Leaving unknownFields out keeps the existing bytes; passing ByteString.EMPTY drops them.
     */
    fun copy(
        millisecond: Int = this.millisecond,
        latency: Int = this.latency,
        unknownFields: ByteString = this.unknownFields
    ): HostMillisecondTimeStamp = HostMillisecondTimeStamp(millisecond, latency, unknownFields)

    class Builder : Message.Builder<HostMillisecondTimeStamp, Builder>() {
        @JvmField
        var millisecond: Int = 0

        @JvmField
        var latency: Int = 0

        // The first two arguments are named but buildUnknownFields is positional, which Kotlin
        // accepts only because it sits in the matching third slot.
        override fun build(): HostMillisecondTimeStamp {
            return HostMillisecondTimeStamp(
                millisecond = millisecond,
                latency = latency, buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<HostMillisecondTimeStamp> =
            object : ProtoAdapter<HostMillisecondTimeStamp>(
                FieldEncoding.LENGTH_DELIMITED,
                HostMillisecondTimeStamp::class,
                "type.googleapis.com/insta360.messages.HostMillisecondTimeStamp",
                Syntax.PROTO_3,
                null,
                "commands/request_millisecond_timestamp.proto"
            ) {
                // Mirrors the encode guards exactly; each nonzero field adds one tag byte plus a
                // varint of one to five bytes, e.g. millisecond = 300 adds 1 + 2 = 3 bytes, and a
                // negative Int always takes the full five.
                override fun encodedSize(value: HostMillisecondTimeStamp): Int {
                    var size = value.unknownFields.size
                    if (value.millisecond != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        1,
                        value.millisecond
                    )
                    if (value.latency != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        2,
                        value.latency
                    )
                    return size
                }

                // Writes field 1, then field 2, then the unknown bytes unchanged at the end.
                override fun encode(writer: ProtoWriter, value: HostMillisecondTimeStamp) {
                    if (value.millisecond != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        1,
                        value.millisecond
                    )
                    if (value.latency != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.latency
                    )
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer builds from the back, so the steps run in the opposite order
                // to yield the same bytes as the forward encode.
                override fun encode(writer: ReverseProtoWriter, value: HostMillisecondTimeStamp) {
                    writer.writeBytes(value.unknownFields)
                    if (value.latency != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.latency
                    )
                    if (value.millisecond != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        1,
                        value.millisecond
                    )
                }

                // Both counts start at 0 and take the last value seen for their tag; any other tag
                // is kept by readUnknownField and returned from forEachTag as the new message's
                // unknown bytes.
                override fun decode(reader: ProtoReader): HostMillisecondTimeStamp {
                    var millisecond = 0
                    var latency = 0

                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> millisecond = ProtoAdapter.UINT32.decode(reader)
                            2 -> latency = ProtoAdapter.UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return HostMillisecondTimeStamp(millisecond, latency, unknownFields)
                }

                // Only the unknown bytes are dropped; the two numbers are kept since neither field
                // is marked redacted.
                override fun redact(value: HostMillisecondTimeStamp): HostMillisecondTimeStamp {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }
            }

        private const val serialVersionUID: Long = 0L
    }
}
