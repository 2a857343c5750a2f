/*
 * Wraps one optional nested CameraLiveParams as a Wire protobuf message carried under field tag 1,
 * together with a Builder and a companion ADAPTER. Data enters through the constructor, through
 * Builder.build or through ADAPTER.decode. It leaves through ADAPTER's two encode paths, whose
 * byte count must match encodedSize. Bytes read for tags this class does not know are kept in
 * unknownFields and written out again, so a decode and encode round trip keeps them.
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

/**
 * Immutable. live_param stays null when the field is absent, and under OMIT_IDENTITY a null value
 * is simply not written.
 */
class SetCameraLiveInfo(
    @field:WireField(
        adapter = "insta360.messages.CameraLiveParams#ADAPTER",
        jsonName = "liveParam",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val live_param: CameraLiveParams? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCameraLiveInfo, SetCameraLiveInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the field and the retained unknown bytes into a fresh Builder, so calling build() on
     * it yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.liveParam = live_param
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val arrayList = ArrayList<String>()
        // Null fields are left out, so an empty message prints as SetCameraLiveInfo{}.
        if (live_param != null) {
            arrayList.add("live_param=$live_param")
        }
        return arrayList.joinToString(
            prefix = "SetCameraLiveInfo{",
            separator = ", ",
            postfix = "}"
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return when (other) {
            !is SetCameraLiveInfo -> false
            else -> {
                // Unknown bytes take part in equality, so two messages with equal live_param but
                // different retained bytes are not equal.
                unknownFields == other.unknownFields &&
                        live_param == other.live_param
            }
        }
    }


    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning it has not been computed
        // yet. A result that really is 0 is simply recomputed on each call.
        var i = hashCode
        if (i == 0) {
            i = (unknownFields.hashCode() * 37) + (if (live_param != null) live_param.hashCode() else 0)
            hashCode = i
        }
        return i
    }

    fun copy(
        live_param: CameraLiveParams? = this.live_param,
        unknownFields: ByteString = this.unknownFields
    ): SetCameraLiveInfo {
        return SetCameraLiveInfo(live_param, unknownFields)
    }


    class Builder : Message.Builder<SetCameraLiveInfo, Builder>() {
        @JvmField
        var liveParam: CameraLiveParams? = null

        override fun build(): SetCameraLiveInfo {
            return SetCameraLiveInfo(liveParam, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetCameraLiveInfo> = object : ProtoAdapter<SetCameraLiveInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCameraLiveInfo::class,
            "type.googleapis.com/insta360.messages.SetCameraLiveInfo",
            Syntax.PROTO_3,
            null,
            "commands/set_camera_live_info.proto"
        ) {


            override fun encodedSize(value: SetCameraLiveInfo): Int {
                val size = value.unknownFields.size


                // encodedSizeWithTag counts the key byte, the length prefix and the nested body.
                // For a 5-byte body and no unknown bytes this gives 1 + 1 + 5 = 7.
                var l = size + (if (value.live_param != null) CameraLiveParams.ADAPTER.encodedSizeWithTag(
                    1, value.live_param
                ) else 0)

                return l
            }

            override fun encode(writer: ProtoWriter, value: SetCameraLiveInfo) {
                // In forward order, field 1 is written first and the retained unknown bytes are
                // appended after it.
                if (value.live_param != null) CameraLiveParams.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.live_param
                )
                writer.writeBytes(value.unknownFields)

            }

            // The reverse writer emits back to front, so unknown fields go first.
            override fun encode(writer: ReverseProtoWriter, value: SetCameraLiveInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.live_param != null) CameraLiveParams.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.live_param
                )

            }


            override fun decode(reader: ProtoReader): SetCameraLiveInfo {
                var live_param: CameraLiveParams? = null
                val token = reader.beginMessage()
                while (true) {
                    // A tag of -1 ends the loop and builds the message. Every tag other than 1 is
                    // passed to reader.readUnknownField.
                    when (val nextTag = reader.nextTag()) {
                        -1 -> return SetCameraLiveInfo(
                            live_param,
                            reader.endMessageAndGetUnknownFields(token)
                        )

                        // A second occurrence of tag 1 replaces the earlier value rather than
                        // combining with it.
                        1 -> live_param = CameraLiveParams.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(nextTag)
                    }
                }
            }

            override fun redact(value: SetCameraLiveInfo): SetCameraLiveInfo {

                // Redaction recurses into the nested message through its own adapter and drops all
                // unknown bytes.
                return value.copy(
                    live_param = if (value.live_param != null) CameraLiveParams.ADAPTER.redact(
                        value.live_param
                    ) else null, unknownFields = ByteString.EMPTY
                )
            }
        }
    }

}
