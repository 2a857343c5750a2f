/*
 * Defines a protobuf message holding four int32 values x, y, w and h, a double waterMarkEndTime
 * and a string resouceid, along with any unrecognized wire bytes. It follows the same cycle as the
 * other message: newBuilder copies fields into the mutable Builder, build() creates a new
 * immutable instance, and the companion ADAPTER sizes, encodes, decodes and redacts. Every field
 * has a proto3 identity default (0, 0.0 or the empty string) and is left off the wire when it
 * holds that default, so a default instance encodes to nothing beyond its unknown bytes. Unknown
 * fields read while decoding are kept and written out again on encode.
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
 * ins_export_information.proto
 */
class ExportInfoWaterMark(
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val x: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val y: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val w: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val h: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val waterMarkEndTime: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5,
        tag = 6
    )
    @JvmField
    val resouceid: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoWaterMark, ExportInfoWaterMark.Builder>(ADAPTER, unknownFields) {
    /**
     * The unknown bytes are carried into the Builder so that rebuilding does not lose data this
     * schema does not model.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.x = x
        builder.y = y
        builder.w = w
        builder.h = h
        builder.waterMarkEndTime = waterMarkEndTime
        builder.resouceid = resouceid
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes count toward equality along with all six known fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ExportInfoWaterMark) return false
        if (unknownFields != other.unknownFields) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (w != other.w) return false
        if (h != other.h) return false
        if (waterMarkEndTime != other.waterMarkEndTime) return false
        if (resouceid != other.resouceid) return false
        return true
    }

    /**
     * Cached in the base class slot, with 0 meaning "not computed", so an instance whose hash
     * really is 0 recomputes it on every call. The fields are folded in with multiplier 37,
     * starting from the unknown-field hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + x.hashCode()
            result = result * 37 + y.hashCode()
            result = result * 37 + w.hashCode()
            result = result * 37 + h.hashCode()
            result = result * 37 + waterMarkEndTime.hashCode()
            result = result * 37 + resouceid.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Unlike the optional fields elsewhere, every field here is always printed, including zeros;
     * resouceid passes through Wire's sanitize before it goes into the text.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "x=$x"
        result += "y=$y"
        result += "w=$w"
        result += "h=$h"
        result += "waterMarkEndTime=$waterMarkEndTime"
        result += "resouceid=${sanitize(resouceid)}"
        return result.joinToString(prefix = "ExportInfoWaterMark{", separator = ", ", postfix = "}")
    }

    fun copy(
        x: Int = this.x,
        y: Int = this.y,
        w: Int = this.w,
        h: Int = this.h,
        waterMarkEndTime: Double = this.waterMarkEndTime,
        resouceid: String = this.resouceid,
        unknownFields: ByteString = this.unknownFields
    ): ExportInfoWaterMark =
        ExportInfoWaterMark(
            x,
            y,
            w,
            h,
            waterMarkEndTime,
            resouceid,
            unknownFields
        )

    class Builder : Message.Builder<ExportInfoWaterMark, Builder>() {
        @JvmField
        var x: Int = 0

        @JvmField
        var y: Int = 0

        @JvmField
        var w: Int = 0

        @JvmField
        var h: Int = 0

        @JvmField
        var waterMarkEndTime: Double = 0.0

        @JvmField
        var resouceid: String = ""

        override fun build(): ExportInfoWaterMark =
            ExportInfoWaterMark(
                x,
                y,
                w,
                h,
                waterMarkEndTime,
                resouceid,
                buildUnknownFields()
            )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ExportInfoWaterMark> = object : ProtoAdapter<ExportInfoWaterMark>(
            FieldEncoding.LENGTH_DELIMITED,
            ExportInfoWaterMark::class,
            "type.googleapis.com/insta360.cloud.message.ExportInfoWaterMark",
            Syntax.PROTO_3,
            null,
            "ins_export_information.proto"
        ) {
            // Has to match the encode methods' skip rules exactly, because this size becomes the
            // length prefix when the message is embedded.
            override fun encodedSize(value: ExportInfoWaterMark): Int {
                var size = value.unknownFields.size
                if (value.x != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.x)
                if (value.y != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.y)
                if (value.w != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.w)
                if (value.h != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.h)
                // Calling equals on the Double, rather than using !=, compares by value identity,
                // so -0.0 is not treated as the default and is still written, while 0.0 is
                // skipped.
                if (!value.waterMarkEndTime.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.waterMarkEndTime)
                // Only the empty default string is omitted; any other value, including whitespace,
                // is written under tag 6.
                if (value.resouceid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.resouceid)
                return size
            }

            // Emits the fields in ascending tag order, each only when it differs from its default,
            // then the preserved unknown bytes.
            override fun encode(writer: ProtoWriter, value: ExportInfoWaterMark) {
                if (value.x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x)
                if (value.y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y)
                if (value.w != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.w)
                if (value.h != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.h)
                if (!value.waterMarkEndTime.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.waterMarkEndTime)
                if (value.resouceid != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.resouceid)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer builds output from the end backward, so the fields go in
            // descending tag order after the unknown bytes, which yields the same final byte
            // sequence as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ExportInfoWaterMark) {
                writer.writeBytes(value.unknownFields)
                if (value.resouceid != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.resouceid)
                if (!value.waterMarkEndTime.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.waterMarkEndTime)
                if (value.h != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.h)
                if (value.w != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.w)
                if (value.y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y)
                if (value.x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x)
            }

            // Each local starts at its default, so a tag absent from the input leaves that default
            // in place. A repeated tag overwrites the earlier value, and unrecognized tags are
            // collected by forEachTag into the returned unknown bytes.
            override fun decode(reader: ProtoReader): ExportInfoWaterMark {
                var x: Int = 0
                var y: Int = 0
                var w: Int = 0
                var h: Int = 0
                var waterMarkEndTime: Double = 0.0
                var resouceid: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> x = ProtoAdapter.INT32.decode(reader)
                        2 -> y = ProtoAdapter.INT32.decode(reader)
                        3 -> w = ProtoAdapter.INT32.decode(reader)
                        4 -> h = ProtoAdapter.INT32.decode(reader)
                        5 -> waterMarkEndTime = ProtoAdapter.DOUBLE.decode(reader)
                        6 -> resouceid = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ExportInfoWaterMark(
                    x = x,
                    y = y,
                    w = w,
                    h = h,
                    waterMarkEndTime = waterMarkEndTime,
                    resouceid = resouceid,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; the coordinates, end time and resouceid are
            // returned unchanged.
            override fun redact(value: ExportInfoWaterMark): ExportInfoWaterMark = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed at zero, so the serialized form is treated as a single version.
         */
        private const val serialVersionUID: Long = 0L
    }
}
