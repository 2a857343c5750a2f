/*
 * Holds one text field, creative_line, as a proto3 message and converts it to and from the
 * protobuf wire format through the ADAPTER in its companion object. Builder and copy both create
 * new instances through the constructor and carry unknownFields along, so tags this class does not
 * parse survive a decode followed by a re-encode. The adapter leaves the field out when it is
 * empty, so an instance with an empty creative_line and no unknown fields encodes to zero bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class CreativeMissionParam(@JvmField @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "creativeLine",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
)
var creative_line: String = "", unknownFields: ByteString = ByteString.EMPTY) : Message<CreativeMissionParam, CreativeMissionParam.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder starts from this message's field and unparsed tags, so calling build() right
     * away gives a message equal to this one.
     */
    override fun newBuilder(): CreativeMissionParam.Builder {
        val builder = Builder()
        builder.creativeLine = this.creative_line
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CreativeMissionParam) return false
        // unknownFields is part of equality, so two messages with the same creative_line but
        // different unparsed tags are not equal.
        return unknownFields == other.unknownFields && this.creative_line == other.creative_line
    }

    /**
     * The fields are mutable, so the hash is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = 0
        if (result == 0) {
            result = (unknownFields.hashCode() * 37) + this.creative_line.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // sanitize is applied to the text before printing, and the field is printed even when it
        // is empty.
        result.add("creative_line=" + sanitize(this.creative_line))
        return result.joinToString(separator = ", ", prefix = "CreativeMissionParam{", postfix = "}")
    }

    /**
     * Arguments that are left out keep their current values, and the result is always a new
     * instance.
     */
    fun copy(creative_line: String = this.creative_line, unknownFields: ByteString = this.unknownFields): CreativeMissionParam = CreativeMissionParam(creative_line, unknownFields)

    class Builder internal constructor() : Message.Builder<CreativeMissionParam, CreativeMissionParam.Builder>() {
        @JvmField
        var creativeLine: String = ""

        override fun build(): CreativeMissionParam {
            return CreativeMissionParam(this.creativeLine, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<CreativeMissionParam> = object : com.squareup.wire.ProtoAdapter<CreativeMissionParam>(FieldEncoding.LENGTH_DELIMITED, CreativeMissionParam::class, "type.googleapis.com/insta360.messages.fc.CreativeMissionParam", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
            // The size is counted only when the field will actually be written. For example, "abc"
            // adds 1 key byte, 1 length byte and 3 data bytes, which is 5 bytes on top of the
            // unknown-field bytes.
            override fun encodedSize(value: CreativeMissionParam): Int {
                var size = value.unknownFields.size
                if (value.creative_line != "") {
                    size += com.squareup.wire.ProtoAdapter.STRING.encodedSizeWithTag(1, value.creative_line)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: CreativeMissionParam) {
                // This must use the same empty test as encodedSize, because a parent message
                // writes that computed size as this message's length prefix.
                if (value.creative_line != "") {
                    com.squareup.wire.ProtoAdapter.STRING.encodeWithTag(writer, 1, value.creative_line)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: CreativeMissionParam) {
                // The reverse writer builds its output back to front, so writing unknown fields
                // first puts them after field 1, in the same order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.creative_line != "") {
                    com.squareup.wire.ProtoAdapter.STRING.encodeWithTag(writer, 1, value.creative_line)
                }
            }

            override fun decode(reader: ProtoReader): CreativeMissionParam {
                // If tag 1 never appears, the field keeps the proto3 default of an empty string.
                var creative_line = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    // Tags other than 1 are kept as unknown fields rather than dropped. If tag 1
                    // repeats, the last value read wins.
                    if (tag != 1) {
                        reader.readUnknownField(tag)
                    } else {
                        creative_line = com.squareup.wire.ProtoAdapter.STRING.decode(reader)
                    }
                }
                return CreativeMissionParam(creative_line, reader.endMessageAndGetUnknownFields(token))
            }

            override fun redact(value: CreativeMissionParam): CreativeMissionParam {
                // Only the unparsed tags are cleared here; creative_line is returned unchanged.
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
