/*
 * Holds a proto3 reply of four signed 32-bit numbers (ret, flight_status, battery_pct, free_bytes)
 * and one string (fail_reason), and converts it to and from protobuf bytes through Wire. ADAPTER
 * owns the byte work: decode fills locals from a ProtoReader and builds one instance. encodedSize
 * and the two encode methods write each field under tags 1 to 5 only when it differs from 0 or the
 * empty string. Builder, newBuilder and copy make changed instances, and tags outside 1 to 5 are
 * kept in unknownFields and written back on encode.
 */
package insta360.messages.fc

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
 * 禁飞数据库更新预检响应（commands/no_fly_db_update.proto）。
 */
class PrecheckUpdateResp(

    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val ret: Int = 0,

    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "failReason",
        schemaIndex = 1,
    )
    @JvmField
    val fail_reason: String = "",

    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "flightStatus",
        schemaIndex = 2,
    )
    @JvmField
    val flight_status: Int = 0,

    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "batteryPct",
        schemaIndex = 3,
    )
    @JvmField
    val battery_pct: Int = 0,

    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "freeBytes",
        schemaIndex = 4,
    )
    @JvmField
    val free_bytes: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PrecheckUpdateResp, PrecheckUpdateResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Moves all five fields and the kept unknown bytes, so building the returned Builder unchanged
     * gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.ret = ret
        builder.failReason = fail_reason
        builder.flightStatus = flight_status
        builder.batteryPct = battery_pct
        builder.freeBytes = free_bytes
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * All five fields and the unknown bytes must match; the order of the checks only affects how
     * soon a mismatch returns.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PrecheckUpdateResp) return false
        return unknownFields == other.unknownFields &&
                ret == other.ret &&
                fail_reason == other.fail_reason &&
                flight_status == other.flight_status &&
                battery_pct == other.battery_pct &&
                free_bytes == other.free_bytes
    }

    override fun hashCode(): Int {
        var result = hashCode
        // Computed once and cached in the inherited hashCode field. Each step multiplies by 37 and
        // adds the next field, so the same value placed in a different field gives a different
        // hash. A result of exactly 0 is not cached and is recomputed.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + ret.hashCode()
            result = result * 37 + fail_reason.hashCode()
            result = result * 37 + flight_status.hashCode()
            result = result * 37 + battery_pct.hashCode()
            result = result * 37 + free_bytes.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * fail_reason goes through sanitize, the four numbers are printed as plain decimals, and every
     * field appears even when it holds its default.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """ret=$ret"""
        result += """fail_reason=${sanitize(fail_reason)}"""
        result += """flight_status=$flight_status"""
        result += """battery_pct=$battery_pct"""
        result += """free_bytes=$free_bytes"""
        return result.joinToString(prefix = "PrecheckUpdateResp{", separator = ", ", postfix = "}")
    }

    /**
     * Changing one field keeps the others and the unknown bytes; redact relies on this to clear
     * only unknownFields.
     */
    fun copy(
        ret: Int = this.ret,
        fail_reason: String = this.fail_reason,
        flight_status: Int = this.flight_status,
        battery_pct: Int = this.battery_pct,
        free_bytes: Int = this.free_bytes,
        unknownFields: ByteString = this.unknownFields,
    ): PrecheckUpdateResp = PrecheckUpdateResp(ret, fail_reason, flight_status, battery_pct, free_bytes, unknownFields)

    /**
     * Its fields are declared in a different order than the constructor, but build passes them by
     * name, so the order has no effect.
     */
    class Builder : Message.Builder<PrecheckUpdateResp, Builder>() {
        // Every Builder field starts at the proto3 default, so any field left unset builds to 0 or
        // the empty string and is later skipped on encode.
        @JvmField
        var ret: Int = 0

        @JvmField
        var flightStatus: Int = 0

        @JvmField
        var batteryPct: Int = 0

        @JvmField
        var freeBytes: Int = 0

        @JvmField
        var failReason: String = ""

        override fun build(): PrecheckUpdateResp = PrecheckUpdateResp(
            ret = ret,
            fail_reason = failReason,
            flight_status = flightStatus,
            battery_pct = batteryPct,
            free_bytes = freeBytes,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PrecheckUpdateResp> =
            object : ProtoAdapter<PrecheckUpdateResp>(
                FieldEncoding.LENGTH_DELIMITED,
                PrecheckUpdateResp::class,
                "type.googleapis.com/insta360.messages.fc.PrecheckUpdateResp",
                Syntax.PROTO_3,
                null,
                "commands/no_fly_db_update.proto",
            ) {
                // Sums the same pieces encode writes. For ret = -1 and battery_pct = 50, ret costs
                // 1 + 10 bytes, because a negative int32 is sign-extended to a 10-byte varint, and
                // battery_pct costs 1 + 1 bytes: 13 in total, plus any unknown bytes.
                override fun encodedSize(value: PrecheckUpdateResp): Int {
                    var size = value.unknownFields.size
                    if (value.ret != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret)
                    // A string costs a tag byte, a varint length and its UTF-8 bytes, so "abc"
                    // gives 1 + 1 + 3 = 5.
                    if (value.fail_reason != "") size += ProtoAdapter.STRING.encodedSizeWithTag(
                        2,
                        value.fail_reason
                    )
                    if (value.flight_status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                        3,
                        value.flight_status
                    )
                    if (value.battery_pct != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                        4,
                        value.battery_pct
                    )
                    if (value.free_bytes != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                        5,
                        value.free_bytes
                    )
                    return size
                }

                // Writes known fields in ascending tag order, each only when it is not the
                // default, so a zero reading and an absent one look the same on the wire.
                override fun encode(writer: ProtoWriter, value: PrecheckUpdateResp) {
                    if (value.ret != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret)
                    if (value.fail_reason != "") ProtoAdapter.STRING.encodeWithTag(
                        writer,
                        2,
                        value.fail_reason
                    )
                    if (value.flight_status != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        3,
                        value.flight_status
                    )
                    if (value.battery_pct != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        4,
                        value.battery_pct
                    )
                    if (value.free_bytes != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        5,
                        value.free_bytes
                    )
                    // Unknown bytes go after all known fields, so a decoded then re-encoded
                    // message keeps tags it did not understand.
                    writer.writeBytes(value.unknownFields)
                }

                // 反向写入：先写未知字段，再按标签倒序写字段
                override fun encode(writer: ReverseProtoWriter, value: PrecheckUpdateResp) {
                    // Unknown bytes are written first here because the reverse writer prepends,
                    // which puts them at the end of the output just as the forward encode does.
                    writer.writeBytes(value.unknownFields)
                    if (value.free_bytes != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        5,
                        value.free_bytes
                    )
                    if (value.battery_pct != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        4,
                        value.battery_pct
                    )
                    if (value.flight_status != 0) ProtoAdapter.INT32.encodeWithTag(
                        writer,
                        3,
                        value.flight_status
                    )
                    if (value.fail_reason != "") ProtoAdapter.STRING.encodeWithTag(
                        writer,
                        2,
                        value.fail_reason
                    )
                    if (value.ret != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret)
                }

                // Locals start at the proto3 defaults, so any field missing from the input decodes
                // as 0 or the empty string.
                override fun decode(reader: ProtoReader): PrecheckUpdateResp {
                    var ret = 0
                    var fail_reason = ""
                    var flight_status = 0
                    var battery_pct = 0
                    var free_bytes = 0
                    // forEachTag consumes the whole message and returns the bytes of tags handled
                    // by readUnknownField; when a tag repeats, the later value overwrites the
                    // earlier one.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> ret = ProtoAdapter.INT32.decode(reader)
                            2 -> fail_reason = ProtoAdapter.STRING.decode(reader)
                            3 -> flight_status = ProtoAdapter.INT32.decode(reader)
                            4 -> battery_pct = ProtoAdapter.INT32.decode(reader)
                            5 -> free_bytes = ProtoAdapter.INT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PrecheckUpdateResp(
                        ret = ret,
                        fail_reason = fail_reason,
                        flight_status = flight_status,
                        battery_pct = battery_pct,
                        free_bytes = free_bytes,
                        unknownFields = unknownFields,
                    )
                }

                // Clears only unknown bytes; fail_reason and the numbers stay as decoded.
                override fun redact(value: PrecheckUpdateResp): PrecheckUpdateResp {
                    return value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
                }
            }

        private const val serialVersionUID: Long = 0L
    }
}
