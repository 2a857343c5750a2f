/*
 * Wraps one opaque byte payload in a message and converts it to and from protobuf bytes through
 * ADAPTER. The payload is an okio ByteString, so equality and hashing go by its content. An empty
 * payload is the default: the encoders skip it and decode falls back to it. Builder, newBuilder
 * and copy make changed copies, and unrecognised tags survive a decode and are written back after
 * the payload.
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
import okio.ByteString

class ChargingBoxData(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1,
  )
  @JvmField
  val chargingboxdata: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ChargingBoxData, ChargingBoxData.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.chargingboxdata = chargingboxdata
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Both arguments default to the current values, so copying with a new payload keeps the unknown
   * fields.
   */
  fun copy(chargingboxdata: ByteString = this.chargingboxdata, unknownFields: ByteString =
      this.unknownFields): ChargingBoxData = ChargingBoxData(chargingboxdata, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ChargingBoxData) return false
    // The unknown fields and the payload must both match byte for byte.
    if (unknownFields != other.unknownFields) return false
    return chargingboxdata == other.chargingboxdata
  }

  /**
   * Cached in the hashCode field of the Message base. A result of 0 counts as not cached and is
   * computed again on the next call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + chargingboxdata.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The payload prints through ByteString's own toString, not as raw bytes.
    result += """chargingboxdata=$chargingboxdata"""
    return result.joinToString(prefix = "ChargingBoxData{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<ChargingBoxData, Builder>() {
    @JvmField
    var chargingboxdata: ByteString = ByteString.EMPTY

    override fun build(): ChargingBoxData = ChargingBoxData(
      chargingboxdata = chargingboxdata,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<ChargingBoxData> = object : ProtoAdapter<ChargingBoxData>(
      FieldEncoding.LENGTH_DELIMITED, 
      ChargingBoxData::class, 
      "type.googleapis.com/insta360.messages.ChargingBoxData", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_chargingbox_factorydata.proto"
    ) {
      // Example: a three-byte payload costs one tag byte, one length byte and the three bytes, 5
      // in all, while an empty payload adds nothing beyond the unknown bytes.
      override fun encodedSize(`value`: ChargingBoxData): Int {
        var size = value.unknownFields.size
        if (value.chargingboxdata != ByteString.EMPTY) size +=
            BYTES.encodedSizeWithTag(1, value.chargingboxdata)
        return size
      }

      // Unknown bytes are written first because the reverse writer's output ends up in the
      // opposite order, which puts them after the payload as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ChargingBoxData) {
        writer.writeBytes(value.unknownFields)
        if (value.chargingboxdata != ByteString.EMPTY) BYTES.encodeWithTag(writer, 1,
            value.chargingboxdata)
      }

      override fun encode(writer: ProtoWriter, `value`: ChargingBoxData) {
        if (value.chargingboxdata != ByteString.EMPTY) BYTES.encodeWithTag(writer, 1,
            value.chargingboxdata)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ChargingBoxData {
        var chargingboxdata: ByteString = ByteString.EMPTY
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A repeated tag 1 replaces the earlier payload rather than joining the two.
            1 -> chargingboxdata = BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ChargingBoxData(
          chargingboxdata = chargingboxdata,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown fields are dropped, and the payload stays as it is.
      override fun redact(`value`: ChargingBoxData): ChargingBoxData = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
