/*
 * Defines a proto3 response message that holds one AudioStatusCode, status, along with the Wire
 * adapter that serialises it. AUDIO_STATUS_START_OK is the default, so the adapter leaves the
 * field out for that value, and decode yields it when tag 1 is absent. Decode copes with enum
 * numbers this build does not recognise by storing them as raw unknown fields instead of failing.
 * Encode writes those bytes back out, so the number survives a decode-encode round trip even
 * though status itself reads as the default.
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

class GetAudioRecStatusResp(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.AudioStatusCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetAudioRecStatusResp, GetAudioRecStatusResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetAudioRecStatusResp) return false
        if (unknownFields != other.unknownFields) return false
        // A message that decoded an unrecognised status differs from one that really holds the
        // default, because the earlier unknown-field check already separates them.
        if (status != other.status) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            // Zero means the hash is not yet cached, so the value is computed once and stored in
            // the base class unless it happens to be zero.
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        return result.joinToString(prefix = "GetAudioRecStatusResp{", separator = ", ", postfix = "}")
    }

    fun copy(status: AudioStatusCode = this.status, unknownFields: ByteString = this.unknownFields):
            GetAudioRecStatusResp = GetAudioRecStatusResp(status, unknownFields)

    class Builder : Message.Builder<GetAudioRecStatusResp, Builder>() {
        @JvmField
        var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK

        override fun build(): GetAudioRecStatusResp = GetAudioRecStatusResp(
            status = status,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetAudioRecStatusResp> = object : ProtoAdapter<GetAudioRecStatusResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetAudioRecStatusResp::class,
            "type.googleapis.com/insta360.messages.GetAudioRecStatusResp",
            Syntax.PROTO_3,
            null,
            "audio_record.proto"
        ) {
            override fun encodedSize(`value`: GetAudioRecStatusResp): Int {
                var size = value.unknownFields.size
                // The field is sized through the enum adapter, which writes the constant's number
                // as a varint after a one-byte key. The default constant adds nothing, which
                // matches both encode methods.
                if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) size += AudioStatusCode.ADAPTER.encodedSizeWithTag(1, value.status)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: GetAudioRecStatusResp) {
                if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 1, value.status)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: GetAudioRecStatusResp) {
                writer.writeBytes(value.unknownFields)
                // Because the reverse writer builds its output back to front, status still ends up
                // ahead of the unknown-field bytes.
                if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 1, value.status)
            }

            override fun decode(reader: ProtoReader): GetAudioRecStatusResp {
                var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            status = AudioStatusCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised number leaves status at its default and keeps the
                            // raw value as a varint under tag 1. For example, a number of 42 is
                            // stored as unknown field 1 with value 42 and written out again by
                            // writeBytes on encode.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetAudioRecStatusResp(
                    status = status,
                    unknownFields = unknownFields
                )
            }

            // Redaction also drops any unrecognised status number that decode preserved, because
            // that number lives only in the unknown fields.
            override fun redact(`value`: GetAudioRecStatusResp): GetAudioRecStatusResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
