/*
 * Holds a proto3 message of seven unsigned 32-bit integer fields and converts it to and from
 * protobuf bytes through the Wire library. The ADAPTER in the companion object does the byte work.
 * Its size and encode methods skip fields equal to 0, and decode fills local variables tag by tag
 * before building an immutable instance. Builder with newBuilder, and copy in a single call, let
 * callers derive a changed instance. Bytes under tags the class does not know stay in
 * unknownFields on every path, so decoding and then encoding keeps them.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each property maps to the proto field whose tag its annotation gives. OMIT_IDENTITY means a
 * value of 0 counts as absent and is never written. A UINT32 value lands in a Kotlin Int with the
 * same 32 bits, so a wire value of 2^31 or more reads back as a negative number. A negative value
 * is non-zero, so it is still written.
 */
class TimeRecInfo(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "subMode",
        schemaIndex = 0
    )
    @JvmField
    val sub_mode: Int = 0,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timerOnOff",
        schemaIndex = 1
    )
    @JvmField
    val timer_on_off: Int = 0,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timerMode",
        schemaIndex = 2
    )
    @JvmField
    val timer_mode: Int = 0,
    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "recTime",
        schemaIndex = 3
    )
    @JvmField
    val rec_time: Int = 0,
    @WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "intervalPhotoCouts",
        schemaIndex = 4
    )
    @JvmField
    val interval_photo_couts: Int = 0,
    @WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val hour: Int = 0,
    @WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6
    )
    @JvmField
    val minute: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<TimeRecInfo, TimeRecInfo.Builder>(ADAPTER, unknownFields) {
    // Copies every field and the unknown bytes into a fresh Builder, so calling build() on an
    // untouched builder yields an instance equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.subMode = sub_mode
        builder.timerOnOff = timer_on_off
        builder.timerMode = timer_mode
        builder.recTime = rec_time
        builder.intervalPhotoCouts = interval_photo_couts
        builder.hour = hour
        builder.minute = minute
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Unknown bytes take part in equality, so two instances with identical known fields still
    // differ when only one was decoded with extra tags.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TimeRecInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (sub_mode != other.sub_mode) return false
        if (timer_on_off != other.timer_on_off) return false
        if (timer_mode != other.timer_mode) return false
        if (rec_time != other.rec_time) return false
        if (interval_photo_couts != other.interval_photo_couts) return false
        if (hour != other.hour) return false
        if (minute != other.minute) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode here is the cache field inherited from Message, where 0 means not yet computed.
        // Fields are folded in with a factor of 37, in the same order equals compares them. A
        // result that happens to be 0 is recomputed on every call but stays correct.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + sub_mode.hashCode()
            result = result * 37 + timer_on_off.hashCode()
            result = result * 37 + timer_mode.hashCode()
            result = result * 37 + rec_time.hashCode()
            result = result * 37 + interval_photo_couts.hashCode()
            result = result * 37 + hour.hashCode()
            result = result * 37 + minute.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Lists all seven fields, zeros included, and leaves unknownFields out of the text.
        val result = mutableListOf<String>()
        result += "sub_mode=$sub_mode"
        result += "timer_on_off=$timer_on_off"
        result += "timer_mode=$timer_mode"
        result += "rec_time=$rec_time"
        result += "interval_photo_couts=$interval_photo_couts"
        result += "hour=$hour"
        result += "minute=$minute"
        return result.joinToString(prefix = "TimeRecInfo{", separator = ", ", postfix = "}")
    }

    // Every argument defaults to the current value, so copy(hour = 5) changes one field and keeps
    // the rest, unknown bytes included.
    fun copy(
        sub_mode: Int = this.sub_mode,
        timer_on_off: Int = this.timer_on_off,
        timer_mode: Int = this.timer_mode,
        rec_time: Int = this.rec_time,
        interval_photo_couts: Int = this.interval_photo_couts,
        hour: Int = this.hour,
        minute: Int = this.minute,
        unknownFields: ByteString = this.unknownFields
    ): TimeRecInfo = TimeRecInfo(sub_mode, timer_on_off, timer_mode, rec_time, interval_photo_couts,
            hour, minute, unknownFields)

    // Mutable counterpart filled by newBuilder. Its fields start at 0, the proto3 default, so an
    // untouched Builder builds the all-default message.
    class Builder : Message.Builder<TimeRecInfo, Builder>() {
        @JvmField
        var subMode: Int = 0

        @JvmField
        var timerOnOff: Int = 0

        @JvmField
        var timerMode: Int = 0

        @JvmField
        var recTime: Int = 0

        @JvmField
        var intervalPhotoCouts: Int = 0

        @JvmField
        var hour: Int = 0

        @JvmField
        var minute: Int = 0

        // buildUnknownFields returns whatever addUnknownFields received, which is how unknown
        // bytes cross from newBuilder to the new instance.
        override fun build(): TimeRecInfo = TimeRecInfo(
            subMode,
            timerOnOff,
            timerMode,
            recTime,
            intervalPhotoCouts,
            hour,
            minute,
            buildUnknownFields()
        )
    }

    companion object {
        /**
         * Single codec instance handed to the Message superclass. The constructor arguments give
         * the encoding used when this message is nested in another, the type URL, proto3 syntax, a
         * null identity value and the schema file name.
         */
        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<TimeRecInfo> =
                object : com.squareup.wire.ProtoAdapter<TimeRecInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            TimeRecInfo::class, 
            "type.googleapis.com/insta360.messages.TimeRecInfo", 
            Syntax.PROTO_3, 
            null, 
            "time_rec.proto"
        ) {
            override fun encodedSize(value: TimeRecInfo): Int {
                // Must agree byte for byte with both encode methods. It starts from the size of
                // the unknown bytes and adds tag plus varint only for non-zero fields. For
                // example, sub_mode = 5 costs 2 bytes (one tag byte, one value byte), while
                // rec_time = 300 costs 3 because 300 needs a two-byte varint.
                var size = value.unknownFields.size
                if (value.sub_mode != 0) size += UINT32.encodedSizeWithTag(1, value.sub_mode)
                if (value.timer_on_off != 0) size += UINT32.encodedSizeWithTag(2, value.timer_on_off)
                if (value.timer_mode != 0) size += UINT32.encodedSizeWithTag(3, value.timer_mode)
                if (value.rec_time != 0) size += UINT32.encodedSizeWithTag(4, value.rec_time)
                if (value.interval_photo_couts != 0) size += UINT32.encodedSizeWithTag(5, value.interval_photo_couts)
                if (value.hour != 0) size += UINT32.encodedSizeWithTag(6, value.hour)
                if (value.minute != 0) size += UINT32.encodedSizeWithTag(7, value.minute)
                return size
            }

            override fun encode(writer: ProtoWriter, value: TimeRecInfo) {
                // The forward writer emits fields in ascending tag order and then appends the
                // unknown bytes unchanged.
                if (value.sub_mode != 0) UINT32.encodeWithTag(writer, 1, value.sub_mode)
                if (value.timer_on_off != 0) UINT32.encodeWithTag(writer, 2, value.timer_on_off)
                if (value.timer_mode != 0) UINT32.encodeWithTag(writer, 3, value.timer_mode)
                if (value.rec_time != 0) UINT32.encodeWithTag(writer, 4, value.rec_time)
                if (value.interval_photo_couts != 0) UINT32.encodeWithTag(writer, 5, value.interval_photo_couts)
                if (value.hour != 0) UINT32.encodeWithTag(writer, 6, value.hour)
                if (value.minute != 0) UINT32.encodeWithTag(writer, 7, value.minute)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer emits from the end, so unknown fields come first and tags run backwards.
            override fun encode(writer: ReverseProtoWriter, value: TimeRecInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.minute != 0) UINT32.encodeWithTag(writer, 7, value.minute)
                if (value.hour != 0) UINT32.encodeWithTag(writer, 6, value.hour)
                if (value.interval_photo_couts != 0) UINT32.encodeWithTag(writer, 5, value.interval_photo_couts)
                if (value.rec_time != 0) UINT32.encodeWithTag(writer, 4, value.rec_time)
                if (value.timer_mode != 0) UINT32.encodeWithTag(writer, 3, value.timer_mode)
                if (value.timer_on_off != 0) UINT32.encodeWithTag(writer, 2, value.timer_on_off)
                if (value.sub_mode != 0) UINT32.encodeWithTag(writer, 1, value.sub_mode)
            }

            override fun decode(reader: ProtoReader): TimeRecInfo {
                // Locals start at 0 so a field missing from the input decodes to the proto3
                // default.
                var sub_mode = 0
                var timer_on_off = 0
                var timer_mode = 0
                var rec_time = 0
                var interval_photo_couts = 0
                var hour = 0
                var minute = 0
                // beginMessage must run before the first nextTag. The token it returns goes back
                // to endMessageAndGetUnknownFields, which collects the unknown fields read in
                // between.
                val unknownFields = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message. When a tag appears twice, the
                    // last value wins. Any other tag is kept as an unknown field rather than
                    // rejected.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> sub_mode = UINT32.decode(reader)
                        2 -> timer_on_off = UINT32.decode(reader)
                        3 -> timer_mode = UINT32.decode(reader)
                        4 -> rec_time = UINT32.decode(reader)
                        5 -> interval_photo_couts = UINT32.decode(reader)
                        6 -> hour = UINT32.decode(reader)
                        7 -> minute = UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TimeRecInfo(
                    sub_mode,
                    timer_on_off,
                    timer_mode,
                    rec_time,
                    interval_photo_couts,
                    hour,
                    minute,
                    reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // No field is marked for redaction, so all seven values survive and only the unknown
            // bytes are cleared.
            override fun redact(value: TimeRecInfo): TimeRecInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        /**
         * Fixed serial version used when the message goes through Java serialization.
         */
        private const val serialVersionUID: Long = 0L
    }
}
