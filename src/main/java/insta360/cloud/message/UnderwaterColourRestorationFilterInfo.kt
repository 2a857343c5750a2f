/*
 * Carries underwater colour restoration settings, a panorama flag plus two floats, as an immutable
 * proto3 message and converts it to and from protobuf bytes through the Wire runtime.
 * ADAPTER.decode reads fields by tag into locals, keeps unrecognized tags as unknownFields and
 * builds the message. encodedSize and the two encode overloads skip fields that hold their default
 * value and write the stored unknown bytes after the known fields. Builder and copy produce new
 * instances, and hashCode caches its result in the Message base class.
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
import okio.ByteString

/**
 * Tag 1 is a bool and tags 2 and 3 are floats. With OMIT_IDENTITY, false and 0.0f are not written,
 * so an unset field and one set to its default are indistinguishable after decoding.
 */
public class UnderwaterColourRestorationFilterInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    public val isPanorama: Boolean = false,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    public val strength: Float = 0.0f,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    public val balance: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<UnderwaterColourRestorationFilterInfo, UnderwaterColourRestorationFilterInfo.Builder>(
    ADAPTER, unknownFields
) {
    /**
     * Transfers every value and the unknown bytes, so build() on the returned builder recreates an
     * equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.isPanorama = isPanorama
        builder.strength = strength
        builder.balance = balance
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The floats are compared with IEEE rules, so a NaN strength or balance makes two separate
     * instances unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UnderwaterColourRestorationFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (isPanorama != other.isPanorama) return false
        if (strength != other.strength) return false
        if (balance != other.balance) return false
        return true
    }

    /**
     * A cached value of 0 means the hash is not computed yet. isPanorama contributes 1231 for true
     * and 1237 for false before the floats are folded in with factor 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + isPanorama.hashCode()
            result = result * 37 + strength.hashCode()
            result = result * 37 + balance.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Every field is always listed, defaults included, e.g.
     * "UnderwaterColourRestorationFilterInfo{isPanorama=false, strength=0.0, balance=0.0}".
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        this.isPanorama?.let { result += """isPanorama=$isPanorama""" }
        this.strength?.let { result += """strength=$strength""" }
        this.balance?.let { result += """balance=$balance""" }
        return result.joinToString(prefix = "UnderwaterColourRestorationFilterInfo{", separator = ", ",
                postfix = "}")
    }

    /**
     * Arguments left out keep the current values, including the unknown bytes.
     */
    public fun copy(
        isPanorama: Boolean = this.isPanorama,
        strength: Float = this.strength,
        balance: Float = this.balance,
        unknownFields: ByteString = this.unknownFields,
    ): UnderwaterColourRestorationFilterInfo = UnderwaterColourRestorationFilterInfo(isPanorama, strength,
            balance, unknownFields)

    /**
     * build() passes its values by position, so their order must stay isPanorama, strength,
     * balance to match the constructor.
     */
    public class Builder : Message.Builder<UnderwaterColourRestorationFilterInfo, Builder>() {
        @JvmField
        public var isPanorama: Boolean = false

        @JvmField
        public var strength: Float = 0.0f

        @JvmField
        public var balance: Float = 0.0f

        override fun build(): UnderwaterColourRestorationFilterInfo =
                UnderwaterColourRestorationFilterInfo(isPanorama, strength, balance, buildUnknownFields())
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<UnderwaterColourRestorationFilterInfo> = object :
                ProtoAdapter<UnderwaterColourRestorationFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            UnderwaterColourRestorationFilterInfo::class, 
            "type.googleapis.com/insta360.cloud.message.UnderwaterColourRestorationFilterInfo", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_export_filter.proto"
        ) {
            // The skip tests must match encode. A true flag costs one tag byte plus one value
            // byte, and each float costs five bytes; for example, isPanorama = true and strength =
            // 0.5f with balance at 0 give 7 bytes plus any unknown bytes.
            override fun encodedSize(`value`: UnderwaterColourRestorationFilterInfo): Int {
                var size = value.unknownFields.size
                if (value.isPanorama != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
                        value.isPanorama)
                if (!value.strength.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2,
                        value.strength)
                if (!value.balance.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.balance)
                return size
            }

            // Known fields are written in ascending tag order, followed by the unknown bytes.
            override fun encode(writer: ProtoWriter, `value`: UnderwaterColourRestorationFilterInfo) {
                if (value.isPanorama != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
                if (!value.strength.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.strength)
                if (!value.balance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.balance)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so the steps run from the unknown bytes down to tag 1
            // to produce the forward layout.
            override fun encode(writer: ReverseProtoWriter,
                                `value`: UnderwaterColourRestorationFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (!value.balance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.balance)
                if (!value.strength.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.strength)
                if (value.isPanorama != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
            }

            // The locals start at the defaults, and a repeated tag keeps its last value.
            // Unrecognized tags are gathered by readUnknownField into the bytes that forEachTag
            // returns.
            override fun decode(reader: ProtoReader): UnderwaterColourRestorationFilterInfo {
                var isPanorama: Boolean = false
                var strength: Float = 0.0f
                var balance: Float = 0.0f
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> isPanorama = ProtoAdapter.BOOL.decode(reader)
                        2 -> strength = ProtoAdapter.FLOAT.decode(reader)
                        3 -> balance = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return UnderwaterColourRestorationFilterInfo(
                    isPanorama = isPanorama,
                    strength = strength,
                    balance = balance,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are removed; the flag and both floats are kept.
            override fun redact(`value`: UnderwaterColourRestorationFilterInfo):
                    UnderwaterColourRestorationFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
