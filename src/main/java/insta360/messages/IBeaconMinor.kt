/*
 * Holds one enum, the feature code that IBeaconBroadcast carries as its minor part, and converts
 * it to and from protobuf bytes through the companion ADAPTER. The message is immutable, and copy
 * or newBuilder followed by Builder.build produce changed versions. When feature is
 * IBEACON_FEATURE_UNSPECIFIED and there are no unknown fields, the size function returns 0 and
 * both encoders write nothing. A parent holding such an instance still writes tag 2 with length
 * zero.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import insta360.messages.IBeaconFeatureCode.IBEACON_FEATURE_UNSPECIFIED
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class IBeaconMinor(
    feature: IBeaconFeatureCode = IBEACON_FEATURE_UNSPECIFIED,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<IBeaconMinor, IBeaconMinor.Builder>(ADAPTER, unknownFields) {
    /**
     * This default is the value the encoders omit, and it is what decode returns when tag 1 is
     * missing or carries an unrecognised number.
     */
    @WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "insta360.messages.IBeaconFeatureCode#ADAPTER", schemaIndex = 0)
    @JvmField
    val feature: IBeaconFeatureCode = feature

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.feature = feature
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Instances with the same feature but different unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IBeaconMinor) return false
        if (unknownFields != other.unknownFields) return false
        return feature == other.feature
    }

    /**
     * The hash is cached in the base class, with 0 meaning not yet computed, so a hash equal to 0
     * is recomputed on every call.
     */
    override fun hashCode(): Int =
        super.hashCode
            .takeUnless { it == 0 }
            ?: (unknownFields.hashCode() * 37 + feature.hashCode())
                .also { super.hashCode = it }

    /**
     * Only feature is printed, and unknownFields never appear in the string.
     */
    override fun toString() =
        mutableListOf("feature=$feature")
            .joinToString(prefix = "IBeaconMinor{", separator = ", ", postfix = "}")

    fun copy(
        feature: IBeaconFeatureCode = this.feature,
        unknownFields: ByteString = this.unknownFields,
    ): IBeaconMinor = IBeaconMinor(feature, unknownFields)

    class Builder : Message.Builder<IBeaconMinor, Builder>() {
        @JvmField
        var feature: IBeaconFeatureCode =
            IBEACON_FEATURE_UNSPECIFIED

        override fun build() = IBeaconMinor(
            feature,
            buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<IBeaconMinor> = object : ProtoAdapter<IBeaconMinor>(
            FieldEncoding.LENGTH_DELIMITED,
            IBeaconMinor::class,
            "type.googleapis.com/insta360.messages.IBeaconMinor",
            PROTO_3,
            null,
            "ibeacon_broadcast.proto"
        ) {
            // Example: a feature whose number fits in one varint byte gives 2 bytes, one key byte
            // and one value byte, plus the length of any unknown bytes.
            override fun encodedSize(minor: IBeaconMinor): Int {
                var size = minor.unknownFields.size
                if (minor.feature != IBEACON_FEATURE_UNSPECIFIED)
                    size += IBeaconFeatureCode.ADAPTER.encodedSizeWithTag(1, minor.feature)
                return size
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, minor: IBeaconMinor) {
                // Unknown bytes are written first here so that they end up after feature in the
                // final output.
                writer.writeBytes(minor.unknownFields)
                if (minor.feature != IBEACON_FEATURE_UNSPECIFIED)
                    IBeaconFeatureCode.ADAPTER.encodeWithTag(writer, 1, minor.feature)
            }

            override fun encode(writer: ProtoWriter, minor: IBeaconMinor) {
                if (minor.feature != IBEACON_FEATURE_UNSPECIFIED)
                    IBeaconFeatureCode.ADAPTER.encodeWithTag(writer, 1, minor.feature)
                writer.writeBytes(minor.unknownFields)
            }

            // The loop runs until nextTag returns -1, and readUnknownField copies any tag other
            // than 1 into the unknown fields.
            override fun decode(reader: ProtoReader): IBeaconMinor {
                var feature: IBeaconFeatureCode = IBEACON_FEATURE_UNSPECIFIED
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            feature = IBeaconFeatureCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised enum number is kept as a varint unknown field under
                            // tag 1 instead of failing the whole decode.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return IBeaconMinor(
                    feature,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknownFields is removed, and feature is returned unchanged.
            override fun redact(value: IBeaconMinor): IBeaconMinor = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
