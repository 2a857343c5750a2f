/*
 * Models a reply with no declared fields as a Wire protobuf message, backed by a Builder and a
 * companion ADAPTER. Everything the decoder reads goes into unknownFields. encodedSize reports
 * their byte count, and both encode paths copy them out unchanged, so decoding and then encoding
 * keeps the fields that were read. redact throws them away.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetCloudShowTabResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCloudShowTabResp, SetCloudShowTabResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Passes on only the retained unknown bytes, since the Builder has no other state.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String = "SetCloudShowTabResp{}"



    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Equality depends on the unknown bytes alone. The exact-class check rejects other empty
        // messages, such as SetCameraLiveInfoResp, even when their bytes are identical.
        return when (other) {
            !is SetCloudShowTabResp -> false
            else -> {
                unknownFields == other.unknownFields
            }
        }
    }


    /**
     * The hash is not cached; hashing the bytes on each call keeps it consistent with equals.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Calling copy with no argument returns a new instance equal to this one.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): SetCloudShowTabResp {
        return SetCloudShowTabResp(unknownFields)
    }


    class Builder : Message.Builder<SetCloudShowTabResp, Builder>() {

        override fun build(): SetCloudShowTabResp {
            return SetCloudShowTabResp(buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetCloudShowTabResp> = object : ProtoAdapter<SetCloudShowTabResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCloudShowTabResp::class,
            "type.googleapis.com/insta360.messages.SetCloudShowTabResp",
            Syntax.PROTO_3,
            null,
            "commands/set_cloud_show_tab.proto"
        ) {


            override fun encodedSize(value: SetCloudShowTabResp): Int {
                val size = value.unknownFields.size
                // The size is zero when nothing unknown was read, which is also the size of a
                // freshly built instance.
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetCloudShowTabResp) {
                writer.writeBytes(value.unknownFields)

            }

            override fun encode(writer: ReverseProtoWriter, value: SetCloudShowTabResp) {
                writer.writeBytes(value.unknownFields)

            }


            override fun decode(reader: ProtoReader): SetCloudShowTabResp {
                val token = reader.beginMessage()
                while (true) {
                    // Only -1 is handled, to end the loop; every other tag is handed to reader.readUnknownField.
                    when (val nextTag = reader.nextTag()) {
                        -1 -> return SetCloudShowTabResp(
                            reader.endMessageAndGetUnknownFields(token)
                        )

                        else -> reader.readUnknownField(nextTag)
                    }
                }
            }

            override fun redact(value: SetCloudShowTabResp): SetCloudShowTabResp {

                // The result carries no bytes at all, so it encodes to nothing.
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

}
