/*
 * Models a proto3 message holding three repeated fields: lists of MeiSheCaption, MeisheSticker and
 * MeiSheEffect under tags 1, 2 and 3. It is an immutable Wire message, and ADAPTER converts it to
 * and from bytes. The constructor stores each list through immutableCopyOf, and both copy and
 * Builder.build route back through that constructor. ADAPTER hands each list to the element type's
 * own adapter wrapped with asRepeated. Decoding gathers elements tag by tag and keeps unrecognised
 * fields as raw bytes in unknownFields, so they are written back out on re-encoding.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class SpecialEffectList(
    meisheCaption: List<MeiSheCaption> = emptyList(),
    meisheSticker: List<MeisheSticker> = emptyList(),
    meisheEffect: List<MeiSheEffect> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SpecialEffectList, SpecialEffectList.Builder>(ADAPTER, unknownFields) {
    /**
     * Repeated message field: each caption goes on the wire as its own tagged, length-delimited
     * entry, and list order is the order written and read back.
     */
    @field:WireField(
        tag = 1,
        adapter = "insta360.cloud.message.MeiSheCaption#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
    )
    @JvmField
    val meisheCaption: List<MeiSheCaption> = immutableCopyOf("meisheCaption", meisheCaption)

    @field:WireField(
        tag = 2,
        adapter = "insta360.cloud.message.MeisheSticker#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 1,
    )
    @JvmField
    val meisheSticker: List<MeisheSticker> = immutableCopyOf("meisheSticker", meisheSticker)

    @field:WireField(
        tag = 3,
        adapter = "insta360.cloud.message.MeiSheEffect#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 2,
    )
    @JvmField
    val meisheEffect: List<MeiSheEffect> = immutableCopyOf("meisheEffect", meisheEffect)

    /**
     * HIDDEN keeps Kotlin source from calling this; Kotlin code derives changed instances with
     * copy instead.
     */
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * The builder receives the current lists and the preserved unknown bytes, so calling build()
     * on an unchanged builder gives an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.meisheCaption = meisheCaption
        builder.meisheSticker = meisheSticker
        builder.meisheEffect = meisheEffect
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SpecialEffectList) return false
        // Unknown bytes count toward equality, so two messages with identical lists but different
        // preserved unknown fields are unequal.
        if (unknownFields != other.unknownFields) return false
        if (meisheCaption != other.meisheCaption) return false
        if (meisheSticker != other.meisheSticker) return false
        if (meisheEffect != other.meisheEffect) return false
        return true
    }

    override fun hashCode(): Int {
        // The hashCode field is a cache held by Message, where 0 means not yet computed. A hash
        // that really is 0 is simply recomputed on each call with the same result.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + meisheCaption.hashCode()
            result = result * 37 + meisheSticker.hashCode()
            result = result * 37 + meisheEffect.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Empty lists are left out, so a message with all three lists empty prints as
        // "SpecialEffectList{}".
        if (meisheCaption.isNotEmpty()) result += """meisheCaption=$meisheCaption"""
        if (meisheSticker.isNotEmpty()) result += """meisheSticker=$meisheSticker"""
        if (meisheEffect.isNotEmpty()) result += """meisheEffect=$meisheEffect"""
        return result.joinToString(
            prefix = "SpecialEffectList{",
            separator = ", ",
            postfix = "}",
        )
    }

    fun copy(
        meisheCaption: List<MeiSheCaption> = this.meisheCaption,
        meisheSticker: List<MeisheSticker> = this.meisheSticker,
        meisheEffect: List<MeiSheEffect> = this.meisheEffect,
        unknownFields: ByteString = this.unknownFields,
    ): SpecialEffectList = SpecialEffectList(meisheCaption, meisheSticker, meisheEffect, unknownFields)

    class Builder : Message.Builder<SpecialEffectList, Builder>() {
        @JvmField
        var meisheCaption: List<MeiSheCaption> = emptyList()

        @JvmField
        var meisheSticker: List<MeisheSticker> = emptyList()

        @JvmField
        var meisheEffect: List<MeiSheEffect> = emptyList()

        // buildUnknownFields gathers whatever bytes were handed to addUnknownFields, such as those
        // newBuilder carried over.
        override fun build(): SpecialEffectList =
            SpecialEffectList(
                meisheCaption = meisheCaption,
                meisheSticker = meisheSticker,
                meisheEffect = meisheEffect,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SpecialEffectList> =
            object : ProtoAdapter<SpecialEffectList>(
                FieldEncoding.LENGTH_DELIMITED,
                SpecialEffectList::class,
                "type.googleapis.com/insta360.cloud.message.SpecialEffectList",
                Syntax.PROTO_3,
                null,
                "ins_cloud_special_effect.proto",
            ) {
                // Must equal the byte count the encode methods produce, because this size becomes
                // the length prefix when the message is nested inside another.
                override fun encodedSize(value: SpecialEffectList): Int {
                    var size = value.unknownFields.size
                    size += MeiSheCaption.ADAPTER.asRepeated().encodedSizeWithTag(1, value.meisheCaption)
                    size += MeisheSticker.ADAPTER.asRepeated().encodedSizeWithTag(2, value.meisheSticker)
                    size += MeiSheEffect.ADAPTER.asRepeated().encodedSizeWithTag(3, value.meisheEffect)
                    return size
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: SpecialEffectList,
                ) {
                    // ReverseProtoWriter fills its buffer from the end backwards, so the steps run
                    // in reverse. Writing unknown bytes first and tag 1 last gives the same byte
                    // order as the ProtoWriter overload: tags 1, 2, 3, then unknown bytes.
                    writer.writeBytes(value.unknownFields)
                    MeiSheEffect.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.meisheEffect)
                    MeisheSticker.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.meisheSticker)
                    MeiSheCaption.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.meisheCaption)
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: SpecialEffectList,
                ) {
                    MeiSheCaption.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.meisheCaption)
                    MeisheSticker.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.meisheSticker)
                    MeiSheEffect.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.meisheEffect)
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): SpecialEffectList {
                    val meisheCaption = mutableListOf<MeiSheCaption>()
                    val meisheSticker = mutableListOf<MeisheSticker>()
                    val meisheEffect = mutableListOf<MeiSheEffect>()
                    val token = reader.beginMessage()
                    // Entries for the three tags may arrive interleaved. Each occurrence appends
                    // to its own list, so order is kept within each list but not across lists.
                    while (true) {
                        val tag = reader.nextTag()
                        // nextTag returns -1 once this message's bytes are used up.
                        if (tag == -1) break
                        when (tag) {
                            1 -> meisheCaption += MeiSheCaption.ADAPTER.decode(reader)
                            2 -> meisheSticker += MeisheSticker.ADAPTER.decode(reader)
                            3 -> meisheEffect += MeiSheEffect.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // The token from beginMessage must be passed back here to close this message
                    // and collect the bytes that readUnknownField kept.
                    return SpecialEffectList(
                        meisheCaption = meisheCaption,
                        meisheSticker = meisheSticker,
                        meisheEffect = meisheEffect,
                        unknownFields = reader.endMessageAndGetUnknownFields(token),
                    )
                }

                // Each element is redacted by its own adapter, and preserved unknown bytes are
                // dropped entirely.
                override fun redact(value: SpecialEffectList): SpecialEffectList =
                    value.copy(
                        meisheCaption = value.meisheCaption.redactElements(MeiSheCaption.ADAPTER),
                        meisheSticker = value.meisheSticker.redactElements(MeisheSticker.ADAPTER),
                        meisheEffect = value.meisheEffect.redactElements(MeiSheEffect.ADAPTER),
                        unknownFields = ByteString.EMPTY,
                    )
            }

        private const val serialVersionUID: Long = 0L
    }
}
