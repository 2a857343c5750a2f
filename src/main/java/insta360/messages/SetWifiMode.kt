/*
 * Holds a proto3 request with three scalar fields and any unrecognized wire bytes, and converts it
 * to and from the protobuf wire format through the ADAPTER in the companion. The three fields are
 * a uint32 under tag 1, a WifiMode enum under tag 2 and a country code string under tag 3.
 * Instances are immutable. Changes go through copy, or through newBuilder followed by edits and
 * build, and both routes carry the unknown bytes across. Both encode paths and encodedSize skip
 * any field holding its default (0, WifiMode.AP or the empty string), and decode restores those
 * defaults for absent tags, so a message with only default fields encodes to just its unknown
 * bytes.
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
 * The constructor defaults match the identity values that the adapter omits, so SetWifiMode() with
 * no arguments encodes to zero bytes.
 */
class SetWifiMode(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "placeHolder", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val place_holder: Int = 0,
    @field:WireField(adapter = "insta360.messages.WifiMode#ADAPTER", jsonName = "wifiMode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val wifi_mode: WifiMode = WifiMode.AP,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "countryCode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val country_code: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiMode, SetWifiMode.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the three fields into the builder's camel-case properties and appends the unknown
     * bytes, so calling build() on the unchanged builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.placeHolder = place_holder
        builder.wifiMode = wifi_mode
        builder.countryCode = country_code
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(
        placeHolder: Int = this.place_holder,
        wifiMode: WifiMode = this.wifi_mode,
        countryCode: String = this.country_code,
        unknownFields: ByteString = this.unknownFields,
    ): SetWifiMode = SetWifiMode(placeHolder, wifiMode, countryCode, unknownFields)

    /**
     * Compares the unknown bytes first and then each declared field, so two messages that differ
     * only in fields decode could not recognize are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetWifiMode) return false
        if (unknownFields != other.unknownFields) return false
        if (place_holder != other.place_holder) return false
        if (wifi_mode != other.wifi_mode) return false
        if (country_code != other.country_code) return false
        return true
    }

    /**
     * Caches the hash in the base class field, where 0 means not yet computed; a combination that
     * happens to hash to 0 is recomputed on every call. The value is ((u*37 + p)*37 + w)*37 + c
     * over the unknown bytes and the three fields.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            var hash = unknownFields.hashCode()
            hash = (hash * 37) + place_holder.hashCode()
            hash = (hash * 37) + wifi_mode.hashCode()
            hash = (hash * 37) + country_code.hashCode()
            result = hash
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("place_holder=$place_holder")
        result.add("wifi_mode=$wifi_mode")
        // Only the country code goes through sanitize before it is placed in the text; the numeric
        // and enum fields are printed as they are.
        result.add("country_code=${sanitize(country_code)}")
        return result.joinToString(prefix = "SetWifiMode{", separator = ", ", postfix = "}")
    }

    /**
     * A mutable counterpart whose properties start at the same identity defaults as the
     * constructor; build() attaches whatever unknown fields were added to it.
     */
    class Builder : Message.Builder<SetWifiMode, Builder>() {
        @JvmField var placeHolder: Int = 0

        @JvmField var wifiMode: WifiMode = WifiMode.AP

        @JvmField var countryCode: String = ""

        override fun build(): SetWifiMode {
            return SetWifiMode(placeHolder, wifiMode, countryCode, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetWifiMode> = object : ProtoAdapter<SetWifiMode>(
            FieldEncoding.LENGTH_DELIMITED,
            SetWifiMode::class,
            "type.googleapis.com/insta360.messages.SetWifiMode",
            Syntax.PROTO_3,
            null,
            "commands/set_wifi_mode.proto"
        ) {
            // Counts only non-default fields plus the raw unknown bytes. For example, place_holder
            // 5 with the other fields at their defaults and no unknown bytes gives 2 (one tag byte
            // and one varint byte). Adding country code "US" adds 4 more: one tag byte, one length
            // byte and two bytes of text.
            override fun encodedSize(value: SetWifiMode): Int {
                var size = value.unknownFields.size
                if (value.place_holder != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.place_holder)
                if (value.wifi_mode != WifiMode.AP) size += WifiMode.ADAPTER.encodedSizeWithTag(2, value.wifi_mode)
                if (value.country_code != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.country_code)
                return size
            }

            // The reverse writer takes unknown fields first and the fields from the last tag down.
            override fun encode(writer: ReverseProtoWriter, value: SetWifiMode) {
                writer.writeBytes(value.unknownFields)
                if (value.country_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.country_code)
                if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(writer, 2, value.wifi_mode)
                if (value.place_holder != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.place_holder)
            }

            // The forward writer emits tags in ascending order and appends the unknown bytes last,
            // which is the same byte layout that the reverse writer produces.
            override fun encode(writer: ProtoWriter, value: SetWifiMode) {
                if (value.place_holder != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.place_holder)
                if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(writer, 2, value.wifi_mode)
                if (value.country_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.country_code)
                writer.writeBytes(value.unknownFields)
            }

            // Starts from the identity defaults, so absent tags keep them. A tag seen twice is
            // overwritten by the later value, and any other tag is copied into the unknown bytes.
            override fun decode(reader: ProtoReader): SetWifiMode {
                var placeHolder: Int = 0
                var wifiMode: WifiMode = WifiMode.AP
                var countryCode: String = ""
                // The token returned by beginMessage must be passed to
                // endMessageAndGetUnknownFields after the loop, to close this message and collect
                // its unknown bytes.
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up.
                    if (tag == -1) break
                    when (tag) {
                        1 -> placeHolder = ProtoAdapter.UINT32.decode(reader)
                        2 -> try {
                            wifiMode = WifiMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognized enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> countryCode = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetWifiMode(
                    place_holder = placeHolder,
                    wifi_mode = wifiMode,
                    country_code = countryCode,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                )
            }

            // Drops only the unknown bytes; the three declared fields are copied unchanged.
            override fun redact(value: SetWifiMode): SetWifiMode = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
