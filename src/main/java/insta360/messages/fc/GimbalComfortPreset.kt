/*
 * Holds a proto3 message of three float settings and one UINT32 value, and converts it to and from
 * protobuf bytes through the companion ADAPTER. encodedSize and both encode methods skip any field
 * equal to its zero default. decode rebuilds an instance from bytes and keeps unrecognized tags as
 * unknown fields. redact drops those kept bytes. The class is immutable, so edits go through copy,
 * or through newBuilder followed by build.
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
 * t_stop_ms is UINT32 on the wire but a Kotlin Int, so values from 2^31 up read as negative; for
 * example, 3,000,000,000 arrives as -1,294,967,296.
 */
class GimbalComfortPreset(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "omegaMax", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val omega_max: Float = 0.0f,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val tau: Float = 0.0f,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "kV", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val k_v: Float = 0.0f,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "tStopMs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val t_stop_ms: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalComfortPreset, GimbalComfortPreset.Builder>(ADAPTER, unknownFields) {


  fun copy(
    omega_max: Float = this.omega_max,
    tau: Float = this.tau,
    k_v: Float = this.k_v,
    t_stop_ms: Int = this.t_stop_ms,
    unknownFields: ByteString = this.unknownFields
  ): GimbalComfortPreset = GimbalComfortPreset(omega_max, tau, k_v, t_stop_ms, unknownFields)


  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    // Floats are compared with ==, so 0.0f equals -0.0f here even though the adapter writes only
    // -0.0f. Two separate instances holding NaN compare unequal; only the identity check above
    // makes a NaN message equal to itself.
    other is GimbalComfortPreset -> unknownFields == other.unknownFields &&
      omega_max == other.omega_max &&
      tau == other.tau &&
      k_v == other.k_v &&
      t_stop_ms == other.t_stop_ms
    else -> false
  }


  /**
   * Caches the hash in the inherited slot, with 0 meaning not yet computed. The four fields are
   * folded after unknownFields, each as result * 37 + field hash.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    when (result) {
      0 -> {
        result = unknownFields.hashCode()
        result = result * 37 + omega_max.hashCode()
        result = result * 37 + tau.hashCode()
        result = result * 37 + k_v.hashCode()
        result = result * 37 + t_stop_ms.hashCode()
        super.hashCode = result
      }
    }
    return result
  }


  /**
   * Copies every field and the unknown bytes, so build() on an unchanged builder returns an equal
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.omegaMax = omega_max
    builder.tau = tau
    builder.kV = k_v
    builder.tStopMs = t_stop_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }


  /**
   * Every field prints, whether or not it is zero, and unknown fields are left out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "omega_max=$omega_max"
    result += "tau=$tau"
    result += "k_v=$k_v"
    result += "t_stop_ms=$t_stop_ms"
    return result.joinToString(prefix = "GimbalComfortPreset{", separator = ", ", postfix = "}")
  }

  /**
   * Mutable counterpart filled by newBuilder; build() attaches whatever unknown fields were added
   * to the builder.
   */
  class Builder : Message.Builder<GimbalComfortPreset, Builder>() {
    @JvmField var omegaMax: Float = 0.0f
    @JvmField var tau: Float = 0.0f
    @JvmField var kV: Float = 0.0f
    @JvmField var tStopMs: Int = 0


    override fun build(): GimbalComfortPreset = GimbalComfortPreset(omegaMax, tau, kV, tStopMs, buildUnknownFields())
  }

  companion object {
    @JvmField val ADAPTER: ProtoAdapter<GimbalComfortPreset> = object : ProtoAdapter<GimbalComfortPreset>(
      FieldEncoding.LENGTH_DELIMITED,
      GimbalComfortPreset::class,
      "type.googleapis.com/insta360.messages.fc.GimbalComfortPreset",
      Syntax.PROTO_3,
      null,
      "commands/gimbal_pitch_config.proto"
    ) {

      // Boxed equality, so -0.0 is still written while 0.0 is omitted.
      override fun encodedSize(value: GimbalComfortPreset): Int {
        var size = value.unknownFields.size
        // Any NaN is unequal to 0.0f, so NaN values are written as well.
        if (!value.omega_max.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.omega_max)
        if (!value.tau.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.tau)
        if (!value.k_v.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.k_v)
        // The test is on the signed Int, so a negative value, which is a large unsigned one, still
        // counts as non-zero and is sized.
        if (value.t_stop_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.t_stop_ms)
        return size
      }


      // Forward order is tags 1 to 4, with unknown fields appended last; the reverse-writer
      // override produces the same final layout.
      override fun encode(writer: ProtoWriter, value: GimbalComfortPreset) {
        if (!value.omega_max.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.omega_max)
        if (!value.tau.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.tau)
        if (!value.k_v.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.k_v)
        if (value.t_stop_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.t_stop_ms)
        writer.writeBytes(value.unknownFields)
      }


      // The reverse writer takes unknown fields first, then fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: GimbalComfortPreset) {
        writer.writeBytes(value.unknownFields)
        if (value.t_stop_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.t_stop_ms)
        if (!value.k_v.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.k_v)
        if (!value.tau.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.tau)
        if (!value.omega_max.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.omega_max)
      }


      // Starts from the zero defaults, so a field missing from the bytes stays 0. If a tag
      // repeats, the last value read wins. Tags other than 1 to 4 are kept by readUnknownField and
      // returned by endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): GimbalComfortPreset {
        var omegaMax: Float = 0.0f
        var tau: Float = 0.0f
        var kV: Float = 0.0f
        var tStopMs: Int = 0
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> omegaMax = ProtoAdapter.FLOAT.decode(reader)
            2 -> tau = ProtoAdapter.FLOAT.decode(reader)
            3 -> kV = ProtoAdapter.FLOAT.decode(reader)
            4 -> tStopMs = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GimbalComfortPreset(omegaMax, tau, kV, tStopMs, reader.endMessageAndGetUnknownFields(token))
      }


      // Clears only the unknown fields; all four declared values are kept unchanged.
      override fun redact(value: GimbalComfortPreset): GimbalComfortPreset = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
