/*
 * Holds a proto3 message with a single Wi-Fi signal level plus any bytes it could not parse, and
 * converts it to and from wire form through the companion ADAPTER. LEVEL_1 (wire number 0) is the
 * default: it is never written, and an absent field decodes back to it. Unknown tags and
 * unrecognised level numbers are kept as unknown bytes, so they are written out again on
 * re-encoding. newBuilder, copy and the Builder derive changed copies of the immutable instance.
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
import kotlin.jvm.JvmStatic
import okio.ByteString

class FcWifiStateInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.FcWifiStateInfo${'$'}FcWifiSignalLevel#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val wifiLevel: FcWifiSignalLevel = FcWifiSignalLevel.LEVEL_1,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FcWifiStateInfo, FcWifiStateInfo.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.wifiLevel = wifiLevel
        // Carries the preserved unparsed bytes into the builder, so build() attaches them again
        // through buildUnknownFields.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FcWifiStateInfo) return false
        // Equality includes the preserved bytes, so two messages with the same level but different
        // unknown bytes are unequal.
        if (unknownFields != other.unknownFields) return false
        return wifiLevel == other.wifiLevel
    }

    override fun hashCode(): Int {
        // Cached in the inherited field; 0 means not computed yet
        var result = super.hashCode
        // A hash that comes out as exactly 0 looks the same as one not yet computed, so it is
        // recomputed on each call; the result is the same either way.
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + wifiLevel.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val fields = mutableListOf<String>()
        fields += "wifiLevel=$wifiLevel"
        return fields.joinToString(separator = ", ", prefix = "FcWifiStateInfo{", postfix = "}")
    }

    fun copy(
        wifiLevel: FcWifiSignalLevel = this.wifiLevel,
        unknownFields: ByteString = this.unknownFields
    ): FcWifiStateInfo = FcWifiStateInfo(wifiLevel, unknownFields)

    class Builder : Message.Builder<FcWifiStateInfo, Builder>() {
        @JvmField
        var wifiLevel: FcWifiSignalLevel = FcWifiSignalLevel.LEVEL_1

        fun wifiLevel(wifiLevel: FcWifiSignalLevel): Builder {
            this.wifiLevel = wifiLevel
            return this
        }

        override fun build(): FcWifiStateInfo = FcWifiStateInfo(wifiLevel, buildUnknownFields())
    }

    /**
     * Wire numbers 0..3 map to LEVEL_1..LEVEL_4, so each name is one higher than its number;
     * LEVEL_1 is the identity value that encoding leaves out.
     */
    enum class FcWifiSignalLevel(override val value: Int) : WireEnum {
        LEVEL_1(0),
        LEVEL_2(1),
        LEVEL_3(2),
        LEVEL_4(3),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<FcWifiSignalLevel> = object : EnumAdapter<FcWifiSignalLevel>(
                FcWifiSignalLevel::class,
                Syntax.PROTO_3,
                LEVEL_1
            ) {
                override fun fromValue(value: Int): FcWifiSignalLevel? = FcWifiSignalLevel.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): FcWifiSignalLevel? = when (value) {
                0 -> LEVEL_1
                1 -> LEVEL_2
                2 -> LEVEL_3
                3 -> LEVEL_4
                else -> null
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<FcWifiStateInfo> = object : ProtoAdapter<FcWifiStateInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FcWifiStateInfo::class,
            "type.googleapis.com/insta360.messages.FcWifiStateInfo",
            Syntax.PROTO_3,
            null,
            "commands/wt_stats.proto"
        ) {
            override fun encodedSize(value: FcWifiStateInfo): Int {
                var size = value.unknownFields.size
                // Leaves out the default level to match encode: a message holding LEVEL_1 with no
                // unknown bytes measures 0.
                if (value.wifiLevel != FcWifiSignalLevel.LEVEL_1) {
                    size += FcWifiSignalLevel.ADAPTER.encodedSizeWithTag(1, value.wifiLevel)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: FcWifiStateInfo) {
                if (value.wifiLevel != FcWifiSignalLevel.LEVEL_1) {
                    FcWifiSignalLevel.ADAPTER.encodeWithTag(writer, 1, value.wifiLevel)
                }
                // Appends the preserved bytes after the known field, so they survive a
                // decode-then-encode round trip.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: FcWifiStateInfo) {
                // The reverse writer fills from the end backward, so these steps run in the
                // opposite order to the forward encode but produce the same byte order.
                writer.writeBytes(value.unknownFields)
                if (value.wifiLevel != FcWifiSignalLevel.LEVEL_1) {
                    FcWifiSignalLevel.ADAPTER.encodeWithTag(writer, 1, value.wifiLevel)
                }
            }

            override fun decode(reader: ProtoReader): FcWifiStateInfo {
                var wifiLevel: FcWifiSignalLevel = FcWifiSignalLevel.LEVEL_1
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> try {
                            wifiLevel = FcWifiSignalLevel.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An out-of-range level, such as 7, leaves wifiLevel at its earlier
                            // value and stores 7 as a varint under tag 1, so encoding writes it
                            // again.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> {
                            // Any other tag is skipped, but its raw bytes are kept for
                            // unknownFields.
                            reader.readUnknownField(tag)
                        }
                    }
                }
                // endMessageAndGetUnknownFields must use the token from beginMessage, and it
                // returns the bytes gathered by addUnknownField and readUnknownField.
                return FcWifiStateInfo(
                    wifiLevel = wifiLevel,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction drops only the unknown bytes and keeps the level.
            override fun redact(value: FcWifiStateInfo): FcWifiStateInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * Lets callers set Builder fields inside a lambda and get the built message back, for
         * example build { wifiLevel = FcWifiSignalLevel.LEVEL_3 }.
         */
        inline fun build(block: Builder.() -> Unit): FcWifiStateInfo = Builder().apply(block).build()
    }
}
