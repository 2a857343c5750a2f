/*
 * Represents a proto3 response made of status, count_down and timestamp_us, with ADAPTER
 * converting between instances and protobuf bytes. Values come in through decode or Builder.build
 * and go out through encode, which writes tags 1, 2 and 3 in order and then appends the
 * unknownFields that decode set aside for any other tag. A field equal to 0 is never written and
 * reads back as 0, so an unset field and an explicit zero look the same on the wire. equals and
 * hashCode take all three fields and unknownFields into account.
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

class TakeOffResp(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val status: Int = 0,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "countDown",
        schemaIndex = 1
    )
    @JvmField
    val count_down: Int = 0,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 2
    )
    @JvmField
    val timestamp_us: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<TakeOffResp, TakeOffResp.Builder>(ADAPTER, unknownFields) {
    /**
     * All three fields and unknownFields are copied into a separate builder, so editing the
     * builder never changes this instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.count_down = count_down
        builder.timestamp_us = timestamp_us
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TakeOffResp) return false
        if (unknownFields != other.unknownFields) return false
        // This is reached only when the unknownFields match; after that, status, count_down and
        // timestamp_us must all be equal as well.
        return status == other.status &&
            count_down == other.count_down &&
            timestamp_us == other.timestamp_us
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + count_down.hashCode()
            // timestamp_us is a Long, so its hashCode folds the upper 32 bits into the lower ones;
            // for example, 2^32 hashes to 1 before the multiply-add.
            result = result * 37 + timestamp_us.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val items = mutableListOf<String>()
        items += "status=$status"
        items += "count_down=$count_down"
        items += "timestamp_us=$timestamp_us"
        return items.joinToString(", ", "TakeOffResp{", "}")
    }

    /**
     * Each parameter defaults to the current value, so copy(count_down = 0) changes only that
     * field and keeps the unread bytes.
     */
    fun copy(
        status: Int = this.status,
        count_down: Int = this.count_down,
        timestamp_us: Long = this.timestamp_us,
        unknownFields: ByteString = this.unknownFields
    ): TakeOffResp = TakeOffResp(status, count_down, timestamp_us, unknownFields)

    class Builder : Message.Builder<TakeOffResp, Builder>() {
        @JvmField
        var status: Int = 0

        @JvmField
        var count_down: Int = 0

        @JvmField
        var timestamp_us: Long = 0L

        override fun build(): TakeOffResp {
            return TakeOffResp(
                status = status,
                count_down = count_down,
                timestamp_us = timestamp_us,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TakeOffResp> = object : ProtoAdapter<TakeOffResp>(
            FieldEncoding.LENGTH_DELIMITED,
            TakeOffResp::class,
            "type.googleapis.com/insta360.messages.fc.TakeOffResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Each non-zero field adds its key plus its varint. With status = 1, count_down = 5
            // and timestamp_us = 0, that is 2 + 2 = 4 bytes, and a negative status or count_down
            // alone adds 11.
            override fun encodedSize(value: TakeOffResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                if (value.count_down != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.count_down)
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.timestamp_us)
                return size
            }

            // The non-zero checks here match the ones in encodedSize, so the size that encodedSize
            // reports stays equal to what this writes.
            override fun encode(writer: ProtoWriter, value: TakeOffResp) {
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                if (value.count_down != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count_down)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.timestamp_us)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, value: TakeOffResp) {
                // unknownFields go in first so that, with this writer building from the end, they
                // finish after tags 1, 2 and 3, as in the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.timestamp_us)
                if (value.count_down != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count_down)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
            }

            override fun decode(reader: ProtoReader): TakeOffResp {
                val token = reader.beginMessage()
                var status = 0
                var countDown = 0
                var timestampUs = 0L
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> status = ProtoAdapter.INT32.decode(reader)
                        2 -> countDown = ProtoAdapter.INT32.decode(reader)
                        // Tags other than 1 to 3 are read by readUnknownField and kept. A repeated
                        // known tag overwrites its earlier value.
                        3 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields needs the token from beginMessage and returns the
                // kept unknown bytes; fields never seen stay at 0.
                return TakeOffResp(status, countDown, timestampUs, reader.endMessageAndGetUnknownFields(token))
            }

            override fun redact(value: TakeOffResp): TakeOffResp {
                // Only unknownFields are cleared; status, count_down and timestamp_us pass through
                // unchanged.
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
