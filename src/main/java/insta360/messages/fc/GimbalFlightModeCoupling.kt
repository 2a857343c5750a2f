/*
 * Defines an immutable proto3 message with an on/off flag and two optional GimbalFlightModeCoeff
 * values, normal and sport, plus the Wire adapter that sizes, writes, reads and redacts it.
 * Callers change values through copy() or through newBuilder() followed by Builder.build(), and
 * both carry unknownFields along. ADAPTER writes the flag itself and hands each nested value to
 * GimbalFlightModeCoeff.ADAPTER. Bytes under unrecognised tags survive a decode and encode round
 * trip as unknownFields.
 */
package insta360.messages.fc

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
 * Each WireField gives the field number on the wire as tag. OMIT_IDENTITY means a default value
 * (false or null) is left out of the output.
 */
class GimbalFlightModeCoupling(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val enable: Boolean = false,
    @field:WireField(
        adapter = "insta360.messages.fc.GimbalFlightModeCoeff#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val normal: GimbalFlightModeCoeff? = null,
    @field:WireField(
        adapter = "insta360.messages.fc.GimbalFlightModeCoeff#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val sport: GimbalFlightModeCoeff? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalFlightModeCoupling, GimbalFlightModeCoupling.Builder>(ADAPTER, unknownFields) {
    /**
     * Every field, unknown fields included, is copied into a fresh Builder, so later edits to the
     * builder never reach this instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.enable = enable
        builder.normal = normal
        builder.sport = sport
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalFlightModeCoupling) return false
        // Unknown fields count toward equality, so two messages with the same enable, normal and
        // sport but different unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (enable != other.enable) return false
        if (normal != other.normal) return false
        if (sport != other.sport) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is a cache field inherited from Message, and 0 means it has not been computed
        // yet; a message whose real hash is 0 recomputes it on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + enable.hashCode()
            result = result * 37 + (normal?.hashCode() ?: 0)
            result = result * 37 + (sport?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * enable is always printed, while normal and sport appear only when non-null, e.g.
     * GimbalFlightModeCoupling{enable=true, sport=...} when normal is null.
     */
    override fun toString(): String = buildList<String> {
        add("enable=$enable")
        normal?.let {
            add("normal=$it")
        }
        sport?.let {
            add("sport=$it")
        }
    }.joinToString(prefix = "GimbalFlightModeCoupling{", separator = ", ", postfix = "}")

    /**
     * Omitted arguments keep the current values, including unknownFields.
     */
    fun copy(
        enable: Boolean = this.enable,
        normal: GimbalFlightModeCoeff? = this.normal,
        sport: GimbalFlightModeCoeff? = this.sport,
        unknownFields: ByteString = this.unknownFields
    ): GimbalFlightModeCoupling = GimbalFlightModeCoupling(enable, normal, sport, unknownFields)

    /**
     * Mutable counterpart of the message. build() applies no checks, so any combination is
     * accepted, including both coefficients left null.
     */
    class Builder : Message.Builder<GimbalFlightModeCoupling, Builder>() {
        @JvmField
        var enable: Boolean = false

        @JvmField
        var normal: GimbalFlightModeCoeff? = null

        @JvmField
        var sport: GimbalFlightModeCoeff? = null

        override fun build(): GimbalFlightModeCoupling {
            return GimbalFlightModeCoupling(
                enable = enable,
                normal = normal,
                sport = sport,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalFlightModeCoupling> = object : ProtoAdapter<GimbalFlightModeCoupling>(
            FieldEncoding.LENGTH_DELIMITED,
            GimbalFlightModeCoupling::class,
            "type.googleapis.com/insta360.messages.fc.GimbalFlightModeCoupling",
            Syntax.PROTO_3,
            null,
            "commands/gimbal_pitch_config.proto"
        ) {
            override fun encodedSize(value: GimbalFlightModeCoupling): Int {
                var size = value.unknownFields.size
                // enable costs bytes only when true: a one-byte key for tag 1 plus a one-byte
                // varint, 2 bytes in all. Wire's encodedSizeWithTag yields 0 for a null nested
                // value, so an absent normal or sport adds nothing.
                if (value.enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.enable)
                size += GimbalFlightModeCoeff.ADAPTER.encodedSizeWithTag(2, value.normal)
                size += GimbalFlightModeCoeff.ADAPTER.encodedSizeWithTag(3, value.sport)
                return size
            }

            // When this message is nested, Wire writes its length prefix from encodedSize, so this
            // method must write exactly the fields counted there.
            override fun encode(writer: ProtoWriter, value: GimbalFlightModeCoupling) {
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
                GimbalFlightModeCoeff.ADAPTER.encodeWithTag(writer, 2, value.normal)
                GimbalFlightModeCoeff.ADAPTER.encodeWithTag(writer, 3, value.sport)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and then the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: GimbalFlightModeCoupling) {
                writer.writeBytes(value.unknownFields)
                GimbalFlightModeCoeff.ADAPTER.encodeWithTag(writer, 3, value.sport)
                GimbalFlightModeCoeff.ADAPTER.encodeWithTag(writer, 2, value.normal)
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
            }

            // Locals start at the proto3 defaults, so a tag missing from the input leaves false or
            // null. A repeated tag overwrites the earlier value. Tags other than 1 to 3 are kept
            // by readUnknownField and handed back by endMessageAndGetUnknownFields.
            override fun decode(reader: ProtoReader): GimbalFlightModeCoupling {
                var enable = false
                var normal: GimbalFlightModeCoeff? = null
                var sport: GimbalFlightModeCoeff? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the bytes of this message are used up.
                    if (tag == -1) break
                    when (tag) {
                        1 -> enable = ProtoAdapter.BOOL.decode(reader)
                        2 -> normal = GimbalFlightModeCoeff.ADAPTER.decode(reader)
                        3 -> sport = GimbalFlightModeCoeff.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GimbalFlightModeCoupling(
                    enable = enable,
                    normal = normal,
                    sport = sport,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Nested coefficients are redacted through their own adapter and every unknown field
            // is dropped; enable is returned unchanged.
            override fun redact(value: GimbalFlightModeCoupling): GimbalFlightModeCoupling {
                return value.copy(
                    normal = value.normal?.let(GimbalFlightModeCoeff.ADAPTER::redact),
                    sport = value.sport?.let(GimbalFlightModeCoeff.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        /**
         * Fixed version for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
