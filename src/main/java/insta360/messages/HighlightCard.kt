/*
 * Models one daily highlight card as an immutable proto3 message and converts it to and from the
 * protobuf wire format through the Wire library. The constructor holds six scalar fields plus a
 * repeated list of CardMemberRef entries. Tags it does not recognise are kept as raw bytes in
 * unknownFields. The Builder and copy both produce new instances through that constructor, while
 * the companion ADAPTER sizes, writes, reads and redacts cards. Scalars equal to zero or the empty
 * string are never written, so after decoding an absent field looks the same as one set to its
 * default.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 每日精彩卡片数据
 */
class HighlightCard(
    /** 卡片ID */
    @field:WireField(
        tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "cardId", schemaIndex = 0
    )
    @JvmField
    val card_id: String = "",
    /** 该卡片对应日期的时间戳 */
    @field:WireField(
        tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT64",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "dayTimestamp", schemaIndex = 1
    )
    @JvmField
    val day_timestamp: Long = 0L,
    members: List<CardMemberRef> = emptyList(),
    /** 当日最后一条视频的时间戳 */
    @field:WireField(
        tag = 4, adapter = "com.squareup.wire.ProtoAdapter#INT64",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "lastVideoTimestamp", schemaIndex = 3
    )
    @JvmField
    val last_video_timestamp: Long = 0L,
    /** 封面路径 */
    @field:WireField(
        tag = 5, adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "coverPagePath", schemaIndex = 4
    )
    @JvmField
    val cover_page_path: String = "",
    /** 触发规则掩码 */
    @field:WireField(
        tag = 6, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "ruleMask", schemaIndex = 5
    )
    @JvmField
    val rule_mask: Int = 0,
    /** 卡片在当日的序号 */
    @field:WireField(
        tag = 7, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY, jsonName = "sequenceInDay", schemaIndex = 6
    )
    @JvmField
    val sequence_in_day: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<HighlightCard, HighlightCard.Builder>(ADAPTER, unknownFields) {
    /** 参与该卡片的成员 */
    @field:WireField(
        tag = 3, adapter = "insta360.messages.CardMemberRef#ADAPTER",
        label = WireField.Label.REPEATED, schemaIndex = 2
    )
    // Tag 3 is declared in the body rather than the constructor so the incoming list can pass
    // through immutableCopyOf first; the "members" string is the field name given to that call.
    @JvmField
    val members: List<CardMemberRef> = immutableCopyOf("members", members)

    // Loads every field and the unknown bytes into a fresh Builder; the members list is handed
    // over as the same reference, so the builder starts from this card's list object.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.cardId = card_id
        builder.dayTimestamp = day_timestamp
        builder.members = members
        builder.lastVideoTimestamp = last_video_timestamp
        builder.coverPagePath = cover_page_path
        builder.ruleMask = rule_mask
        builder.sequenceInDay = sequence_in_day
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two cards are equal only when all seven fields and the preserved unknown bytes match;
    // members is compared through List equality, element by element, so order counts.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is HighlightCard) return false
        if (unknownFields != other.unknownFields) return false
        if (card_id != other.card_id) return false
        if (day_timestamp != other.day_timestamp) return false
        if (members != other.members) return false
        if (last_video_timestamp != other.last_video_timestamp) return false
        if (cover_page_path != other.cover_page_path) return false
        if (rule_mask != other.rule_mask) return false
        if (sequence_in_day != other.sequence_in_day) return false
        return true
    }

    // Caches the hash in the inherited hashCode field, using 0 to mean "not computed yet", so a
    // card whose hash comes out as exactly 0 is recomputed on every call; each field is folded in
    // with a multiply-by-37 chain.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + card_id.hashCode()
            result = result * 37 + day_timestamp.hashCode()
            result = result * 37 + members.hashCode()
            result = result * 37 + last_video_timestamp.hashCode()
            result = result * 37 + cover_page_path.hashCode()
            result = result * 37 + rule_mask.hashCode()
            result = result * 37 + sequence_in_day.hashCode()
            hashCode = result
        }
        return result
    }

    // Unlike encode, this prints default scalars too, but it leaves members out entirely when the
    // list is empty; both string fields pass through sanitize before being embedded.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("card_id=${sanitize(card_id)}")
        result.add("day_timestamp=$day_timestamp")
        if (members.isNotEmpty()) result.add("members=$members")
        result.add("last_video_timestamp=$last_video_timestamp")
        result.add("cover_page_path=${sanitize(cover_page_path)}")
        result.add("rule_mask=$rule_mask")
        result.add("sequence_in_day=$sequence_in_day")
        return result.joinToString(prefix = "HighlightCard{", separator = ", ", postfix = "}")
    }

    // Any argument left out keeps this card's value, including unknownFields, so copying a decoded
    // card carries its unrecognised tags along unless they are replaced.
    fun copy(
        card_id: String = this.card_id,
        day_timestamp: Long = this.day_timestamp,
        members: List<CardMemberRef> = this.members,
        last_video_timestamp: Long = this.last_video_timestamp,
        cover_page_path: String = this.cover_page_path,
        rule_mask: Int = this.rule_mask,
        sequence_in_day: Int = this.sequence_in_day,
        unknownFields: ByteString = this.unknownFields
    ): HighlightCard = HighlightCard(card_id, day_timestamp, members, last_video_timestamp, cover_page_path, rule_mask, sequence_in_day, unknownFields)

    // Mutable counterpart filled by newBuilder; its fields start at the same defaults as the
    // constructor, so building an untouched builder gives a card equal to HighlightCard().
    class Builder : Message.Builder<HighlightCard, Builder>() {
        @JvmField
        var cardId: String = ""

        @JvmField
        var dayTimestamp: Long = 0L

        @JvmField
        var members: List<CardMemberRef> = emptyList()

        @JvmField
        var lastVideoTimestamp: Long = 0L

        @JvmField
        var coverPagePath: String = ""

        @JvmField
        var ruleMask: Int = 0

        @JvmField
        var sequenceInDay: Int = 0

        // Arguments are positional, so they must stay in the constructor's order: card id, day
        // timestamp, members, last video timestamp, cover path, rule mask, sequence in day, then
        // the gathered unknown bytes.
        override fun build() = HighlightCard(
            cardId,
            dayTimestamp,
            members,
            lastVideoTimestamp,
            coverPagePath,
            ruleMask,
            sequenceInDay,
            buildUnknownFields()
        )
    }

    // ADAPTER is also passed to the Message superclass, which serialises through it; the arguments
    // declare a length-delimited message, its type URL, proto3 syntax, no identity value and the
    // schema file it belongs to.
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<HighlightCard> = object : ProtoAdapter<HighlightCard>(
            FieldEncoding.LENGTH_DELIMITED,
            HighlightCard::class,
            "type.googleapis.com/insta360.messages.HighlightCard",
            Syntax.PROTO_3,
            null,
            "commands/editinfo_list.proto"
        ) {
            // Must agree byte for byte with both encode methods, so it checks the same default
            // conditions; the total starts from the raw unknown bytes because encode appends them
            // unchanged.
            override fun encodedSize(value: HighlightCard): Int {
                var size = value.unknownFields.size
                if (value.card_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.card_id)
                if (value.day_timestamp != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.day_timestamp)
                // This line has no guard because an empty list adds nothing, while each element
                // costs its own tag, length prefix and body.
                size += CardMemberRef.ADAPTER.asRepeated().encodedSizeWithTag(3, value.members)
                if (value.last_video_timestamp != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.last_video_timestamp)
                if (value.cover_page_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.cover_page_path)
                // rule_mask and sequence_in_day are unsigned 32-bit on the wire but held in a
                // signed Int, so a wire value above 2147483647 shows up negative here, e.g.
                // 4294967295 reads back as -1 and still encodes back to the same bytes.
                if (value.rule_mask != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.rule_mask)
                if (value.sequence_in_day != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.sequence_in_day)
                return size
            }

            // Writes fields in ascending tag order and then the unknown bytes, so known fields
            // come first in the output whatever order the input had them in.
            override fun encode(writer: ProtoWriter, value: HighlightCard) {
                if (value.card_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.card_id)
                if (value.day_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.day_timestamp)
                CardMemberRef.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.members)
                if (value.last_video_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.last_video_timestamp)
                if (value.cover_page_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.cover_page_path)
                if (value.rule_mask != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.rule_mask)
                if (value.sequence_in_day != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.sequence_in_day)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so this runs backwards, unknown
            // bytes first and tag 1 last, to produce the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: HighlightCard) {
                writer.writeBytes(value.unknownFields)
                if (value.sequence_in_day != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.sequence_in_day)
                if (value.rule_mask != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.rule_mask)
                if (value.cover_page_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.cover_page_path)
                if (value.last_video_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.last_video_timestamp)
                CardMemberRef.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.members)
                if (value.day_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.day_timestamp)
                if (value.card_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.card_id)
            }

            // Every field starts at its default, so any tag missing from the input leaves that
            // default; for a scalar tag that appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): HighlightCard {
                var card_id = ""
                var day_timestamp = 0L
                val members = mutableListOf<CardMemberRef>()
                var last_video_timestamp = 0L
                var cover_page_path = ""
                var rule_mask = 0
                var sequence_in_day = 0
                // forEachTag loops over each tag of this message and returns the bytes captured by
                // readUnknownField for any tag other than 1 through 7, keeping them for
                // re-encoding.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> card_id = ProtoAdapter.STRING.decode(reader)
                        2 -> day_timestamp = ProtoAdapter.INT64.decode(reader)
                        // Each occurrence of tag 3 is one element, appended in input order, so
                        // members spread over separate runs of the tag still come back as one
                        // list.
                        3 -> members.add(CardMemberRef.ADAPTER.decode(reader))
                        4 -> last_video_timestamp = ProtoAdapter.INT64.decode(reader)
                        5 -> cover_page_path = ProtoAdapter.STRING.decode(reader)
                        6 -> rule_mask = ProtoAdapter.UINT32.decode(reader)
                        7 -> sequence_in_day = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return HighlightCard(card_id, day_timestamp, members, last_video_timestamp, cover_page_path, rule_mask, sequence_in_day, unknownFields)
            }

            // Drops the unknown bytes and redacts each member through its own adapter; the strings
            // and numbers are kept as they are because none of these fields is marked redacted.
            override fun redact(value: HighlightCard): HighlightCard = value.copy(
                members = value.members.redactElements(CardMemberRef.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed stream version for Java serialisation of cards.
         */
        private const val serialVersionUID: Long = 0L
    }
}
