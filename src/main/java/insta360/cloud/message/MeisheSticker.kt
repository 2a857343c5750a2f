/*
 * Defines an immutable proto3 message for a timed, positioned sticker, together with the Wire
 * adapter that turns it into bytes and back. Both encode methods, encodedSize and decode follow
 * the same table of tags 1 to 16. A field change must therefore reach all four of them, as well as
 * the constructor, copy, equals, hashCode, newBuilder, toString and Builder. Scalars that hold
 * their default are left out of the output and decode back as that default, while the two scale
 * fields and the three nested animations use null to mean absent. Bytes under tags the decoder
 * does not know are kept in unknownFields and written again on encode, so a decode–encode round
 * trip preserves them.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Each property's WireField annotation gives its tag, its adapter and its schema position, and
 * OMIT_IDENTITY marks the proto3 fields that are skipped when they hold their default. scaleX and
 * scaleY have no label and use the float wrapper adapter, so null, 0.0f and 1.0f are three
 * distinct states on the wire. custom_uuid is named customUuid in JSON. The instance hands ADAPTER
 * and its unknown bytes to the Message base class.
 */
class MeisheSticker(
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val uuid: String = "",
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val startTimeMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val durationMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
    @JvmField
    val positionZ: Int = 0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5)
    @JvmField
    val translationX: Float = 0.0f,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
    @JvmField
    val translationY: Float = 0.0f,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE",
            schemaIndex = 6, tag = 7)
    @JvmField
    val scaleX: Float? = null,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE",
            schemaIndex = 7, tag = 8)
    @JvmField
    val scaleY: Float? = null,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8, tag = 9)
    @JvmField
    val isVerticalFlip: Boolean = false,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 9, tag = 10)
    @JvmField
    val isHorizontalFlip: Boolean = false,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 10, tag = 11)
    @JvmField
    val rotate: Float = 0.0f,
    @WireField(adapter = "insta360.cloud.message.MeisheAnim#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 11, tag = 12)
    @JvmField
    val inAnimation: MeisheAnim? = null,
    @WireField(adapter = "insta360.cloud.message.MeisheAnim#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 12, tag = 13)
    @JvmField
    val outAnimation: MeisheAnim? = null,
    @WireField(adapter = "insta360.cloud.message.MeisheAnim#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 13, tag = 14)
    @JvmField
    val periodAnimation: MeisheAnim? = null,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 14, tag = 15)
    @JvmField
    val isCustom: Boolean = false,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING",
            jsonName = "customUuid",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 15, tag = 16)
    @JvmField
    val custom_uuid: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<MeisheSticker, MeisheSticker.Builder>(ADAPTER, unknownFields) {

    companion object {
        /**
         * Fixed serial version for Java serialization of the message object.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * One adapter shared by every instance. The type URL names the message when it is packed
         * in an Any, the null argument is the identity value (which messages do not have), and the
         * last argument names the .proto file the schema comes from.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<MeisheSticker> = object : ProtoAdapter<MeisheSticker>(
            FieldEncoding.LENGTH_DELIMITED, 
            MeisheSticker::class, 
            "type.googleapis.com/insta360.cloud.message.MeisheSticker", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_special_effect.proto"
        ) {
            // ReverseProtoWriter fills its buffer from the end, so this method writes unknown
            // fields first and then tags 16 down to 1. The finished bytes come out in the same
            // order as the forward encode: tags 1 to 16, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: MeisheSticker) {
                writer.writeBytes(value.unknownFields)
                // Tag 16 needs a two-byte key, because (16 << 3) | 2 = 130 is above the one-byte
                // varint limit of 127.
                if (value.custom_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 16, value.custom_uuid)
                if (value.isCustom) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.isCustom)
                // Nested messages are written whenever they are non-null, even if every field
                // inside them is default. An empty animation therefore still costs one key byte
                // and one zero length byte.
                value.periodAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 14, it) }
                value.outAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 13, it) }
                value.inAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 12, it) }
                if (value.rotate != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.rotate)
                if (value.isHorizontalFlip) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.isHorizontalFlip)
                if (value.isVerticalFlip) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.isVerticalFlip)
                // Wrapper fields are tested for null, not for zero, so scaleY = 0.0f is still
                // emitted and decodes back as 0.0f rather than null.
                value.scaleY?.let { ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 8, it) }
                value.scaleX?.let { ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 7, it) }
                if (value.translationY != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.translationY)
                if (value.translationX != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.translationX)
                if (value.positionZ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.positionZ)
                if (value.durationMs != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.durationMs)
                // The primitive comparison follows IEEE rules, so -0.0 counts as zero and is
                // dropped; it decodes back as 0.0.
                if (value.startTimeMs != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
            }

            // Forward encoding writes tags in ascending order and appends unknown fields last.
            // Each guard must match the one in encodedSize, because the writer uses that size as
            // the length prefix whenever this message is nested inside another.
            override fun encode(writer: ProtoWriter, value: MeisheSticker) {
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
                if (value.startTimeMs != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
                if (value.durationMs != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.durationMs)
                // A negative positionZ such as -1 is sign-extended to a ten-byte varint, so with
                // its key it costs 11 bytes.
                if (value.positionZ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.positionZ)
                if (value.translationX != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.translationX)
                if (value.translationY != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.translationY)
                value.scaleX?.let { ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 7, it) }
                value.scaleY?.let { ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 8, it) }
                if (value.isVerticalFlip) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.isVerticalFlip)
                if (value.isHorizontalFlip) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.isHorizontalFlip)
                if (value.rotate != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.rotate)
                value.inAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 12, it) }
                value.outAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 13, it) }
                value.periodAnimation?.let { MeisheAnim.ADAPTER.encodeWithTag(writer, 14, it) }
                if (value.isCustom) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.isCustom)
                if (value.custom_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 16, value.custom_uuid)
                writer.writeBytes(value.unknownFields)
            }

            // Adds up the bytes each present field will take, using the same guards as both encode
            // methods. Example: uuid "ab" costs 1 key + 1 length + 2 = 4, startTimeMs 1.5 costs 1
            // + 8 = 9, and isCustom true costs 1 + 1 = 2. A sticker with only those three set and
            // no unknown fields therefore measures 15.
            override fun encodedSize(value: MeisheSticker): Int {
                // Unknown fields are counted as raw bytes, since they are stored with their keys
                // already in place.
                var size = value.unknownFields.size
                if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
                if (value.startTimeMs != 0.0) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.startTimeMs)
                if (value.durationMs != 0.0) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.durationMs)
                if (value.positionZ != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.positionZ)
                if (value.translationX != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.translationX)
                if (value.translationY != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.translationY)
                value.scaleX?.let { size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(7, it) }
                value.scaleY?.let { size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(8, it) }
                if (value.isVerticalFlip) size += ProtoAdapter.BOOL.encodedSizeWithTag(9, value.isVerticalFlip)
                if (value.isHorizontalFlip) size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.isHorizontalFlip)
                if (value.rotate != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.rotate)
                value.inAnimation?.let { size += MeisheAnim.ADAPTER.encodedSizeWithTag(12, it) }
                value.outAnimation?.let { size += MeisheAnim.ADAPTER.encodedSizeWithTag(13, it) }
                value.periodAnimation?.let { size += MeisheAnim.ADAPTER.encodedSizeWithTag(14, it) }
                if (value.isCustom) size += ProtoAdapter.BOOL.encodedSizeWithTag(15, value.isCustom)
                if (value.custom_uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(16, value.custom_uuid)
                return size
            }

            // Every local starts at its proto3 default or null and is overwritten by each matching
            // tag read. A field missing from the input keeps its default, and a field seen twice
            // keeps the last value read.
            override fun decode(reader: ProtoReader): MeisheSticker {
                // The token marks where this message began; it must be passed to
                // endMessageAndGetUnknownFields to close the message.
                val token = reader.beginMessage()
                var uuid = ""
                var startTimeMs = 0.0
                var durationMs = 0.0
                var positionZ = 0
                var translationX = 0.0f
                var translationY = 0.0f
                var scaleX: Float? = null
                var scaleY: Float? = null
                var isVerticalFlip = false
                var isHorizontalFlip = false
                var rotate = 0.0f
                var inAnimation: MeisheAnim? = null
                var outAnimation: MeisheAnim? = null
                var periodAnimation: MeisheAnim? = null
                var isCustom = false
                var customUuid = ""

                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the end of this message's bytes is reached, which
                    // ends the loop.
                    if (tag == -1) break
                    // Any tag outside 1–16 falls through to readUnknownField, which saves the raw
                    // field so that it can be re-encoded later.
                    when (tag) {
                        1 -> uuid = ProtoAdapter.STRING.decode(reader)
                        2 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                        3 -> durationMs = ProtoAdapter.DOUBLE.decode(reader)
                        4 -> positionZ = ProtoAdapter.INT32.decode(reader)
                        5 -> translationX = ProtoAdapter.FLOAT.decode(reader)
                        6 -> translationY = ProtoAdapter.FLOAT.decode(reader)
                        // The wrapper adapter reads a nested message, so a tag 7 with an empty
                        // body yields 0.0f, not null.
                        7 -> scaleX = ProtoAdapter.FLOAT_VALUE.decode(reader)
                        8 -> scaleY = ProtoAdapter.FLOAT_VALUE.decode(reader)
                        9 -> isVerticalFlip = ProtoAdapter.BOOL.decode(reader)
                        10 -> isHorizontalFlip = ProtoAdapter.BOOL.decode(reader)
                        11 -> rotate = ProtoAdapter.FLOAT.decode(reader)
                        12 -> inAnimation = MeisheAnim.ADAPTER.decode(reader)
                        13 -> outAnimation = MeisheAnim.ADAPTER.decode(reader)
                        14 -> periodAnimation = MeisheAnim.ADAPTER.decode(reader)
                        15 -> isCustom = ProtoAdapter.BOOL.decode(reader)
                        16 -> customUuid = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // This call must come after the loop. It closes the message opened by beginMessage
                // and returns the unknown bytes saved during the loop.
                val unknown = reader.endMessageAndGetUnknownFields(token)
                // Values are passed positionally in constructor order, so this list must stay in
                // step with the parameter list.
                return MeisheSticker(
                    uuid, startTimeMs, durationMs, positionZ, translationX, translationY,
                    scaleX, scaleY, isVerticalFlip, isHorizontalFlip, rotate,
                    inAnimation, outAnimation, periodAnimation, isCustom, customUuid, unknown
                )
            }

            // Keeps every scalar and string as it is and passes the three animations and both
            // scale wrappers through their adapters' redact. Unknown fields are dropped, so the
            // result can differ from the input in equals and in encoded size.
            override fun redact(value: MeisheSticker): MeisheSticker {
                return value.copy(
                    inAnimation = value.inAnimation?.let { MeisheAnim.ADAPTER.redact(it) },
                    outAnimation = value.outAnimation?.let { MeisheAnim.ADAPTER.redact(it) },
                    periodAnimation = value.periodAnimation?.let { MeisheAnim.ADAPTER.redact(it) },
                    scaleX = value.scaleX?.let { ProtoAdapter.FLOAT_VALUE.redact(it) },
                    scaleY = value.scaleY?.let { ProtoAdapter.FLOAT_VALUE.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    // Returns a new instance with any chosen fields replaced, taking every other field,
    // unknownFields included, from this one. Nested animations are passed by reference, not
    // rebuilt.
    fun copy(
        uuid: String = this.uuid,
        startTimeMs: Double = this.startTimeMs,
        durationMs: Double = this.durationMs,
        positionZ: Int = this.positionZ,
        translationX: Float = this.translationX,
        translationY: Float = this.translationY,
        scaleX: Float? = this.scaleX,
        scaleY: Float? = this.scaleY,
        isVerticalFlip: Boolean = this.isVerticalFlip,
        isHorizontalFlip: Boolean = this.isHorizontalFlip,
        rotate: Float = this.rotate,
        inAnimation: MeisheAnim? = this.inAnimation,
        outAnimation: MeisheAnim? = this.outAnimation,
        periodAnimation: MeisheAnim? = this.periodAnimation,
        isCustom: Boolean = this.isCustom,
        custom_uuid: String = this.custom_uuid,
        unknownFields: ByteString = this.unknownFields
    ): MeisheSticker = MeisheSticker(
        uuid, startTimeMs, durationMs, positionZ, translationX, translationY,
        scaleX, scaleY, isVerticalFlip, isHorizontalFlip, rotate, inAnimation,
        outAnimation, periodAnimation, isCustom, custom_uuid, unknownFields
    )

    // Unknown bytes are compared first, so two stickers with identical fields but different
    // unknown bytes are unequal. Nullable fields are compared with ==, so scaleX null and scaleX
    // 0.0f are unequal too.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MeisheSticker) return false
        if (unknownFields != other.unknownFields) return false
        if (uuid != other.uuid) return false
        if (startTimeMs != other.startTimeMs) return false
        if (durationMs != other.durationMs) return false
        if (positionZ != other.positionZ) return false
        if (translationX != other.translationX) return false
        if (translationY != other.translationY) return false
        if (scaleX != other.scaleX) return false
        if (scaleY != other.scaleY) return false
        if (isVerticalFlip != other.isVerticalFlip) return false
        if (isHorizontalFlip != other.isHorizontalFlip) return false
        if (rotate != other.rotate) return false
        if (inAnimation != other.inAnimation) return false
        if (outAnimation != other.outAnimation) return false
        if (periodAnimation != other.periodAnimation) return false
        if (isCustom != other.isCustom) return false
        if (custom_uuid != other.custom_uuid) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cache field inherited from Message, where 0 means not yet computed.
        var result = hashCode
        // A computed hash of exactly 0 cannot be told apart from the unset state, so such a value
        // is recomputed on each call.
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 and adds the next field's hash, wrapping silently on Int
            // overflow; null optional fields add 0.
            result = result * 37 + uuid.hashCode()
            result = result * 37 + startTimeMs.hashCode()
            result = result * 37 + durationMs.hashCode()
            result = result * 37 + positionZ.hashCode()
            result = result * 37 + translationX.hashCode()
            result = result * 37 + translationY.hashCode()
            result = result * 37 + (scaleX?.hashCode() ?: 0)
            result = result * 37 + (scaleY?.hashCode() ?: 0)
            result = result * 37 + isVerticalFlip.hashCode()
            result = result * 37 + isHorizontalFlip.hashCode()
            result = result * 37 + rotate.hashCode()
            result = result * 37 + (inAnimation?.hashCode() ?: 0)
            result = result * 37 + (outAnimation?.hashCode() ?: 0)
            result = result * 37 + (periodAnimation?.hashCode() ?: 0)
            result = result * 37 + isCustom.hashCode()
            result = result * 37 + custom_uuid.hashCode()
            // Caches the result so later calls return at once; all fields are vals, so the cached
            // value cannot go stale.
            hashCode = result
        }
        return result
    }

    // Copies every field into a fresh Builder whose changes never touch this instance. Unknown
    // fields are added so that build() reproduces them.
    override fun newBuilder(): Builder {
        return Builder().apply {
            this.uuid = this@MeisheSticker.uuid
            this.startTimeMs = this@MeisheSticker.startTimeMs
            this.durationMs = this@MeisheSticker.durationMs
            this.positionZ = this@MeisheSticker.positionZ
            this.translationX = this@MeisheSticker.translationX
            this.translationY = this@MeisheSticker.translationY
            this.scaleX = this@MeisheSticker.scaleX
            this.scaleY = this@MeisheSticker.scaleY
            this.isVerticalFlip = this@MeisheSticker.isVerticalFlip
            this.isHorizontalFlip = this@MeisheSticker.isHorizontalFlip
            this.rotate = this@MeisheSticker.rotate
            this.inAnimation = this@MeisheSticker.inAnimation
            this.outAnimation = this@MeisheSticker.outAnimation
            this.periodAnimation = this@MeisheSticker.periodAnimation
            this.isCustom = this@MeisheSticker.isCustom
            this.custom_uuid = this@MeisheSticker.custom_uuid
            addUnknownFields(this@MeisheSticker.unknownFields)
        }
    }

    // Lists every scalar and both strings, while the two scales and three animations appear only
    // when non-null. Strings pass through sanitize so that separator characters inside them cannot
    // break the list format.
    override fun toString(): String {
        val arrayList = mutableListOf<String>()
        arrayList.add("uuid=${sanitize(uuid)}")
        arrayList.add("startTimeMs=$startTimeMs")
        arrayList.add("durationMs=$durationMs")
        arrayList.add("positionZ=$positionZ")
        arrayList.add("translationX=$translationX")
        arrayList.add("translationY=$translationY")
        scaleX?.let { arrayList.add("scaleX=$it") }
        scaleY?.let { arrayList.add("scaleY=$it") }
        arrayList.add("isVerticalFlip=$isVerticalFlip")
        arrayList.add("isHorizontalFlip=$isHorizontalFlip")
        arrayList.add("rotate=$rotate")
        inAnimation?.let { arrayList.add("inAnimation=$it") }
        outAnimation?.let { arrayList.add("outAnimation=$it") }
        periodAnimation?.let { arrayList.add("periodAnimation=$it") }
        arrayList.add("isCustom=$isCustom")
        arrayList.add("custom_uuid=${sanitize(custom_uuid)}")
        // Joins the entries with a comma and a space inside MeisheSticker{ and }, in tag order.
        return arrayList.joinToString(", ", "MeisheSticker{", "}")
    }

    // Mutable counterpart whose public fields start at the same defaults as the constructor and
    // may be set in any order before build(). No value is checked here.
    class Builder : Message.Builder<MeisheSticker, Builder>() {
        @JvmField var uuid: String = ""
        @JvmField var startTimeMs: Double = 0.0
        @JvmField var durationMs: Double = 0.0
        @JvmField var positionZ: Int = 0
        @JvmField var translationX: Float = 0.0f
        @JvmField var translationY: Float = 0.0f
        @JvmField var scaleX: Float? = null
        @JvmField var scaleY: Float? = null
        @JvmField var isVerticalFlip: Boolean = false
        @JvmField var isHorizontalFlip: Boolean = false
        @JvmField var rotate: Float = 0.0f
        @JvmField var inAnimation: MeisheAnim? = null
        @JvmField var outAnimation: MeisheAnim? = null
        @JvmField var periodAnimation: MeisheAnim? = null
        @JvmField var isCustom: Boolean = false
        @JvmField var custom_uuid: String = ""

        /**
         * Each call creates a new sticker from the current field values plus the unknown bytes
         * gathered by addUnknownFields, so a builder can be changed and built again.
         */
        override fun build(): MeisheSticker {
            return MeisheSticker(
                uuid, startTimeMs, durationMs, positionZ, translationX, translationY,
                scaleX, scaleY, isVerticalFlip, isHorizontalFlip, rotate,
                inAnimation, outAnimation, periodAnimation, isCustom, custom_uuid, buildUnknownFields()
            )
        }
    }
}
