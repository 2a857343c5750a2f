/*
 * Carries an auto-return setting, a mode plus an altitude, and converts it to and from protobuf
 * bytes with the Wire library. All encoding and decoding goes through the shared ADAPTER, which
 * leaves out any field still at its proto3 default, SET_ALTITUDE or 0.0. It also keeps any bytes
 * it cannot match to a field as unknown fields and writes them back unchanged. The Builder and
 * newBuilder copy values in both directions, while copy and redact make new instances without
 * touching the original.
 */
package insta360.messages.fc

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The constructor defaults match the defaults that the adapter skips on encode and starts from on
 * decode, so a default-built instance encodes to nothing but its unknown fields.
 */
class AutoReturnConfig(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.fc.AutoReturnMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var mode: AutoReturnMode = AutoReturnMode.SET_ALTITUDE,
    @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    var altitude: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<AutoReturnConfig, AutoReturnConfig.Builder>(ADAPTER, unknownFields) {

    companion object {

        private const val serialVersionUID = 0L

        /**
         * This adapter is used by the Message base class passed in the constructor, so it must be
         * ready before any instance is encoded.
         */
        @JvmField
        var ADAPTER: com.squareup.wire.ProtoAdapter<AutoReturnConfig> =
            object : com.squareup.wire.ProtoAdapter<AutoReturnConfig>(
                FieldEncoding.LENGTH_DELIMITED, AutoReturnConfig::class,
                "type.googleapis.com/insta360.messages.fc.AutoReturnConfig", Syntax.PROTO_3, null, "commands/flight_manager.proto"
            ) {
                // The size must equal what both encode methods write. For example, SET_ALTITUDE
                // with altitude 50.0 and no unknown fields gives 9: one key byte for tag 2 plus
                // eight fixed bytes for the double.
                override fun encodedSize(value: AutoReturnConfig): Int {
                    var size = value.unknownFields.size
                    if (value.mode != AutoReturnMode.SET_ALTITUDE) size += AutoReturnMode.ADAPTER.encodedSizeWithTag(1, value.mode)
                    if (!value.altitude.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.altitude)
                    return size
                }

                // The reverse writer takes the fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: AutoReturnConfig) {
                    // Unknown fields go in first here so that they end up after the known fields,
                    // the same byte order as the forward encoder.
                    writer.writeBytes(value.unknownFields)
                    if (!value.altitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.altitude)
                    if (value.mode != AutoReturnMode.SET_ALTITUDE) AutoReturnMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
                }

                override fun encode(writer: ProtoWriter, value: AutoReturnConfig) {
                    // A default mode is skipped, so a decoder sees no tag 1 and falls back to
                    // SET_ALTITUDE, which is the same value.
                    if (value.mode != AutoReturnMode.SET_ALTITUDE) AutoReturnMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
                    if (!value.altitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.altitude)
                    writer.writeBytes(value.unknownFields)
                }

                // Each local starts at its default, so an absent tag leaves it there. If a tag
                // appears more than once, each later value overwrites the earlier one.
                override fun decode(reader: ProtoReader): AutoReturnConfig {
                    var mode = AutoReturnMode.SET_ALTITUDE
                    var altitude = 0.0
                    val token = reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            // An unknown enum value is kept as an unknown field.
                            1 -> try { mode = AutoReturnMode.ADAPTER.decode(reader) } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                            // Tag 2 is read as an eight-byte double.
                            2 -> altitude = ProtoAdapter.DOUBLE.decode(reader)
                            -1 -> break
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // Closes the nested read and collects every byte skipped by readUnknownField
                    // or added as an unknown enum, to store on the new instance.
                    return AutoReturnConfig(mode, altitude, reader.endMessageAndGetUnknownFields(token))
                }

                // Only the unknown fields are cleared; mode and altitude pass through as they are.
                override fun redact(value: AutoReturnConfig): AutoReturnConfig = value.copy(unknownFields = ByteString.EMPTY)
            }
    }

    /**
     * Builds a new instance and leaves this one unchanged, with any argument that is not given
     * taken from this instance.
     */
    fun copy(mode: AutoReturnMode = this.mode, altitude: Double = this.altitude, unknownFields: ByteString = this.unknownFields): AutoReturnConfig =
        AutoReturnConfig(mode, altitude, unknownFields)

    /**
     * Fills a fresh Builder with the current values, including the unknown bytes, so that build()
     * gives back an equal message.
     */
    override fun newBuilder(): Builder = Builder().also { builder -> builder.mode = mode; builder.altitude = altitude; builder.addUnknownFields(unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AutoReturnConfig) return false
        // Unknown fields are part of equality, so two configs with the same mode and altitude but
        // different extra bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (mode != other.mode) return false
        if (altitude != other.altitude) return false
        return true
    }

    /**
     * The hash is computed on each call, since the fields can change after construction.
     */
    override fun hashCode(): Int =
        (unknownFields.hashCode() * 37 + mode.hashCode()) * 37 + altitude.hashCode()

    /**
     * Unknown fields are left out of the text, so two unequal messages can print alike.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("mode=$mode"); result.add("altitude=$altitude")
        return result.joinToString(", ", "AutoReturnConfig{", "}")
    }

    /**
     * A mutable counterpart whose defaults match the constructor's; build() adds whatever unknown
     * fields were collected.
     */
    class Builder : com.squareup.wire.Message.Builder<AutoReturnConfig, Builder>() {
        @JvmField var mode: AutoReturnMode = AutoReturnMode.SET_ALTITUDE
        @JvmField var altitude: Double = 0.0
        override fun build(): AutoReturnConfig = AutoReturnConfig(mode, altitude, buildUnknownFields())
    }
}
