/*
 * Defines a protobuf message with five fields: three strings (bssid, flags, ssid) under tags 1, 4
 * and 5, an unsigned 32-bit frequency under tag 2, and a signed 32-bit signal_level under tag 3.
 * The immutable class, its Builder, copy and newBuilder all move the same five values plus
 * unknownFields between one another. ADAPTER does the wire conversion. Both encode methods and
 * encodedSize skip any field that holds its default ("" or 0), and they must stay in step with
 * each other. Decoding starts every field at that same default, so an omitted field comes back
 * unchanged.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every default here is the value the adapter leaves out on encode. A message built with no
 * arguments therefore encodes to just its unknown fields.
 */
class WifiScanInfo(
    bssid: String = "",
    frequency: Int = 0,
    signal_level: Int = 0,
    flags: String = "",
    ssid: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WifiScanInfo, WifiScanInfo.Builder>(
    ADAPTER,
    unknownFields
) {
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val bssid: String = bssid

    /**
     * Encoded as UINT32, so a negative Kotlin Int is written as its unsigned 32-bit value.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val frequency: Int = frequency

    /**
     * Encoded as signed INT32. In protobuf a negative int32 is sign-extended to a 10-byte varint,
     * so -60 costs 11 bytes with its key.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "signalLevel",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val signal_level: Int = signal_level

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val flags: String = flags

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val ssid: String = ssid

    override fun newBuilder() = Builder().apply {
        bssid = this@WifiScanInfo.bssid
        frequency = this@WifiScanInfo.frequency
        signal_level = this@WifiScanInfo.signal_level
        flags = this@WifiScanInfo.flags
        ssid = this@WifiScanInfo.ssid
        addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WifiScanInfo) {
            return false
        }
        // Unknown fields are compared first, then each declared field in tag order. Any single
        // difference makes the messages unequal.
        if (unknownFields != other.unknownFields) return false
        if (bssid != other.bssid) return false
        if (frequency != other.frequency) return false
        if (signal_level != other.signal_level) return false
        if (flags != other.flags) return false
        return ssid == other.ssid
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited field, and 0 marks it as not yet computed. Each
        // field is folded in with a multiplier of 37 in tag order, after the unknown fields.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + bssid.hashCode()
            result = result * 37 + frequency.hashCode()
            result = result * 37 + signal_level.hashCode()
            result = result * 37 + flags.hashCode()
            result = result * 37 + ssid.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * The three string fields go through Wire's sanitize before they are shown. The integers are
     * printed as they are.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("bssid=${sanitize(bssid)}")
        result.add("frequency=$frequency")
        result.add("signal_level=$signal_level")
        result.add("flags=${sanitize(flags)}")
        result.add("ssid=${sanitize(ssid)}")
        return result.joinToString(prefix = "WifiScanInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps the current value, and unknownFields is carried over unless it
     * is replaced.
     */
    fun copy(
        bssid: String = this.bssid,
        frequency: Int = this.frequency,
        signal_level: Int = this.signal_level,
        flags: String = this.flags,
        ssid: String = this.ssid,
        unknownFields: ByteString = this.unknownFields
    ): WifiScanInfo {
        return WifiScanInfo(bssid, frequency, signal_level, flags, ssid, unknownFields)
    }

    class Builder : Message.Builder<WifiScanInfo, Builder>() {
        @JvmField
        var bssid: String = ""

        @JvmField
        var frequency: Int = 0

        @JvmField
        var signal_level: Int = 0

        @JvmField
        var flags: String = ""

        @JvmField
        var ssid: String = ""

        /**
         * Named arguments keep each Builder field matched to its constructor slot, whatever order
         * the fields are listed in.
         */
        override fun build() = WifiScanInfo(
            bssid = bssid,
            frequency = frequency,
            signal_level = signal_level,
            flags = flags,
            ssid = ssid,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<WifiScanInfo> = object : ProtoAdapter<WifiScanInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            WifiScanInfo::class,
            "type.googleapis.com/insta360.messages.WifiScanInfo",
            Syntax.PROTO_3,
            null,
            "wifi_scan_info.proto"
        ) {
            // Each non-default string costs a key byte, a length varint and its UTF-8 bytes.
            // Example: a 17-character ASCII bssid adds 1 + 1 + 17 = 19.
            override fun encodedSize(value: WifiScanInfo): Int {
                var result = 0
                if (value.bssid != "") {
                    result += ProtoAdapter.STRING.encodedSizeWithTag(1, value.bssid)
                }
                if (value.frequency != 0) {
                    result += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.frequency)
                }
                if (value.signal_level != 0) {
                    result += ProtoAdapter.INT32.encodedSizeWithTag(3, value.signal_level)
                }
                if (value.flags != "") {
                    result += ProtoAdapter.STRING.encodedSizeWithTag(4, value.flags)
                }
                if (value.ssid != "") {
                    result += ProtoAdapter.STRING.encodedSizeWithTag(5, value.ssid)
                }
                result += value.unknownFields.size
                return result
            }

            // Fields are written in ascending tag order, followed by the raw unknown-field bytes.
            // Each skip condition matches the one in encodedSize.
            override fun encode(writer: ProtoWriter, value: WifiScanInfo) {
                if (value.bssid != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 1, value.bssid)
                }
                if (value.frequency != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frequency)
                }
                if (value.signal_level != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 3, value.signal_level)
                }
                if (value.flags != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 4, value.flags)
                }
                if (value.ssid != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 5, value.ssid)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: WifiScanInfo) {
                writer.writeBytes(value.unknownFields)
                // The default checks here mirror the forward encode, so both writers emit the same
                // set of fields.
                if (value.ssid != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 5, value.ssid)
                }
                if (value.flags != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 4, value.flags)
                }
                if (value.signal_level != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 3, value.signal_level)
                }
                if (value.frequency != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frequency)
                }
                if (value.bssid != "") {
                    ProtoAdapter.STRING.encodeWithTag(writer, 1, value.bssid)
                }
            }

            override fun decode(reader: ProtoReader): WifiScanInfo {
                // The token is taken before any tag is read and is passed to reader.endMessageAndGetUnknownFields only after
                // the loop ends.
                val token = reader.beginMessage()
                // These start at the defaults the encoder omits, so a field missing from the input
                // decodes to its default.
                var bssid = ""
                var frequency = 0
                var signal_level = 0
                var flags = ""
                var ssid = ""
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    // A tag seen twice keeps its last value. Tags other than 1 to 5 go to
                    // reader.readUnknownField.
                    when (tag) {
                        1 -> bssid = ProtoAdapter.STRING.decode(reader)
                        2 -> frequency = ProtoAdapter.UINT32.decode(reader)
                        3 -> signal_level = ProtoAdapter.INT32.decode(reader)
                        4 -> flags = ProtoAdapter.STRING.decode(reader)
                        5 -> ssid = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Returns the bytes of every tag that went to readUnknownField, and they become
                // unknownFields on the new message.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return WifiScanInfo(bssid, frequency, signal_level, flags, ssid, unknownFields)
            }

            // All five declared fields are kept, including the three strings. Only the unknown
            // fields are cleared.
            override fun redact(value: WifiScanInfo): WifiScanInfo {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
