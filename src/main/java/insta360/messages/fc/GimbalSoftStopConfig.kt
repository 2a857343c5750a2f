/*
 * Defines a proto3 message with a single unsigned 32-bit field, t_stop_ms, held in a Kotlin Int,
 * plus any unknown wire bytes it carries. It is embedded as field 5 of GimbalProPreset. Builder
 * and copy create instances, and the companion ADAPTER sizes, encodes and decodes them, writing
 * nothing for a zero value.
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

class GimbalSoftStopConfig(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "tStopMs",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val t_stop_ms: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GimbalSoftStopConfig, GimbalSoftStopConfig.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.t_stop_ms = t_stop_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GimbalSoftStopConfig) return false
    if (unknownFields != other.unknownFields) return false
    if (t_stop_ms != other.t_stop_ms) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // Int.hashCode() is the value itself, and the cache recomputes on a zero result as in
    // GimbalProPreset.
    result = result * 37 + t_stop_ms.hashCode()
    hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike the wire form, toString always prints t_stop_ms, including 0.
    result += """t_stop_ms=$t_stop_ms"""
    return result.joinToString(prefix = "GimbalSoftStopConfig{", separator = ", ", postfix = "}")
  }

  fun copy(t_stop_ms: Int = this.t_stop_ms, unknownFields: ByteString = this.unknownFields):
      GimbalSoftStopConfig = GimbalSoftStopConfig(t_stop_ms, unknownFields)

  /**
   * t_stop_ms defaults to 0, which the adapter treats as absent on the wire.
   */
  class Builder : Message.Builder<GimbalSoftStopConfig, Builder>() {
    @JvmField
    var t_stop_ms: Int = 0

    override fun build(): GimbalSoftStopConfig = GimbalSoftStopConfig(
      t_stop_ms = t_stop_ms,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GimbalSoftStopConfig> = object : ProtoAdapter<GimbalSoftStopConfig>(
      FieldEncoding.LENGTH_DELIMITED, 
      GimbalSoftStopConfig::class, 
      "type.googleapis.com/insta360.messages.fc.GimbalSoftStopConfig",
      Syntax.PROTO_3, 
      null, 
      "commands/gimbal_pitch_config.proto"
    ) {
      override fun encodedSize(value: GimbalSoftStopConfig): Int {
        var size = value.unknownFields.size
        // Example: t_stop_ms = 500 needs 9 bits, so it takes 2 varint bytes, plus 1 key byte for
        // tag 1, giving 3 bytes in total. A value of 0 adds nothing.
        if (value.t_stop_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.t_stop_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GimbalSoftStopConfig) {
        if (value.t_stop_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.t_stop_ms)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes are written first so that field 1 ends up ahead of them in the final output.
      override fun encode(writer: ReverseProtoWriter, value: GimbalSoftStopConfig) {
        writer.writeBytes(value.unknownFields)
        if (value.t_stop_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.t_stop_ms)
      }

      override fun decode(reader: ProtoReader): GimbalSoftStopConfig {
        var t_stop_ms: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // UINT32 decodes into a signed Int, so a wire value above Int.MAX_VALUE appears
            // negative here.
            1 -> t_stop_ms = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GimbalSoftStopConfig(
          t_stop_ms = t_stop_ms,
          unknownFields = unknownFields
        )
      }

      // t_stop_ms is kept as it is, and only the unknown bytes are dropped.
      override fun redact(value: GimbalSoftStopConfig): GimbalSoftStopConfig = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
