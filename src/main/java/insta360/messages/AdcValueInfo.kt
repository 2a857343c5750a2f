/*
 * Carries one ADC reading, a channel number under tag 1 and its value under tag 2, as an immutable
 * proto3 message whose companion ADAPTER sizes, encodes, decodes and redacts it. The Kotlin
 * property is value_, while the schema name given by declaredName and the Builder field are both
 * value; newBuilder and build map between the two. Both fields default to 0, so a zero channel or
 * value is left off the wire and a missing tag reads back as 0. Unrecognized tags are retained in
 * unknownFields and written after the known fields.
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

/**
 * ADC value of a channel.
 */
class AdcValueInfo(
    /** adc channel */
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val channel: Int = 0,
    /** adc value */
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "value",
        schemaIndex = 1,
    )
    @JvmField
    val value_: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AdcValueInfo, AdcValueInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.channel = channel
        // The builder field is named value, not value_, so this line and build() are where the two
        // names are matched up.
        builder.value = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AdcValueInfo) return false
        // Unknown bytes take part in equality alongside channel and value_.
        if (unknownFields != other.unknownFields) return false
        if (channel != other.channel) return false
        return value_ == other.value_
    }

    /**
     * Cached in super.hashCode unless it computes to 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // The hash is unknownFields.hashCode() * 37 * 37 + channel * 37 + value_ in wrapping
            // Int arithmetic. For example, channel 2 and value_ 5 contribute 2 * 37 + 5 = 79 on
            // top of the unknown-fields term.
            result = result * 37 + channel.hashCode()
            result = result * 37 + value_.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Both fields are printed even when 0.
        result += """channel=${channel}"""
        result += """value_=${value_}"""
        return result.joinToString(prefix = "AdcValueInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        channel: Int = this.channel,
        value_: Int = this.value_,
        unknownFields: ByteString = this.unknownFields,
    ): AdcValueInfo = AdcValueInfo(channel, value_, unknownFields)

    /**
     * Fields are assigned directly, and build() turns them into an immutable AdcValueInfo.
     */
    class Builder : Message.Builder<AdcValueInfo, Builder>() {
        @JvmField
        var channel: Int = 0

        @JvmField
        var value: Int = 0

        override fun build(): AdcValueInfo =
            AdcValueInfo(channel, value, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<AdcValueInfo> = object : ProtoAdapter<AdcValueInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            AdcValueInfo::class,
            "type.googleapis.com/insta360.messages.AdcValueInfo",
            Syntax.PROTO_3,
            null,
            "commands/adc_value.proto"
        ) {
            override fun encodedSize(value: AdcValueInfo): Int {
                var size = value.unknownFields.size
                // INT32 sign-extends negative numbers into 10-byte varints. Channel 5 costs 2
                // bytes including its key, while channel -1 costs 11.
                if (value.channel != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.channel)
                if (value.value_ != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.value_)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: AdcValueInfo) {
                writer.writeBytes(value.unknownFields)
                // Written in reverse order because the reverse writer prepends: the output reads
                // tag 1, tag 2, then unknown bytes.
                if (value.value_ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.value_)
                if (value.channel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.channel)
            }

            override fun decode(reader: ProtoReader): AdcValueInfo {
                val unknownFields = reader.beginMessage()
                var channel = 0
                var value = 0
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> channel = ProtoAdapter.INT32.decode(reader)
                        // A repeated tag overwrites the earlier one, so the last occurrence wins.
                        2 -> value = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AdcValueInfo(channel, value, reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // Drops only the unknown bytes; channel and value are kept unchanged.
            override fun redact(value: AdcValueInfo): AdcValueInfo = value.copy(
                unknownFields = ByteString.EMPTY,
            )

            // Skips zeros under the same conditions as encodedSize, so the computed size matches
            // the bytes written.
            override fun encode(writer: ProtoWriter, value: AdcValueInfo) {
                if (value.channel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.channel)
                if (value.value_ != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.value_)
                writer.writeBytes(value.unknownFields)
            }
        }
    }
}
