/*
 * Holds a pair of float coefficients for one flight mode as an immutable proto3 message. It is
 * built through the constructor, copy() or Builder, and ADAPTER converts it to and from bytes.
 * Either coefficient left at +0f is omitted on the wire, and decoding fills it back in as 0. Tags
 * that are not recognised are collected into unknownFields and written back out after the known
 * fields, so unfamiliar data survives a decode and re-encode.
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
 * Coefficients for one flight mode. Both coefficients default to 0.0.
 */
class GimbalFlightModeCoeff(
    @field:WireField(
  tag = 1,
  adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
  jsonName = "omegaCoeff",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 0
)
    @JvmField
    val omega_coeff: Float = 0f,
    @field:WireField(
  tag = 2,
  adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
  jsonName = "tauCoeff",
  label = WireField.Label.OMIT_IDENTITY,
  schemaIndex = 1
)
    @JvmField
    val tau_coeff: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalFlightModeCoeff, GimbalFlightModeCoeff.Builder>(ADAPTER, unknownFields) {
    /**
     * Transfers both coefficients and the unknown bytes, so rebuilding without changes gives an
     * equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.omega_coeff = omega_coeff
        builder.tau_coeff = tau_coeff
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Kotlin's != on non-null Float uses IEEE comparison, so -0f and +0f match here even though
     * encode writes one and skips the other.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalFlightModeCoeff) return false
        if (unknownFields != other.unknownFields) return false
        if (omega_coeff != other.omega_coeff) return false
        if (tau_coeff != other.tau_coeff) return false
        return true
    }

    /**
     * Computes the hash once and stores it in the inherited hashCode field; 0 acts as the "not
     * computed" marker.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + omega_coeff.hashCode()
            result = result * 37 + tau_coeff.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """omega_coeff=$omega_coeff"""
        result += """tau_coeff=$tau_coeff"""
        return result.joinToString(prefix = "GimbalFlightModeCoeff{", separator = ", ", postfix = "}")
    }

    fun copy(
        omega_coeff: Float = this.omega_coeff,
        tau_coeff: Float = this.tau_coeff,
        unknownFields: ByteString = this.unknownFields
    ): GimbalFlightModeCoeff = GimbalFlightModeCoeff(omega_coeff, tau_coeff, unknownFields)

    /**
     * Mutable fields start at 0f, the same as the constructor, so an unset coefficient builds as
     * the proto3 default.
     */
    class Builder : Message.Builder<GimbalFlightModeCoeff, Builder>() {
        @JvmField
        var omega_coeff: Float = 0f

        @JvmField
        var tau_coeff: Float = 0f

        override fun build() = GimbalFlightModeCoeff(omega_coeff, tau_coeff, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Length-delimited proto3 adapter, tied to the same schema file as GimbalControlIntent.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalFlightModeCoeff> = object : ProtoAdapter<GimbalFlightModeCoeff>(
    FieldEncoding.LENGTH_DELIMITED, 
    GimbalFlightModeCoeff::class, 
    "type.googleapis.com/insta360.messages.fc.GimbalFlightModeCoeff", 
    Syntax.PROTO_3, 
    null, 
    "commands/gimbal_pitch_config.proto"
  ) {
            // Each non-default FLOAT costs 1 key byte plus 4 value bytes. With both coefficients
            // non-zero and no unknown bytes the result is 10; with omega_coeff = 0f it is 5.
            override fun encodedSize(`value`: GimbalFlightModeCoeff): Int {
                var size = value.unknownFields.size
                if (!value.omega_coeff.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.omega_coeff)
                if (!value.tau_coeff.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.tau_coeff)
                return size
            }

            override fun encode(writer: ProtoWriter,
                    `value`: GimbalFlightModeCoeff) {
                if (!value.omega_coeff.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.omega_coeff)
                if (!value.tau_coeff.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.tau_coeff)
                writer.writeBytes(value.unknownFields)
            }

            // Writes back to front: unknown bytes first, then tag 2, then tag 1, giving the same
            // final order as the forward encoder.
            override fun encode(writer: ReverseProtoWriter,
                    `value`: GimbalFlightModeCoeff) {
                writer.writeBytes(value.unknownFields)
                if (!value.tau_coeff.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.tau_coeff)
                if (!value.omega_coeff.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.omega_coeff)
            }

            // Missing tags leave 0f in place, any other tag is stored as an unknown field, and a
            // repeated tag keeps its last value.
            override fun decode(reader: ProtoReader): GimbalFlightModeCoeff {
                var omega_coeff: Float = 0f
                var tau_coeff: Float = 0f
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> omega_coeff = ProtoAdapter.FLOAT.decode(reader)
                        2 -> tau_coeff = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GimbalFlightModeCoeff(
                    omega_coeff = omega_coeff,
                    tau_coeff = tau_coeff,
                    unknownFields = unknownFields
                )
            }

            // Clears only the unknown bytes; both coefficients are kept unchanged.
            override fun redact(`value`: GimbalFlightModeCoeff): GimbalFlightModeCoeff = value.copy(
                      unknownFields = ByteString.EMPTY
                  )
        }
    }
}
