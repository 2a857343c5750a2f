/*
 * Holds a proto3 message with a timestamp, a point type and a free-text detail, plus a mutable
 * Builder and a companion ProtoAdapter that sizes, writes and reads it in protobuf wire format.
 * Values reach the message through the constructor, copy or Builder.build, and ADAPTER then turns
 * them into bytes or back. A field equal to its default (0, INSTANT, empty string) is left off the
 * wire and comes back as that default on decode. Unrecognised tags and enum numbers outside 0..2
 * are kept in unknownFields, so decoding and re-encoding carries them through.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

class SetKeyTimePoint(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    val timestamp: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.SetKeyTimePoint${'$'}KeyTimePointType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    val type: KeyTimePointType = KeyTimePointType.INSTANT,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    val typeDetail: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetKeyTimePoint, SetKeyTimePoint.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies all three fields and the retained unknown bytes, so calling build() on the untouched
     * builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.timestamp = timestamp
        it.type = type
        it.typeDetail = typeDetail
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetKeyTimePoint) return false
        // Retained unknown bytes take part in equality, so two messages with the same three fields
        // but different unknown tags are not equal.
        return unknownFields == other.unknownFields
            && timestamp == other.timestamp
            && type == other.type
            && typeDetail == other.typeDetail
    }

    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed, so
        // a message whose hash really is 0 recomputes on every call.
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + timestamp.hashCode()
        result = result * 37 + type.hashCode()
        result = result * 37 + typeDetail.hashCode()
        hashCode = result
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "timestamp=$timestamp"
        result += "type=$type"
        // Only typeDetail goes through sanitize, because the other two fields print as a number
        // and an enum name.
        result += "typeDetail=${sanitize(typeDetail)}"
        return result.joinToString(prefix = "SetKeyTimePoint{", separator = ", ", postfix = "}")
    }

    fun copy(
        timestamp: Long = this.timestamp,
        type: KeyTimePointType = this.type,
        typeDetail: String = this.typeDetail,
        unknownFields: ByteString = this.unknownFields,
    ): SetKeyTimePoint = SetKeyTimePoint(timestamp, type, typeDetail, unknownFields)

    class Builder : Message.Builder<SetKeyTimePoint, Builder>() {
        @JvmField
        var timestamp: Long = 0L

        @JvmField
        var type: KeyTimePointType = KeyTimePointType.INSTANT

        @JvmField
        var typeDetail: String = ""

        fun timestamp(timestamp: Long) = apply { this.timestamp = timestamp }

        fun type(type: KeyTimePointType) = apply { this.type = type }

        fun typeDetail(typeDetail: String) = apply { this.typeDetail = typeDetail }

        // Unknown bytes added through addUnknownFields on this builder are attached to the built
        // message.
        override fun build(): SetKeyTimePoint = SetKeyTimePoint(
            timestamp = timestamp,
            type = type,
            typeDetail = typeDetail,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetKeyTimePoint> = object : ProtoAdapter<SetKeyTimePoint>(
            FieldEncoding.LENGTH_DELIMITED,
            SetKeyTimePoint::class,
            "type.googleapis.com/insta360.messages.SetKeyTimePoint",
            PROTO_3,
            null,
            "commands/set_key_time_point.proto",
        ) {
            override fun encodedSize(value: SetKeyTimePoint): Int {
                var size = value.unknownFields.size
                // Each check here must match the one in both encode methods, or the size will not
                // match the bytes written. For example, timestamp 1000 costs one key byte plus a
                // two-byte varint, 3 bytes in all.
                if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
                // INSTANT is the enum's zero value, so it is treated like an unset field and
                // omitted.
                if (value.type != KeyTimePointType.INSTANT) size += KeyTimePointType.ADAPTER.encodedSizeWithTag(2, value.type)
                if (value.typeDetail != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.typeDetail)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetKeyTimePoint) {
                if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
                if (value.type != KeyTimePointType.INSTANT) KeyTimePointType.ADAPTER.encodeWithTag(writer, 2, value.type)
                if (value.typeDetail != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.typeDetail)
                // Unknown bytes go after the known fields, in the order they were read.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: SetKeyTimePoint) {
                // The reverse writer builds output from the end backwards, so the steps run in the
                // opposite order to the forward encode, and the bytes come out the same.
                writer.writeBytes(value.unknownFields)
                if (value.typeDetail != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.typeDetail)
                if (value.type != KeyTimePointType.INSTANT) KeyTimePointType.ADAPTER.encodeWithTag(writer, 2, value.type)
                if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
            }

            override fun decode(reader: ProtoReader): SetKeyTimePoint {
                var timestamp: Long = 0L
                var type: KeyTimePointType = KeyTimePointType.INSTANT
                var typeDetail: String = ""
                // forEachTag collects every tag not consumed below into the returned unknown
                // bytes. If a tag appears twice, the later value wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // UINT64 is read into a signed Long, so values of 2^63 and above come out
                        // negative.
                        1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
                        // An unknown number such as 5 is stored again as a varint under tag 2, and
                        // type keeps its earlier value. Re-encoding then writes the 5 back out.
                        2 -> try {
                            type = KeyTimePointType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> typeDetail = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetKeyTimePoint(
                    timestamp = timestamp,
                    type = type,
                    typeDetail = typeDetail,
                    unknownFields = unknownFields,
                )
            }

            // Only the unknown bytes are dropped. All three declared fields are kept as they are.
            override fun redact(value: SetKeyTimePoint): SetKeyTimePoint = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs body on a fresh Builder and then builds, so any field that body does not set keeps
         * its default.
         */
        inline fun build(body: Builder.() -> Unit): SetKeyTimePoint = Builder().apply(body).build()
    }

    enum class KeyTimePointType(
        override val value: Int,
    ) : WireEnum {
        INSTANT(0),
        START(1),
        END(2),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<KeyTimePointType> = object : EnumAdapter<KeyTimePointType>(
                KeyTimePointType::class,
                PROTO_3,
                KeyTimePointType.INSTANT
            ) {
                override fun fromValue(value: Int): KeyTimePointType? = KeyTimePointType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): KeyTimePointType? = when (value) {
                0 -> INSTANT
                1 -> START
                2 -> END
                else -> null
            }
        }
    }
}
