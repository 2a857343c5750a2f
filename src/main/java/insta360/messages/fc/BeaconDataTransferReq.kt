/*
 * Holds a request with an integer sequence number and a byte payload, and converts it to and from
 * protobuf wire bytes through the companion ADAPTER. Instances come from the constructor, from
 * copy, or from a Builder filled field by field and then built. The adapter writes only
 * non-default fields plus any unknown fields kept from an earlier decode, and decode rebuilds an
 * instance from tags 1 and 2. encodedSize, both encode methods and decode all repeat the same zero
 * and empty checks, so a change to a field's tag or default has to be made in all four.
 */
package insta360.messages.fc

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import kotlin.jvm.internal.Reflection
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Both fields use OMIT_IDENTITY, so a pkg_seq of 0 or an empty data_ is never written and decodes
 * back to that default; on the wire a zero sequence cannot be told apart from an absent one.
 */
class BeaconDataTransferReq(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "pkgSeq",
        schemaIndex = 0,
    )
    @JvmField
    val pkg_seq: kotlin.Int = 0,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.OMIT_IDENTITY,
        declaredName = "data",
        schemaIndex = 1,
    )
    @JvmField
    val data_: okio.ByteString = okio.ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<BeaconDataTransferReq, BeaconDataTransferReq.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies both fields and the retained unknown fields, so calling build() on the result gives a
     * message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.pkgSeq = pkg_seq
        builder.data = data_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): kotlin.Boolean {
        if (other === this) return true
        if (other !is BeaconDataTransferReq) return false
        if (unknownFields != other.unknownFields) return false
        if (pkg_seq != other.pkg_seq) return false
        if (data_ != other.data_) return false
        return true
    }

    /**
     * The hash is cached in the base class field, and 0 means not yet computed, so a message whose
     * hash comes out as 0 is recomputed on every call.
     */
    override fun hashCode(): kotlin.Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + pkg_seq.hashCode()
            result = result * 37 + data_.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String =
        buildList {
            add("pkg_seq=$pkg_seq")
            add("data_=$data_")
        }.joinToString(prefix = "BeaconDataTransferReq{", separator = ", ", postfix = "}")

    fun copy(
        pkg_seq: kotlin.Int = this.pkg_seq,
        data_: okio.ByteString = this.data_,
        unknownFields: ByteString = this.unknownFields,
    ): BeaconDataTransferReq = BeaconDataTransferReq(pkg_seq, data_, unknownFields)

    public class Builder : com.squareup.wire.Message.Builder<BeaconDataTransferReq, Builder>() {
        public var pkgSeq: kotlin.Int = 0

        public var data: okio.ByteString = okio.ByteString.EMPTY

        override fun build(): BeaconDataTransferReq =
            BeaconDataTransferReq(
                pkg_seq = pkgSeq,
                data_ = data,
                unknownFields = buildUnknownFields(),
            )
    }

    public companion object {
        private const val serialVersionUID = 0L

        @JvmField
        public val ADAPTER: com.squareup.wire.ProtoAdapter<BeaconDataTransferReq> =
            object : com.squareup.wire.ProtoAdapter<BeaconDataTransferReq>(
                FieldEncoding.LENGTH_DELIMITED,
                Reflection.getOrCreateKotlinClass(BeaconDataTransferReq::class.java),
                "type.googleapis.com/insta360.messages.fc.BeaconDataTransferReq",
                Syntax.PROTO_3,
                null,
                "ota.proto"
            ) {
                // Must match encode byte for byte. For example, pkg_seq 5 with a 3-byte data_
                // gives 2 bytes for tag 1 (key and a one-byte varint) and 5 bytes for tag 2 (key,
                // length and payload), so 7 bytes plus any unknown bytes.
                override fun encodedSize(`value`: BeaconDataTransferReq): kotlin.Int {
                    var size = value.unknownFields.size
                    if (value.pkg_seq != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.pkg_seq)
                    if (value.data_ != okio.ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.data_)
                    return size
                }

                override fun encode(writer: ProtoWriter, `value`: BeaconDataTransferReq) {
                    if (value.pkg_seq != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.pkg_seq)
                    if (value.data_ != okio.ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.data_)
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer prepends, so writing unknown fields first, then tag 2, then
                // tag 1 gives the same byte order as the forward encode.
                override fun encode(writer: ReverseProtoWriter, `value`: BeaconDataTransferReq) {
                    writer.writeBytes(value.unknownFields)
                    if (value.data_ != okio.ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.data_)
                    if (value.pkg_seq != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.pkg_seq)
                }

                override fun decode(reader: ProtoReader): BeaconDataTransferReq {
                    var pkgSeq: kotlin.Int = 0
                    var data: okio.ByteString = okio.ByteString.EMPTY
                    // If a tag appears twice, the later value overwrites the earlier one. Tags
                    // other than 1 and 2 are kept and returned as the unknown fields.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> pkgSeq = ProtoAdapter.INT32.decode(reader)
                            2 -> data = ProtoAdapter.BYTES.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return BeaconDataTransferReq(
                        pkg_seq = pkgSeq,
                        data_ = data,
                        unknownFields = unknownFields,
                    )
                }

                // Only the unknown fields are dropped; pkg_seq and data_ pass through unchanged.
                override fun redact(`value`: BeaconDataTransferReq): BeaconDataTransferReq = value.copy(
                    unknownFields = okio.ByteString.EMPTY
                )
            }
    }
}
