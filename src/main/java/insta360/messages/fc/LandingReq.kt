/*
 * Carries a landing request that has no fields of its own, as a proto3 message handled by the Wire
 * library. Whatever bytes it is decoded from are kept whole as unknown fields. ADAPTER writes
 * those bytes back unchanged, and they alone decide equality and hash.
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

/**
 * Empty landing request payload.
 */
class LandingReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<LandingReq, LandingReq.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also {
        it.addUnknownFields(unknownFields)
    }

    fun copy(unknownFields: ByteString = this.unknownFields): LandingReq = LandingReq(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is LandingReq) return false
        return unknownFields == other.unknownFields
    }

    /**
     * Computed on each call from the unknown-field bytes, with no caching; all empty requests hash
     * alike.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Always prints the same text, even when unknown fields are present.
     */
    override fun toString(): String = "LandingReq{}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<LandingReq> = object : ProtoAdapter<LandingReq>(
            FieldEncoding.LENGTH_DELIMITED,
            LandingReq::class,
            "type.googleapis.com/insta360.messages.fc.LandingReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Size is just the unknown bytes, 0 for an empty request, matching both encode
            // methods, which write only those bytes.
            override fun encodedSize(value: LandingReq): Int = value.unknownFields.size

            override fun encode(writer: ProtoWriter, value: LandingReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: LandingReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag goes to readUnknownField, so an empty input yields an instance with empty
            // unknownFields, equal to LandingReq().
            override fun decode(reader: ProtoReader): LandingReq {
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                return LandingReq(reader.endMessageAndGetUnknownFields(token))
            }

            // Returns an instance with no unknown fields, which equals LandingReq().
            override fun redact(value: LandingReq): LandingReq = value.copy(unknownFields = ByteString.EMPTY)
        }
    }

    class Builder : Message.Builder<LandingReq, Builder>() {
        override fun build(): LandingReq = LandingReq(buildUnknownFields())
    }
}
