/*
 * Holds the payload of an iBeacon broadcast message, an enum major kind at tag 1 and a nested
 * IBeaconMinor at tag 2, and converts it to and from protobuf bytes through the companion ADAPTER.
 * Instances are immutable, and changed versions come from copy, or from newBuilder followed by
 * Builder.build. The size function and both encoders skip any field that holds its default, so an
 * all-default message with no unknown fields encodes to zero bytes. Decoding keeps unrecognised
 * tags and unrecognised enum numbers in unknownFields, so they survive a decode and re-encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import insta360.messages.IBeaconMajorKind.IBEACON_MAJOR_UNSPECIFIED
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class IBeaconBroadcast(
    major: IBeaconMajorKind = IBEACON_MAJOR_UNSPECIFIED,
    minor: IBeaconMinor? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<IBeaconBroadcast, IBeaconBroadcast.Builder>(ADAPTER, unknownFields) {
    /**
     * The proto3 default IBEACON_MAJOR_UNSPECIFIED is never written, so a decoded message with no
     * tag 1 reads back as that value.
     */
    @WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "insta360.messages.IBeaconMajorKind#ADAPTER", schemaIndex = 0)
    @JvmField
    val major: IBeaconMajorKind = major

    /**
     * Null means tag 2 was absent. A non-null minor that is empty is still written as a
     * zero-length field, so after a round trip it stays non-null.
     */
    @WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "insta360.messages.IBeaconMinor#ADAPTER", schemaIndex = 1)
    @JvmField
    val minor: IBeaconMinor? = minor

    /**
     * The builder also copies unknownFields, so a message rebuilt from it keeps tags that were not
     * understood.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.major = major
        builder.minor = minor
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IBeaconBroadcast) return false
        // Messages with equal fields but different unknown bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return major == other.major
                && minor == other.minor
    }

    /**
     * The hash is cached in the Message base field, where 0 means not yet computed. A hash that
     * works out to exactly 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int =
        super.hashCode.takeUnless { it == 0 }
            ?: ((unknownFields.hashCode() * 37 + major.hashCode()) * 37 + (minor?.hashCode() ?: 0))
                .also { super.hashCode = it }

    /**
     * minor is printed only when it is non-null, and unknownFields are never printed.
     */
    override fun toString() =
        mutableListOf("major=$major")
            .apply { minor?.let { add("minor=$it") } }
            .joinToString(prefix = "IBeaconBroadcast{", separator = ", ", postfix = "}")

    fun copy(
        major: IBeaconMajorKind = this.major,
        minor: IBeaconMinor? = this.minor,
        unknownFields: ByteString = this.unknownFields,
    ): IBeaconBroadcast = IBeaconBroadcast(major, minor, unknownFields)

    class Builder : Message.Builder<IBeaconBroadcast, Builder>() {
        @JvmField
        var major: IBeaconMajorKind =
            IBEACON_MAJOR_UNSPECIFIED

        @JvmField
        var minor: IBeaconMinor? = null

        override fun build() = IBeaconBroadcast(
            major,
            minor,
            buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<IBeaconBroadcast> = object : ProtoAdapter<IBeaconBroadcast>(
            FieldEncoding.LENGTH_DELIMITED,
            IBeaconBroadcast::class,
            "type.googleapis.com/insta360.messages.IBeaconBroadcast",
            PROTO_3,
            null,
            "ibeacon_broadcast.proto"
        ) {
            // The size must match what encode writes. For example, a major whose number fits in
            // one varint byte adds 2 bytes, one for the key and one for the value. A minor with a
            // set feature adds 4 bytes: the key, a length byte and the minor's own 2 bytes.
            override fun encodedSize(broadcast: IBeaconBroadcast): Int {
                var size = broadcast.unknownFields.size
                if (broadcast.major != IBEACON_MAJOR_UNSPECIFIED)
                    size += IBeaconMajorKind.ADAPTER.encodedSizeWithTag(1, broadcast.major)
                if (broadcast.minor != null)
                    size += IBeaconMinor.ADAPTER.encodedSizeWithTag(2, broadcast.minor)
                return size
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, broadcast: IBeaconBroadcast) {
                // Unknown bytes are written first here so that they land last in the output, which
                // matches the order of the ProtoWriter encoder below.
                writer.writeBytes(broadcast.unknownFields)
                if (broadcast.minor != null)
                    IBeaconMinor.ADAPTER.encodeWithTag(writer, 2, broadcast.minor)
                if (broadcast.major != IBEACON_MAJOR_UNSPECIFIED)
                    IBeaconMajorKind.ADAPTER.encodeWithTag(writer, 1, broadcast.major)
            }

            override fun encode(writer: ProtoWriter, broadcast: IBeaconBroadcast) {
                if (broadcast.major != IBEACON_MAJOR_UNSPECIFIED)
                    IBeaconMajorKind.ADAPTER.encodeWithTag(writer, 1, broadcast.major)
                if (broadcast.minor != null)
                    IBeaconMinor.ADAPTER.encodeWithTag(writer, 2, broadcast.minor)
                writer.writeBytes(broadcast.unknownFields)
            }

            // Tags are read until nextTag returns -1 at the end of the message. If a tag is
            // repeated, the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): IBeaconBroadcast {
                var major: IBeaconMajorKind = IBEACON_MAJOR_UNSPECIFIED
                var minor: IBeaconMinor? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            major = IBeaconMajorKind.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number with no matching constant leaves major at its
                            // default. The number is kept as a varint unknown field, so
                            // re-encoding reproduces it.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> minor = IBeaconMinor.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return IBeaconBroadcast(
                    major,
                    minor,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // minor is redacted through its own adapter and unknownFields are dropped, but major
            // is returned unchanged.
            override fun redact(value: IBeaconBroadcast): IBeaconBroadcast =
                value.copy(
                    minor = value.minor?.let {
                        IBeaconMinor.ADAPTER.redact(it)
                    },
                    unknownFields = ByteString.EMPTY
                )
        }

        private const val serialVersionUID: Long = 0L
    }
}
