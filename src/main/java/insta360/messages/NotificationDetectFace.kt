/*
 * Holds a proto3 face-detection notification: a detected-face count, a change reason and two
 * boolean flags, with a Wire ProtoAdapter that converts it to and from bytes. A field equal to its
 * proto3 default (0, FPS_CHANGE or false) is left off the wire, and decode restores it from the
 * same defaults. Tags the decoder does not recognise are kept as unknownFields bytes. newBuilder,
 * copy and Builder all carry those bytes along, so they survive a decode and re-encode round trip.
 * Instances are immutable, and hashCode is computed once and cached.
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
import okio.ByteString

class NotificationDetectFace(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val detectFaceNum: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.NotificationDetectFace${'$'}ChangeReason#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val reason: ChangeReason = ChangeReason.FPS_CHANGE,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    val isRecommendPorFilter: Boolean = false,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "meteringEnable",
        schemaIndex = 3,
    )
    @JvmField
    val metering_enable: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationDetectFace, NotificationDetectFace.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every known field and appends the unknown bytes, so calling build() on the result
     * gives a message equal to this one. A new field must also be added here, in Builder, equals,
     * hashCode, toString, copy and every adapter method.
     */
    override fun newBuilder(): Builder {
        val result = Builder()
        result.detectFaceNum = detectFaceNum
        result.reason = reason
        result.isRecommendPorFilter = isRecommendPorFilter
        result.metering_enable = metering_enable
        result.addUnknownFields(unknownFields)
        return result
    }

    /**
     * unknownFields are compared first, so two messages with the same four values but different
     * preserved unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationDetectFace) return false
        if (unknownFields != other.unknownFields) return false
        if (detectFaceNum != other.detectFaceNum) return false
        if (reason != other.reason) return false
        if (isRecommendPorFilter != other.isRecommendPorFilter) return false
        if (metering_enable != other.metering_enable) return false
        return true
    }

    /**
     * The cache lives in the inherited hashCode field, and 0 means not yet computed. A message
     * whose real hash is 0 is therefore recomputed on every call, but the result stays the same.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + detectFaceNum.hashCode()
            result = result * 37 + reason.hashCode()
            result = result * 37 + isRecommendPorFilter.hashCode()
            result = result * 37 + metering_enable.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All four fields are printed even when they hold defaults; unknownFields are never shown.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """detectFaceNum=$detectFaceNum"""
        result += """reason=$reason"""
        result += """isRecommendPorFilter=$isRecommendPorFilter"""
        result += """metering_enable=$metering_enable"""
        return result.joinToString(prefix = """NotificationDetectFace{""", separator = """, """, postfix = """}""")
    }

    /**
     * Any argument left out keeps the current value. For example, copy(detectFaceNum = 2) keeps
     * reason, both flags and the unknown bytes.
     */
    fun copy(
        detectFaceNum: Int = this.detectFaceNum,
        reason: ChangeReason = this.reason,
        isRecommendPorFilter: Boolean = this.isRecommendPorFilter,
        metering_enable: Boolean = this.metering_enable,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationDetectFace = NotificationDetectFace(detectFaceNum, reason, isRecommendPorFilter,
        metering_enable,
        unknownFields)

    /**
     * Each constant's value is its wire number. FPS_CHANGE is 0, the proto3 default, so a message
     * with that reason never writes tag 2.
     */
    enum class ChangeReason(
        override val value: Int,
    ) : WireEnum {
        FPS_CHANGE(0),

        EXPOSURE_MODE_CHANGE(1),

        RECOMMEND_POR_FILTER(2),
        ;

        companion object {
            /**
             * FPS_CHANGE is passed as the identity value. When fromValue returns null for a
             * number, this adapter fails with EnumConstantNotFoundException, which the message
             * decode catches.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<ChangeReason> = object : EnumAdapter<ChangeReason>(
                ChangeReason::class,
                Syntax.PROTO_3,
                ChangeReason.FPS_CHANGE
            ) {
                override fun fromValue(value: Int): ChangeReason? = ChangeReason.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): ChangeReason? = when (value) {
                0 -> FPS_CHANGE
                1 -> EXPOSURE_MODE_CHANGE
                2 -> RECOMMEND_POR_FILTER
                else -> null
            }
        }
    }

    /**
     * A mutable builder whose fields start at the same proto3 defaults as the message. Each setter
     * returns this for chaining. Unknown bytes are gathered through the inherited addUnknownFields
     * and read back by buildUnknownFields in build.
     */
    class Builder : Message.Builder<NotificationDetectFace, Builder>() {
        @JvmField
        var detectFaceNum: Int = 0

        @JvmField
        var reason: ChangeReason = ChangeReason.FPS_CHANGE

        @JvmField
        var isRecommendPorFilter: Boolean = false

        @JvmField
        var metering_enable: Boolean = false

        fun detectFaceNum(detectFaceNum: Int): Builder {
            this.detectFaceNum = detectFaceNum
            return this
        }

        fun reason(reason: ChangeReason): Builder {
            this.reason = reason
            return this
        }

        fun isRecommendPorFilter(isRecommendPorFilter: Boolean): Builder {
            this.isRecommendPorFilter = isRecommendPorFilter
            return this
        }

        fun metering_enable(metering_enable: Boolean): Builder {
            this.metering_enable = metering_enable
            return this
        }

        /**
         * Each call creates a new immutable message from the builder's current state, so the
         * builder can be reused afterwards.
         */
        override fun build(): NotificationDetectFace = NotificationDetectFace(
            detectFaceNum = detectFaceNum,
            reason = reason,
            isRecommendPorFilter = isRecommendPorFilter,
            metering_enable = metering_enable,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * Uses LENGTH_DELIMITED because a message nested in another is written as a
         * length-prefixed byte block. The type URL and proto path identify the schema.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationDetectFace> = object : ProtoAdapter<NotificationDetectFace>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationDetectFace::class, 
            "type.googleapis.com/insta360.messages.NotificationDetectFace", 
            Syntax.PROTO_3, 
            null, 
            "notifications/detect_face.proto"
        ) {
            // Must match byte for byte what encode writes, so it uses the same skip-on-default
            // tests. For example, detectFaceNum = 3 with everything else default and no unknown
            // bytes gives 2: one key byte (1 << 3 | 0 = 8) plus one varint byte for 3.
            override fun encodedSize(value: NotificationDetectFace): Int {
                var size = value.unknownFields.size
                if (value.detectFaceNum != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.detectFaceNum)
                if (value.reason != ChangeReason.FPS_CHANGE) size += ChangeReason.ADAPTER.encodedSizeWithTag(2, value.reason)
                if (value.isRecommendPorFilter != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.isRecommendPorFilter)
                if (value.metering_enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.metering_enable)
                return size
            }

            // Known fields are written in ascending tag order, and the preserved unknown bytes go
            // last.
            override fun encode(writer: ProtoWriter, value: NotificationDetectFace) {
                if (value.detectFaceNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.detectFaceNum)
                if (value.reason != ChangeReason.FPS_CHANGE) ChangeReason.ADAPTER.encodeWithTag(writer, 2, value.reason)
                if (value.isRecommendPorFilter != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.isRecommendPorFilter)
                if (value.metering_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.metering_enable)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end backward, so the steps run in
            // reverse: unknown bytes first, then tags 4 down to 1. The result has the same byte
            // order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: NotificationDetectFace) {
                writer.writeBytes(value.unknownFields)
                if (value.metering_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.metering_enable)
                if (value.isRecommendPorFilter != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.isRecommendPorFilter)
                if (value.reason != ChangeReason.FPS_CHANGE) ChangeReason.ADAPTER.encodeWithTag(writer, 2, value.reason)
                if (value.detectFaceNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.detectFaceNum)
            }

            // Locals start at the defaults, so an absent tag yields the default. If a tag appears
            // more than once, the last value read wins because each read overwrites the local.
            override fun decode(reader: ProtoReader): NotificationDetectFace {
                var detectFaceNum: Int = 0
                var reason: ChangeReason = ChangeReason.FPS_CHANGE
                var isRecommendPorFilter: Boolean = false
                var meteringEnable: Boolean = false
                // forEachTag returns the bytes gathered by readUnknownField and addUnknownField
                // during the loop.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> detectFaceNum = ProtoAdapter.UINT32.decode(reader)
                        // An enum number outside 0..2, such as 7, is caught and stored as a varint
                        // unknown field under tag 2, and reason keeps its earlier value.
                        // Re-encoding writes the 7 back from unknownFields.
                        2 -> try {
                            reason = ChangeReason.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> isRecommendPorFilter = ProtoAdapter.BOOL.decode(reader)
                        4 -> meteringEnable = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationDetectFace(
                    detectFaceNum = detectFaceNum,
                    reason = reason,
                    isRecommendPorFilter = isRecommendPorFilter,
                    metering_enable = meteringEnable,
                    unknownFields = unknownFields
                )
            }

            // None of the fields is marked redacted, so all four values are kept and only the
            // unknown bytes are dropped.
            override fun redact(value: NotificationDetectFace): NotificationDetectFace = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * A fixed version number for the Java serialization that Wire messages support.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Runs the block on a fresh Builder and builds it. For example, build { detectFaceNum = 2;
         * reason = ChangeReason.RECOMMEND_POR_FILTER } leaves both flags false.
         */
        fun build(body: Builder.() -> Unit): NotificationDetectFace = Builder().apply(body).build()
    }
}
