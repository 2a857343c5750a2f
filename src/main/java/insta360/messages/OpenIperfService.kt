/*
 * Holds one protobuf (proto3) message with a transfer mode, a direction, three unsigned 32-bit
 * counters and an IP string, and converts it to and from bytes. Callers either build an instance
 * directly or go through Builder, and newBuilder and copy produce edited copies. Encoding and
 * decoding all go through the companion ADAPTER. Each field that equals its default is left off
 * the wire. Unrecognised tags, and enum numbers the enums don't define, are carried in
 * unknownFields so that re-encoding writes them back.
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
import kotlin.jvm.JvmStatic
import okio.ByteString
import com.squareup.wire.internal.sanitize

/**
 * Immutable message whose defaults are TCP, UNKNOWN, 0 and the empty string. The three Int fields
 * hold uint32 wire values, so a number above Int.MAX_VALUE reads back as a negative Int.
 */
class OpenIperfService(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.OpenIperfService${'$'}Mode#ADAPTER",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY,
    )
    @JvmField
    val mode: Mode = Mode.TCP,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.OpenIperfService${'$'}Dir#ADAPTER",
        schemaIndex = 1,
        label = WireField.Label.OMIT_IDENTITY,
    )
    @JvmField
    val dir: Dir = Dir.UNKNOWN,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        schemaIndex = 2,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "windonsSize",
    )
    @JvmField
    val windons_size: Int = 0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        schemaIndex = 3,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "workTime",
    )
    @JvmField
    val work_time: Int = 0,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        schemaIndex = 4,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "debugOnoff",
    )
    @JvmField
    val debug_onoff: Int = 0,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        schemaIndex = 5,
        label = WireField.Label.OMIT_IDENTITY,
    )
    @JvmField
    val ip: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<OpenIperfService, OpenIperfService.Builder>(ADAPTER, unknownFields) {
    // Copies every field and the unknown fields into a fresh Builder. Changing that builder leaves
    // this instance untouched, and build() on it gives an equal message until a setter is called.
    public override fun newBuilder(): Builder {
        val builder_ = Builder()
        builder_.mode = mode
        builder_.dir = dir
        builder_.windons_size = windons_size
        builder_.work_time = work_time
        builder_.debug_onoff = debug_onoff
        builder_.ip = ip
        builder_.addUnknownFields(unknownFields)
        return builder_
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenIperfService) return false
        // Unknown fields take part in equality, so two messages with the same six fields but
        // different unknown bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (mode != other.mode) return false
        if (dir != other.dir) return false
        if (windons_size != other.windons_size) return false
        if (work_time != other.work_time) return false
        if (debug_onoff != other.debug_onoff) return false
        if (ip != other.ip) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        // The hash is cached in the inherited hashCode field, where 0 means not yet computed. A
        // hash that really comes out as 0 is simply recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each field folds in as result * 37 + fieldHash, in declaration order, after the
            // unknown fields' hash.
            result = result * 37 + mode.hashCode()
            result = result * 37 + dir.hashCode()
            result = result * 37 + windons_size.hashCode()
            result = result * 37 + work_time.hashCode()
            result = result * 37 + debug_onoff.hashCode()
            result = result * 37 + ip.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """mode=$mode"""
        result += """dir=$dir"""
        result += """windons_size=$windons_size"""
        result += """work_time=$work_time"""
        result += """debug_onoff=$debug_onoff"""
        // The ip is passed through sanitize so that braces or commas inside it cannot break the
        // braces-and-commas layout of the output.
        result += """ip=${sanitize(ip)}"""
        return result.joinToString(prefix = "OpenIperfService{", separator = ", ", postfix = "}")
    }

    // Each parameter defaults to the current value, so copy(ip = "x") changes only ip and keeps
    // the unknown fields.
    public fun copy(
        mode: Mode = this.mode,
        dir: Dir = this.dir,
        windons_size: Int = this.windons_size,
        work_time: Int = this.work_time,
        debug_onoff: Int = this.debug_onoff,
        ip: String = this.ip,
        unknownFields: ByteString = this.unknownFields,
    ): OpenIperfService = OpenIperfService(mode, dir, windons_size, work_time, debug_onoff, ip, unknownFields)

    // Mutable counterpart whose field defaults match the message defaults. Each setter returns the
    // same builder so calls can be chained.
    public class Builder : Message.Builder<OpenIperfService, Builder>() {
        @JvmField
        public var mode: Mode = Mode.TCP

        @JvmField
        public var dir: Dir = Dir.UNKNOWN

        @JvmField
        public var windons_size: Int = 0

        @JvmField
        public var work_time: Int = 0

        @JvmField
        public var debug_onoff: Int = 0

        @JvmField
        public var ip: String = ""

        public fun mode(mode: Mode): Builder {
            this.mode = mode
            return this
        }

        public fun dir(dir: Dir): Builder {
            this.dir = dir
            return this
        }

        public fun windons_size(windons_size: Int): Builder {
            this.windons_size = windons_size
            return this
        }

        public fun work_time(work_time: Int): Builder {
            this.work_time = work_time
            return this
        }

        public fun debug_onoff(debug_onoff: Int): Builder {
            this.debug_onoff = debug_onoff
            return this
        }

        public fun ip(ip: String): Builder {
            this.ip = ip
            return this
        }

        // buildUnknownFields supplies whatever unknown bytes were added, for example those copied
        // in by newBuilder.
        public override fun build(): OpenIperfService = OpenIperfService(
            mode,
            dir,
            windons_size,
            work_time,
            debug_onoff,
            ip,
            buildUnknownFields()
        )
    }

    // Direction field. UNKNOWN (0) is the proto3 default, so a message with that direction sends
    // no tag 2 at all.
    public enum class Dir(
        override val `value`: Int,
    ) : WireEnum {
        UNKNOWN(0),
        AP_TO_STA(1),
        STA_TO_AP(2),
        ;

        public companion object {
            @JvmField
            public val ADAPTER: ProtoAdapter<Dir> = object : EnumAdapter<Dir>(
                Dir::class,
                Syntax.PROTO_3,
                UNKNOWN
            ) {
                // Returning null here makes the adapter throw EnumConstantNotFoundException, which
                // decode below catches.
                override fun fromValue(`value`: Int): Dir? = Dir.fromValue(value)
            }

            /**
             * Maps 0, 1 and 2 to constants. Any other number, such as 3 or -1, yields null.
             */
            @JvmStatic
            public fun fromValue(`value`: Int): Dir? = when (value) {
                0 -> UNKNOWN
                1 -> AP_TO_STA
                2 -> STA_TO_AP
                else -> null
            }
        }
    }

    // Transfer mode. TCP (0) is the default, so only UDP is ever written under tag 1.
    public enum class Mode(
        override val `value`: Int,
    ) : WireEnum {
        TCP(0),
        UDP(1),
        ;

        public companion object {
            /**
             * The adapter is built with TCP as its identity value. Numbers that fromValue doesn't
             * know are rejected by throwing, not by returning null.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<Mode> = object : EnumAdapter<Mode>(
                Mode::class,
                Syntax.PROTO_3,
                TCP
            ) {
                override fun fromValue(`value`: Int): Mode? = Mode.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): Mode? = when (value) {
                0 -> TCP
                1 -> UDP
                else -> null
            }
        }
    }

    public companion object {
        /**
         * Adapter for the whole message. It uses length-delimited encoding so the message can sit
         * inside other messages as a byte field.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<OpenIperfService> = object :
            ProtoAdapter<OpenIperfService>(
                FieldEncoding.LENGTH_DELIMITED,
                OpenIperfService::class,
                "type.googleapis.com/insta360.messages.OpenIperfService",
                Syntax.PROTO_3,
                null,
                "commands/open_iperf_service.proto"
            ) {
            // Must skip exactly the fields that encode skips. For example, a message with only
            // mode = UDP measures 0 + 2 bytes: one key byte for tag 1 and one varint byte for the
            // value 1.
            public override fun encodedSize(`value`: OpenIperfService): Int {
                var size = value.unknownFields.size
                if (value.mode != Mode.TCP) size += Mode.ADAPTER.encodedSizeWithTag(1, value.mode)
                if (value.dir != Dir.UNKNOWN) size += Dir.ADAPTER.encodedSizeWithTag(2, value.dir)
                // UINT32 sizes the Int as unsigned, so a negative Int costs the full five varint
                // bytes.
                if (value.windons_size != 0) size += UINT32.encodedSizeWithTag(3, value.windons_size)
                if (value.work_time != 0) size += UINT32.encodedSizeWithTag(4, value.work_time)
                if (value.debug_onoff != 0) size += UINT32.encodedSizeWithTag(5, value.debug_onoff)
                if (value.ip != "") size += STRING.encodedSizeWithTag(6, value.ip)
                return size
            }

            // Writes the non-default fields in tag order 1 to 6, then appends the unknown bytes
            // unchanged.
            public override fun encode(writer: ProtoWriter, `value`: OpenIperfService) {
                if (value.mode != Mode.TCP) Mode.ADAPTER.encodeWithTag(writer, 1, value.mode)
                if (value.dir != Dir.UNKNOWN) Dir.ADAPTER.encodeWithTag(writer, 2, value.dir)
                if (value.windons_size != 0) UINT32.encodeWithTag(writer, 3, value.windons_size)
                if (value.work_time != 0) UINT32.encodeWithTag(writer, 4, value.work_time)
                if (value.debug_onoff != 0) UINT32.encodeWithTag(writer, 5, value.debug_onoff)
                if (value.ip != "") STRING.encodeWithTag(writer, 6, value.ip)
                // The unknown fields go last, so tags the reader didn't recognise travel on after
                // the known ones.
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run in the opposite
            // order to the forward encode. This gives the same final byte layout: tags 1 to 6,
            // then the unknown bytes.
            public override fun encode(writer: ReverseProtoWriter, `value`: OpenIperfService) {
                writer.writeBytes(value.unknownFields)
                if (value.ip != "") STRING.encodeWithTag(writer, 6, value.ip)
                if (value.debug_onoff != 0) UINT32.encodeWithTag(writer, 5, value.debug_onoff)
                if (value.work_time != 0) UINT32.encodeWithTag(writer, 4, value.work_time)
                if (value.windons_size != 0) UINT32.encodeWithTag(writer, 3, value.windons_size)
                if (value.dir != Dir.UNKNOWN) Dir.ADAPTER.encodeWithTag(writer, 2, value.dir)
                if (value.mode != Mode.TCP) Mode.ADAPTER.encodeWithTag(writer, 1, value.mode)
            }

            // Starts every field at its default, so absent tags keep the defaults. When a tag
            // appears twice, the later value overwrites the earlier one.
            public override fun decode(reader: ProtoReader): OpenIperfService {
                var mode: Mode = Mode.TCP
                var dir: Dir = Dir.UNKNOWN
                var windons_size: Int = 0
                var work_time: Int = 0
                var debug_onoff: Int = 0
                var ip: String = ""
                // forEachTag loops over each tag until the message ends and returns the bytes
                // gathered through addUnknownField and readUnknownField.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Reading tag 1 with value 5 leaves mode as TCP and stores varint 5 under
                        // tag 1 as an unknown field. A later encode then writes it back.
                        1 -> try {
                            mode = Mode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            dir = Dir.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Tags 3 to 6 are read straight into locals. Any tag number above 6 goes
                        // to the else branch and is kept as raw unknown bytes.
                        3 -> windons_size = UINT32.decode(reader)
                        4 -> work_time = UINT32.decode(reader)
                        5 -> debug_onoff = UINT32.decode(reader)
                        6 -> ip = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return OpenIperfService(
                    mode = mode,
                    dir = dir,
                    windons_size = windons_size,
                    work_time = work_time,
                    debug_onoff = debug_onoff,
                    ip = ip,
                    unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so only the unknown fields are dropped and ip and every
            // other field stay as they are.
            public override fun redact(`value`: OpenIperfService): OpenIperfService =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * Fixed serial version for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Runs body on a new Builder and builds it, so build { ip = "x" } gives a message with all
         * other fields at their defaults.
         */
        public inline fun build(body: Builder.() -> Unit): OpenIperfService = Builder().apply(body).build()
    }
}
