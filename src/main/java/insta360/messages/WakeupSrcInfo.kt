/*
 * Represents a proto3 message with one enum field, tag 1, plus any fields it does not model, which
 * are kept as raw bytes in unknownFields. Instances come from the constructor, copy or Builder,
 * and the companion ADAPTER turns them into protobuf bytes and back, using the nested enum's
 * ADAPTER for field 1. The default UNKNOWN (0) is never written, so an absent field and an UNKNOWN
 * field decode alike. Unmodelled tags and unrecognised enum numbers survive a decode and re-encode
 * through unknownFields, which also take part in equals and hashCode.
 */
package insta360.messages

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
import kotlin.jvm.JvmField
import okio.ByteString

class WakeupSrcInfo(
    @field:WireField(tag = 1, adapter = "insta360.messages.WakeupSrcInfo${'$'}WakeupSrcType#ADAPTER", jsonName = "wksrcType", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    val wksrc_type: WakeupSrcType = WakeupSrcType.UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<WakeupSrcInfo, WakeupSrcInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Each constant's number is its wire value; 0 is the proto3 default and identity value.
     */
    enum class WakeupSrcType(
        override val value: Int,
    ) : WireEnum {
        UNKNOWN(0),

        BUTTON(1),

        BT(2),

        TIMER(3),

        CHARGINGBOX(4),

        CHARGINGBOX_QC(5),

        OTA_RESET(6),

        FACTORY_RESET(7),

        CHARGINGBOX_QC_DB(8),

        RC_NORMAL(9),

        RC_QC(10),
        ;

        companion object {
            /**
             * Reads and writes constants as varints, with UNKNOWN passed as the identity value.
             * When fromValue returns null, Wire's EnumAdapter throws
             * EnumConstantNotFoundException, which decode further down catches.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<WakeupSrcType> = object : EnumAdapter<WakeupSrcType>(
                WakeupSrcType::class,
                Syntax.PROTO_3,
                UNKNOWN
            ) {
                override fun fromValue(value: Int): WakeupSrcType? = WakeupSrcType.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): WakeupSrcType? = when (value) {
                0 -> UNKNOWN
                1 -> BUTTON
                2 -> BT
                3 -> TIMER
                4 -> CHARGINGBOX
                5 -> CHARGINGBOX_QC
                6 -> OTA_RESET
                7 -> FACTORY_RESET
                8 -> CHARGINGBOX_QC_DB
                9 -> RC_NORMAL
                10 -> RC_QC
                else -> null
            }
        }
    }

    /**
     * Copying unknownFields means a message rebuilt from this builder keeps the fields this class
     * does not model.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.wksrc_type = wksrc_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WakeupSrcInfo) return false
        // Unknown fields count here, so two messages with the same wksrc_type differ if only one
        // carried an unrecognised value.
        if (unknownFields != other.unknownFields) return false
        return wksrc_type == other.wksrc_type
    }

    override fun hashCode(): Int {
        // hashCode is a cached field inherited from Message, where 0 means not yet computed, so a
        // result that happens to be 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Mixes the parts as unknownFields hash times 37 plus the enum hash; for example,
            // hashes 10 and 3 give 373.
            result = result * 37 + wksrc_type.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Unknown fields are left out of the text.
        result += """wksrc_type=$wksrc_type"""
        return result.joinToString(prefix = "WakeupSrcInfo{", separator = ", ", postfix = "}")
    }

    fun copy(wksrc_type: WakeupSrcType = this.wksrc_type, unknownFields: ByteString = this.unknownFields) =
        WakeupSrcInfo(wksrc_type, unknownFields)

    class Builder : Message.Builder<WakeupSrcInfo, Builder>() {
        @JvmField
        var wksrc_type: WakeupSrcType = WakeupSrcType.UNKNOWN

        fun wksrc_type(wksrc_type: WakeupSrcType): Builder {
            this.wksrc_type = wksrc_type
            return this
        }

        // buildUnknownFields gathers the bytes added through addUnknownFields, such as those
        // copied by newBuilder.
        override fun build(): WakeupSrcInfo = WakeupSrcInfo(
            wksrc_type = wksrc_type,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WakeupSrcInfo> = object : ProtoAdapter<WakeupSrcInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            WakeupSrcInfo::class,
            "type.googleapis.com/insta360.messages.WakeupSrcInfo",
            Syntax.PROTO_3,
            null,
            "wakeupsrc.proto"
        ) {
            override fun encodedSize(value: WakeupSrcInfo): Int {
                var size = value.unknownFields.size
                // The default is skipped as proto3 requires; for BT (2) the field costs one tag
                // byte plus one varint byte, 2 in all.
                if (value.wksrc_type != WakeupSrcType.UNKNOWN) size += WakeupSrcType.ADAPTER.encodedSizeWithTag(1,
                    value.wksrc_type)
                return size
            }

            override fun encode(writer: ProtoWriter, value: WakeupSrcInfo) {
                if (value.wksrc_type != WakeupSrcType.UNKNOWN) WakeupSrcType.ADAPTER.encodeWithTag(writer, 1, value.wksrc_type)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing unknown fields first
            // places them after field 1, matching the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: WakeupSrcInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.wksrc_type != WakeupSrcType.UNKNOWN) WakeupSrcType.ADAPTER.encodeWithTag(writer, 1, value.wksrc_type)
            }

            override fun decode(reader: ProtoReader): WakeupSrcInfo {
                // Stays UNKNOWN when tag 1 is absent; if tag 1 repeats, the last recognised value
                // wins.
                var wksrc_type: WakeupSrcType = WakeupSrcType.UNKNOWN
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            wksrc_type = WakeupSrcType.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            // An unrecognised number, for example 42, becomes a varint unknown
                            // field instead of failing the decode, so re-encoding emits it again
                            // while wksrc_type keeps its earlier value.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return WakeupSrcInfo(
                    wksrc_type = wksrc_type,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown fields are dropped; wksrc_type is kept as is.
            override fun redact(value: WakeupSrcInfo): WakeupSrcInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs the lambda on a fresh Builder and returns the built message.
         */
        inline fun build(body: Builder.() -> Unit) = Builder().apply(body).build()
    }
}
