/*
 * Represents a field-less proto3 message whose entire state is whatever unknown bytes decoding
 * found. The ADAPTER reads each tag into the unknown buffer and later writes that buffer back
 * verbatim, so data from a newer schema survives a decode and re-encode. newBuilder, Builder and
 * copy pass the same bytes through. Equality and hashing look only at those bytes, so two
 * instances decoded from empty payloads compare equal.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class MagCalibStartReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<MagCalibStartReq, MagCalibStartReq.Builder>(ADAPTER, unknownFields) {
    /**
     * Copying the unknown bytes into the builder lets build() reproduce an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MagCalibStartReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * No cache is kept, so each call hashes the unknown-field ByteString again.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String = "MagCalibStartReq{}"

    fun copy(unknownFields: ByteString = this.unknownFields): MagCalibStartReq =
        MagCalibStartReq(unknownFields)

    class Builder : Message.Builder<MagCalibStartReq, Builder>() {
        override fun build(): MagCalibStartReq {
            return MagCalibStartReq(
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MagCalibStartReq> = object : ProtoAdapter<MagCalibStartReq>(
            FieldEncoding.LENGTH_DELIMITED,
            MagCalibStartReq::class,
            "type.googleapis.com/insta360.messages.fc.MagCalibStartReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Size equals the retained unknown bytes, so a default instance encodes to an empty
            // payload, which is still a valid message.
            override fun encodedSize(value: MagCalibStartReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: MagCalibStartReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: MagCalibStartReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Any tag until nextTag yields -1 is preserved through readUnknownField. Closing with
            // the token from beginMessage both ends the nested scope and returns the collected
            // bytes.
            override fun decode(reader: ProtoReader): MagCalibStartReq {
                var builder: MagCalibStartReq.Builder = Builder()
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                builder.addUnknownFields(unknownFields)
                return builder.build()
            }

            // With no declared fields, dropping the unknown bytes makes redaction produce an empty
            // message.
            override fun redact(value: MagCalibStartReq): MagCalibStartReq {
                return value.copy(
                    unknownFields = ByteString.EMPTY,
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
