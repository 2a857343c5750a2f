/*
 * Holds a proto3 message that declares no fields, encoded with Wire. Decoding routes every
 * incoming field into unknownFields, and encoding writes those bytes back out verbatim. Builder,
 * copy and newBuilder move the same ByteString between instances, so equal bytes mean equal
 * messages.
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
 * The only state is the inherited unknownFields, empty by default.
 */
class StartTimeShift(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTimeShift, StartTimeShift.Builder>(ADAPTER, unknownFields) {
    /**
     * Adds the current unknown bytes to a new builder, so build() returns an equal instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Two instances decoded from different field bytes compare unequal, even though the type
     * declares nothing.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StartTimeShift) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Always the same text whatever bytes are retained.
     */
    override fun toString(): String = ("StartTimeShift{}").toString()

    fun copy(unknownFields: ByteString = this.unknownFields) =
        StartTimeShift(unknownFields)

    /**
     * buildUnknownFields returns the bytes gathered by addUnknownFields, empty if none were added.
     */
    class Builder : Message.Builder<StartTimeShift, Builder>() {
        override fun build(): StartTimeShift = StartTimeShift(
            buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<StartTimeShift> =
            object : ProtoAdapter<StartTimeShift>(
                FieldEncoding.LENGTH_DELIMITED, 
                StartTimeShift::class, 
                "type.googleapis.com/insta360.messages.StartTimeShift", 
                Syntax.PROTO_3,
                null, 
                "commands/start_timeshift.proto"
            ) {
                // Returns the raw length of the retained bytes, for example 0 for a default
                // instance.
                override fun encodedSize(value: StartTimeShift): Int {
                    var size = value.unknownFields.size
                    return size
                }

                // Emits the retained bytes directly. A decoded instance therefore re-encodes to
                // its original input.
                override fun encode(writer: ProtoWriter, value: StartTimeShift) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, value: StartTimeShift) {
                    writer.writeBytes(value.unknownFields)
                }

                // Reads fields until nextTag returns -1 and keeps each one as unknown data.
                override fun decode(reader: ProtoReader): StartTimeShift {
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        // There are no declared tags to match, so every field takes this branch.
                        when (tag) {
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return StartTimeShift(reader.endMessageAndGetUnknownFields(token))
                }

                // Produces a copy with no retained bytes, which equals the default instance.
                override fun redact(value: StartTimeShift): StartTimeShift =
                    value.copy(
                        unknownFields = ByteString.EMPTY
                    )
            }
    }
}
