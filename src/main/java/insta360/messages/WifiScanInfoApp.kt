/*
 * Holds five scalar values (two strings, a uint32, an int32 and a byte string) and converts them
 * to and from protobuf bytes through the ADAPTER companion. Decoding starts each value at its
 * default, overwrites it per tag and hands the results to the constructor. Both encoders and
 * encodedSize skip any field equal to its default, so a zero or empty value and a missing one read
 * back the same. Bytes under unrecognised tags travel in unknownFields, are written back unchanged
 * and count in equals and hashCode. newBuilder, copy and the builder all route the same six values
 * into the constructor.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

class WifiScanInfoApp(bssid: String = "", frequency: Int = 0, signal_level: Int = 0, flags: String = "", ssid: ByteString = ByteString.EMPTY, unknownFields: ByteString = ByteString.EMPTY) : com.squareup.wire.Message<WifiScanInfoApp, WifiScanInfoApp.WifiScanInfoAppBuilder>(ADAPTER, unknownFields) {
    /**
     * An empty string means unset: the encoders skip it, and decode leaves it at "" when tag 1
     * never appears.
     */
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @kotlin.jvm.JvmField
    val bssid: String = bssid

    /**
     * Carried as uint32 on the wire but held in a signed Int, so a wire value above Int.MAX_VALUE
     * reads back negative; for example, 4294967295 decodes as -1.
     */
    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @kotlin.jvm.JvmField
    val frequency: Int = frequency

    /**
     * Signed int32, so a negative reading such as -60 is encoded as a ten-byte varint. With its
     * one-byte tag it costs 11 bytes, while 60 would cost 2.
     */
    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "signalLevel", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    @kotlin.jvm.JvmField
    val signal_level: Int = signal_level

    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    @kotlin.jvm.JvmField
    val flags: String = flags

    /**
     * Raw bytes rather than a String, so the contents need not be valid UTF-8; ByteString.EMPTY is
     * the unset value.
     */
    @field:WireField(tag = 5, adapter = "com.squareup.wire.ProtoAdapter#BYTES", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4)
    @kotlin.jvm.JvmField
    val ssid: ByteString = ssid

    /**
     * Returns a mutable builder seeded with this message's values and unknown bytes; later changes
     * to the builder leave this message untouched.
     */
    override fun newBuilder(): WifiScanInfoAppBuilder {
        val builder = WifiScanInfoAppBuilder()
        builder.bssid = bssid
        builder.frequency = frequency
        builder.signal_level = signal_level
        builder.flags = flags
        builder.ssid = ssid
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Compares by value over all five fields and unknownFields, so two messages whose known fields
     * match but whose unrecognised bytes differ are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WifiScanInfoApp) return false
        if (unknownFields != other.unknownFields) return false
        if (bssid != other.bssid) return false
        if (frequency != other.frequency) return false
        if (signal_level != other.signal_level) return false
        if (flags != other.flags) return false
        if (ssid != other.ssid) return false
        return true
    }

    /**
     * Caches the hash in the base-class field, where 0 stands for not yet computed. A hash that
     * genuinely comes out as 0 is recomputed on every call, with the same result.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds the fields in with multiplier 37 in declaration order; only values that equals
            // also compares are used, which keeps the two consistent.
            result = result * 37 + bssid.hashCode()
            result = result * 37 + frequency.hashCode()
            result = result * 37 + signal_level.hashCode()
            result = result * 37 + flags.hashCode()
            result = result * 37 + ssid.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Strings go through sanitize before printing, ssid prints in ByteString's own toString form
     * rather than as text, and unknownFields are never shown.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """bssid=${sanitize(bssid)}"""
        result += """frequency=$frequency"""
        result += """signal_level=$signal_level"""
        result += """flags=${sanitize(flags)}"""
        result += """ssid=$ssid"""
        return result.joinToString(prefix = "WifiScanInfoApp{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this message's value; the result is a new message and this one
     * is unchanged.
     */
    fun copy(bssid: String = this.bssid, frequency: Int = this.frequency, signal_level: Int = this.signal_level, flags: String = this.flags, ssid: ByteString = this.ssid, unknownFields: ByteString = this.unknownFields): WifiScanInfoApp = WifiScanInfoApp(bssid, frequency, signal_level, flags, ssid, unknownFields)

    /**
     * Mutable counterpart whose public fields start at the same defaults as the constructor. build
     * snapshots them together with any unknown bytes added through addUnknownFields.
     */
    class WifiScanInfoAppBuilder : Message.Builder<WifiScanInfoApp, WifiScanInfoAppBuilder>() {
        @kotlin.jvm.JvmField
        var bssid: String = ""

        @kotlin.jvm.JvmField
        var frequency: Int = 0

        @kotlin.jvm.JvmField
        var signal_level: Int = 0

        @kotlin.jvm.JvmField
        var flags: String = ""

        @kotlin.jvm.JvmField
        var ssid: ByteString = ByteString.EMPTY

        override fun build(): WifiScanInfoApp {
            return WifiScanInfoApp(bssid, frequency, signal_level, flags, ssid, buildUnknownFields())
        }
    }

    companion object {
        /**
         * Single shared codec for this type. LENGTH_DELIMITED means that when the message is
         * nested in another one it is written with a length prefix, and encodedSize supplies that
         * length.
         */
        @kotlin.jvm.JvmField
        val ADAPTER: ProtoAdapter<WifiScanInfoApp> = object : ProtoAdapter<WifiScanInfoApp>(
                FieldEncoding.LENGTH_DELIMITED,
                WifiScanInfoApp::class,
                "type.googleapis.com/insta360.messages.WifiScanInfoApp",
                Syntax.PROTO_3,
                null,
                "wifi_scan_info_app.proto"
        ) {
            // The forward writer emits tags 1 to 5 in order and then the preserved unknown bytes,
            // skipping each field that equals its default.
            override fun encode(writer: ProtoWriter, value: WifiScanInfoApp) {
                if (value.bssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.bssid)
                if (value.frequency != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frequency)
                if (value.signal_level != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.signal_level)
                if (value.flags != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.flags)
                if (value.ssid != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 5, value.ssid)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so the steps run in mirrored
            // order, with unknown bytes first and tag 1 last. This gives the same byte layout as
            // the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: WifiScanInfoApp) {
                writer.writeBytes(value.unknownFields)
                if (value.ssid != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 5, value.ssid)
                if (value.flags != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.flags)
                if (value.signal_level != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.signal_level)
                if (value.frequency != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frequency)
                if (value.bssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.bssid)
            }

            // Must agree byte for byte with both encoders. For example, a 17-character ASCII bssid
            // costs 1 tag byte, 1 length byte and 17 data bytes, 19 in all. Frequency 2412 adds 1
            // tag byte plus a two-byte varint, 3 more, and a zero field adds nothing.
            override fun encodedSize(value: WifiScanInfoApp): Int {
                var size = value.unknownFields.size
                if (value.bssid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.bssid)
                if (value.frequency != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.frequency)
                if (value.signal_level != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.signal_level)
                if (value.flags != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.flags)
                if (value.ssid != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(5, value.ssid)
                return size
            }

            // Every local starts at its default so that absent tags keep it. A tag that appears
            // more than once overwrites the earlier value, so the last occurrence wins.
            override fun decode(reader: ProtoReader): WifiScanInfoApp {
                var bssid: String = ""
                var frequency: Int = 0
                var signal_level: Int = 0
                var flags: String = ""
                var ssid: ByteString = ByteString.EMPTY
                // forEachTag runs the block once per field and returns the bytes that
                // readUnknownField collected for any tag outside 1 to 5.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> bssid = ProtoAdapter.STRING.decode(reader)
                        2 -> frequency = ProtoAdapter.UINT32.decode(reader)
                        3 -> signal_level = ProtoAdapter.INT32.decode(reader)
                        4 -> flags = ProtoAdapter.STRING.decode(reader)
                        5 -> ssid = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return WifiScanInfoApp(
                        bssid = bssid,
                        frequency = frequency,
                        signal_level = signal_level,
                        flags = flags,
                        ssid = ssid,
                        unknownFields = unknownFields
                )
            }

            // No field here is marked for redaction, so only the unknown bytes are dropped and all
            // five values are kept.
            override fun redact(value: WifiScanInfoApp): WifiScanInfoApp = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
