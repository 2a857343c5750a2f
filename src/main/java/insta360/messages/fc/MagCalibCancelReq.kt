/*
 * Represents a proto3 message with no declared fields, so its only state is the unknown-field
 * bytes kept from decoding. The Wire ADAPTER decodes by routing every tag into the unknown-field
 * buffer and encodes by writing those bytes back unchanged, so a payload carrying fields from a
 * newer schema round-trips intact. Builder, copy and newBuilder only carry those bytes along.
 * equals and hashCode compare nothing else, so any two instances decoded from empty input are
 * equal.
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

class MagCalibCancelReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<MagCalibCancelReq, MagCalibCancelReq.Builder>(ADAPTER, unknownFields) {
    /**
     * Seeding the builder with the retained unknown bytes makes build() return a message equal to
     * this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MagCalibCancelReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Hashes the ByteString on each call with no caching, since unknown bytes are the message's
     * whole content.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String = "MagCalibCancelReq{}"

    fun copy(unknownFields: ByteString = this.unknownFields): MagCalibCancelReq =
        MagCalibCancelReq(unknownFields)

    class Builder : Message.Builder<MagCalibCancelReq, Builder>() {
        override fun build(): MagCalibCancelReq {
            return MagCalibCancelReq(
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MagCalibCancelReq> = object : ProtoAdapter<MagCalibCancelReq>(
            FieldEncoding.LENGTH_DELIMITED,
            MagCalibCancelReq::class,
            "type.googleapis.com/insta360.messages.fc.MagCalibCancelReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // With no declared fields the size is just the retained bytes, so an instance with
            // none encodes to zero bytes, which is a valid empty message.
            override fun encodedSize(value: MagCalibCancelReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: MagCalibCancelReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: MagCalibCancelReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag other than the end marker -1 is read as unknown. The token from
            // beginMessage must be handed to endMessageAndGetUnknownFields to close this message's
            // scope and collect those bytes.
            override fun decode(reader: ProtoReader): MagCalibCancelReq {
                var builder: MagCalibCancelReq.Builder = Builder()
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

            // Redaction drops the unknown bytes and leaves an empty message, because there are no
            // declared fields to keep.
            override fun redact(value: MagCalibCancelReq): MagCalibCancelReq {
                return value.copy(
                    unknownFields = ByteString.EMPTY,
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
