/*
 * Carries a proto3 response message with no declared fields, serialized by Wire's ProtoAdapter.
 * Fields found on decode are kept intact as unknownFields. Encode, encodedSize and redact work
 * only on that ByteString. newBuilder and copy hand it between instances, so the bytes of the
 * input survive unchanged.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Defaults to empty bytes, which is also what decoding zero-length input yields.
 */
class StartTimeShiftResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTimeShiftResp, StartTimeShiftResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries the unknown bytes into the builder. Without this step, build() would lose them and
     * produce an unequal instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Compares only unknown bytes. There are no declared fields to check.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StartTimeShiftResp) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    /**
     * Derived from the unknown bytes alone, so it agrees with equals.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = ("StartTimeShiftResp{}").toString()

    fun copy(unknownFields: ByteString = this.unknownFields) =
        StartTimeShiftResp(unknownFields)

    /**
     * Creates instances from the unknown fields collected so far.
     */
    class Builder : Message.Builder<StartTimeShiftResp, Builder>() {
        override fun build(): StartTimeShiftResp = StartTimeShiftResp(
            buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<StartTimeShiftResp> =
            object : ProtoAdapter<StartTimeShiftResp>(
                FieldEncoding.LENGTH_DELIMITED, 
                StartTimeShiftResp::class, 
                "type.googleapis.com/insta360.messages.StartTimeShiftResp", 
                Syntax.PROTO_3,
                null, 
                "commands/start_timeshift.proto"
            ) {
                // Equals the stored byte count. An instance decoded from two bytes of input
                // reports 2.
                override fun encodedSize(value: StartTimeShiftResp): Int {
                    var size = value.unknownFields.size
                    return size
                }

                // Writes the retained bytes unchanged, with no extra framing.
                override fun encode(writer: ProtoWriter, value: StartTimeShiftResp) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, value: StartTimeShiftResp) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): StartTimeShiftResp {
                    // Marks where this message begins so the later endMessageAndGetUnknownFields
                    // call returns only its own skipped fields.
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // Wraps the collected unknown bytes in a new instance, empty when the input
                    // had no fields.
                    return StartTimeShiftResp(reader.endMessageAndGetUnknownFields(token))
                }

                // Clears the retained bytes, leaving nothing to encode.
                override fun redact(value: StartTimeShiftResp): StartTimeShiftResp =
                    value.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }
    }
}
