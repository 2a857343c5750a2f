/*
 * Defines an immutable proto3 message with one enum field, together with its builder and the Wire
 * adapter that serialises it. Values come from the constructor, from Builder, or from the build
 * block, and newBuilder and copy carry both the field and any unknown fields forward, so bytes
 * this code does not understand survive a round trip. The adapter writes the field only when it
 * differs from Unknown and decodes unrecognised enum codes into unknownFields. redact drops those
 * unknown bytes but keeps type.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString
import kotlin.jvm.JvmStatic

/**
 * The default Unknown is the proto3 identity value, so a message built with no arguments encodes
 * to zero bytes.
 */
class LutFilterInfo(
    @field:WireField(tag = 1, adapter = "insta360.cloud.message.LutFilterInfo${'$'}Type#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val type: LutFilterInfo.Type = LutFilterInfo.Type.Unknown,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<LutFilterInfo, LutFilterInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copying unknownFields into the builder lets build() reattach them, so newBuilder().build()
     * keeps unrecognised data.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.type = type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is LutFilterInfo) return false
        // Unknown fields take part in equality: two messages with the same type but different
        // unrecognised bytes are not equal.
        return unknownFields == other.unknownFields && type == other.type
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, and zero means not yet computed, so a
        // value whose hash really is 0 is recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String = buildString {
        val result = mutableListOf<String>()
        result += "type=$type"
        // Only type is printed, for example LutFilterInfo{type=kGo2}; unknown fields are left out.
        result.joinTo(this, ", ", "LutFilterInfo{", "}")
    }

    fun copy(type: LutFilterInfo.Type = this.type, unknownFields: ByteString = this.unknownFields): LutFilterInfo =
        LutFilterInfo(type, unknownFields)

    class Builder : Message.Builder<LutFilterInfo, Builder>() {
        @JvmField
        var type: LutFilterInfo.Type = LutFilterInfo.Type.Unknown

        fun type(type: LutFilterInfo.Type): Builder {
            this.type = type
            return this
        }

        // buildUnknownFields returns whatever was added through addUnknownFields, such as the
        // bytes copied in by newBuilder.
        override fun build(): LutFilterInfo = LutFilterInfo(
            type = type,
            unknownFields = buildUnknownFields()
        )
    }

    enum class Type(
        override val value: Int
    ) : WireEnum {
        Unknown(0),
        k283Pano(1),
        k283WideAngle(2),
        k577FishEye(3),
        k577WideAngle(4),
        kGo2(5),
        kDefault(6),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<LutFilterInfo.Type> = object : EnumAdapter<LutFilterInfo.Type>(LutFilterInfo.Type::class, Syntax.PROTO_3, LutFilterInfo.Type.Unknown) {
                override fun fromValue(value: Int): LutFilterInfo.Type? = LutFilterInfo.Type.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): Type? = when (value) {
                0 -> Unknown
                1 -> k283Pano
                2 -> k283WideAngle
                3 -> k577FishEye
                4 -> k577WideAngle
                5 -> kGo2
                6 -> kDefault
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<LutFilterInfo> = object : ProtoAdapter<LutFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            LutFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.LutFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            // When type is Unknown, takeIf yields null and the elvis gives 0, which matches encode
            // skipping the field. For kGo2 the result is one tag byte (key 8) plus one varint byte
            // for 5, so 2 bytes plus the unknown bytes.
            override fun encodedSize(value: LutFilterInfo): Int = value.unknownFields.size + (LutFilterInfo.Type.ADAPTER.encodedSizeWithTag(1, value.type).takeIf { value.type != LutFilterInfo.Type.Unknown } ?: 0)

            override fun encode(writer: ProtoWriter, value: LutFilterInfo) {
                if (value.type != LutFilterInfo.Type.Unknown) {
                    LutFilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so writing unknownFields first
            // puts them after the field in the output, in the same order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: LutFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.type != LutFilterInfo.Type.Unknown) {
                    LutFilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
            }

            override fun decode(reader: ProtoReader): LutFilterInfo {
                // Starting at Unknown means an absent tag 1 decodes to the identity value; if tag
                // 1 repeats, the last value wins.
                var type = LutFilterInfo.Type.Unknown
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Unrecognized enum values are kept as unknown fields.
                        1 -> try {
                            type = LutFilterInfo.Type.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised code such as 9 is stored as a varint unknown field
                            // on tag 1, so encoding again reproduces it.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
                return LutFilterInfo(
                    type = type,
                    unknownFields = unknownFields
                )
            }

            // Keeps type and clears only the unknown bytes.
            override fun redact(value: LutFilterInfo): LutFilterInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0

        /**
         * Runs the block on a fresh Builder and then builds it, for example build { type =
         * Type.kGo2 }.
         */
        fun build(body: Builder.() -> Unit): LutFilterInfo = Builder().apply(body).build()
    }
}
