/*
 * Defines a protobuf message with a single unsigned 32-bit field, result, under tag 1, along with
 * its mutable Builder and the ProtoAdapter that reads and writes it. Callers build an instance
 * directly, through copy, or through Builder.build; newBuilder goes the other way and turns an
 * instance back into a Builder. ADAPTER is passed to the Message base class and does the wire
 * work. It leaves result out when it is zero, reads tags until the reader reports -1, and keeps
 * any unrecognised fields as unknownFields so they are written back out unchanged.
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

class WifiRfTestResp(
    result: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WifiRfTestResp, WifiRfTestResp.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * With OMIT_IDENTITY a zero result is never written, so a message that had no tag 1 decodes
     * the same as one whose result was 0.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val result: Int = result

    /**
     * The unknown fields are carried over as well as result, so calling build on the returned
     * Builder gives a message equal to this one.
     */
    override fun newBuilder() = Builder().apply {
        result = this@WifiRfTestResp.result
        addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WifiRfTestResp) {
            return false
        }
        // Unknown fields take part in equality, so two messages with the same result but different
        // extra bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return result == other.result
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited hashCode field, and 0 means it has not been computed
        // yet. A value whose hash really is 0 is therefore recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + this.result.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("result=${this.result}")
        return result.joinToString(prefix = "WifiRfTestResp{", separator = ", ", postfix = "}")
    }

    fun copy(result: Int = this.result, unknownFields: ByteString = this.unknownFields): WifiRfTestResp
    {
        return WifiRfTestResp(result, unknownFields)
    }

    class Builder : Message.Builder<WifiRfTestResp, Builder>() {
        @JvmField
        var result: Int = 0

        /**
         * buildUnknownFields supplies whatever unknown fields were added to the Builder, for
         * example by newBuilder.
         */
        override fun build() = WifiRfTestResp(result, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * This adapter is what the constructor hands to Message. Its type URL and proto file name
         * identify the message schema to Wire.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<WifiRfTestResp> = object : ProtoAdapter<WifiRfTestResp>(
            FieldEncoding.LENGTH_DELIMITED,
            WifiRfTestResp::class,
            "type.googleapis.com/insta360.messages.WifiRfTestResp",
            Syntax.PROTO_3,
            null,
            "wifi_rf_test.proto"
        ) {
            // Must agree byte for byte with both encode methods. Example: result 5 gives a
            // one-byte key (tag 1, varint) plus a one-byte value, so 2 bytes, plus the size of the
            // unknown fields.
            override fun encodedSize(value: WifiRfTestResp): Int {
                var result = 0
                if (value.result != 0) {
                    result += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.result)
                }
                result += value.unknownFields.size
                return result
            }

            // The field is written before the raw unknown-field bytes, and the same zero check as
            // encodedSize keeps the two in step.
            override fun encode(writer: ProtoWriter, value: WifiRfTestResp) {
                val result = value.result
                if (result != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, result)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: WifiRfTestResp) {
                writer.writeBytes(value.unknownFields)
                val result = value.result
                if (result != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, result)
                }
            }

            override fun decode(reader: ProtoReader): WifiRfTestResp {
                val token = reader.beginMessage()
                // Starting at 0 means an absent tag 1 decodes to the same value the encoder leaves
                // out.
                var result = 0
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    if (tag == 1) {
                        // If tag 1 appears more than once, the last value read wins.
                        result = ProtoAdapter.UINT32.decode(reader)
                    } else reader.readUnknownField(tag)
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return WifiRfTestResp(result, unknownFields)
            }

            // result is kept as it is. Only the unknown fields are dropped.
            override fun redact(value: WifiRfTestResp): WifiRfTestResp {
                return WifiRfTestResp(value.result, ByteString.EMPTY)
            }
        }
    }
}
