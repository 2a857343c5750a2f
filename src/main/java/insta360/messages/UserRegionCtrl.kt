/*
 * Carries one proto3 string, region, and turns it into protobuf bytes and back with Wire. The
 * message is immutable: newBuilder and copy hand its value and unrecognized bytes to a fresh
 * Builder or instance, and build turns a Builder back into a message. ADAPTER does the byte work.
 * encodedSize and both encode methods skip the empty string, and decode collects tag 1 while
 * storing any other tag as unknown fields that are written back on re-encode.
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

class UserRegionCtrl(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0)
    @JvmField
    val region: String = "",

    unknownFields: ByteString = ByteString.EMPTY
) : Message<UserRegionCtrl, UserRegionCtrl.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.region = region
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UserRegionCtrl) return false
        if (unknownFields != other.unknownFields) return false
        if (region != other.region) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds the field into the unknown-field hash with multiplier 37; the sum is cached in
            // the inherited hashCode field.
            result = result * 37 + region.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Wire's sanitize escapes characters such as commas and braces, so a region value cannot
        // blur the Name{field=value} layout.
        result += """region=${sanitize(region)}"""
        return result.joinToString(prefix = """UserRegionCtrl{""", separator = """, """, postfix = """}""")
    }

    fun copy(
        region: String = this.region,
        unknownFields: ByteString = this.unknownFields
    ): UserRegionCtrl = UserRegionCtrl(region, unknownFields)

    class Builder : Message.Builder<UserRegionCtrl, Builder>() {
        @JvmField
        var region: String = ""

        override fun build(): UserRegionCtrl = UserRegionCtrl(
            region,
            buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<UserRegionCtrl> = object : ProtoAdapter<UserRegionCtrl>(
            FieldEncoding.LENGTH_DELIMITED, 
            UserRegionCtrl::class, 
            "type.googleapis.com/insta360.messages.UserRegionCtrl",
            Syntax.PROTO_3, 
            null, 
            "ai_feature.proto"
        ) {
            override fun encodedSize(value: UserRegionCtrl): Int {
                var size = value.unknownFields.size
                // Worked size: region "abc" costs one tag byte (0x0A, field 1 length-delimited),
                // one length byte for 3 and 3 UTF-8 bytes, 5 in all. An empty region costs
                // nothing, so "" and an absent field encode the same way.
                if (value.region != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.region)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: UserRegionCtrl) {
                writer.writeBytes(value.unknownFields)
                // Written after the unknown bytes because the reverse writer prepends, which
                // places tag 1 ahead of them in the final output.
                if (value.region != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.region)
            }

            override fun encode(writer: ProtoWriter, value: UserRegionCtrl) {
                if (value.region != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.region)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): UserRegionCtrl {
                val value = reader.beginMessage()
                // Starts at the proto3 default, so a message without tag 1 decodes to an empty
                // region rather than null.
                var region = ""
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A later tag 1 replaces an earlier one.
                        1 -> region = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return UserRegionCtrl(
                    region,
                    reader.endMessageAndGetUnknownFields(value)
                )
            }

            // Keeps region and drops only the preserved unknown bytes.
            override fun redact(value: UserRegionCtrl): UserRegionCtrl = UserRegionCtrl(
                value.region,
                ByteString.EMPTY
            )
        }

        /**
         * Fixed serialization version id for this message class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
