/*
 * Holds a three-field protobuf response (timestamp_us, status and param_version) as an immutable
 * Wire message and converts it to and from proto3 bytes. Instances come from the constructor,
 * copy, Builder.build or ADAPTER.decode. newBuilder and copy go the other way and carry unknown
 * fields along, so bytes from a newer schema survive a round trip. The companion ADAPTER does all
 * the wire work. Its encodedSize must match both encode methods byte for byte. All of them skip
 * any field equal to zero, so a zero value and an absent field decode alike.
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
 * Fields marked OMIT_IDENTITY are left out of the encoding when zero. timestamp_us and
 * param_version are read and written as UINT64, so a negative Long stands for a value above
 * Long.MAX_VALUE.
 */
class MissionSetParamResp(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      jsonName = "timestampUs"
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val status: Int = 0,
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      jsonName = "paramVersion"
  )
  @JvmField
  val param_version: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<MissionSetParamResp, MissionSetParamResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = timestamp_us
    builder.status = status
    builder.param_version = param_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(
    timestamp_us: Long = this.timestamp_us,
    status: Int = this.status,
    param_version: Long = this.param_version,
    unknownFields: ByteString = this.unknownFields
  ): MissionSetParamResp = MissionSetParamResp(timestamp_us, status, param_version, unknownFields)

  /**
   * Unknown fields take part in the comparison, so two messages with the same three values but
   * different unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionSetParamResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    if (param_version != other.param_version) return false
    return true
  }

  /**
   * Caches the hash in the base Message's hashCode field, where 0 means not yet computed. A
   * message whose hash really works out to 0 is therefore recomputed on every call. The
   * unknown-field hash goes in first, then each field is folded in by multiplying by 37 and
   * adding.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + param_version.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp_us=$timestamp_us"
    result += "status=$status"
    result += "param_version=$param_version"
    return result.joinToString(prefix = "MissionSetParamResp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<MissionSetParamResp, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var status: Int = 0

    @JvmField
    var param_version: Long = 0L

    override fun build(): MissionSetParamResp = MissionSetParamResp(
        timestamp_us,
        status,
        param_version,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionSetParamResp> = object : ProtoAdapter<MissionSetParamResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        MissionSetParamResp::class, 
        "type.googleapis.com/insta360.messages.fc.MissionSetParamResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: MissionSetParamResp): Int {
        var size = value.unknownFields.size
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
        // INT32 sign-extends negatives. status = 5 costs 1 tag byte plus 1 varint byte, so 2
        // bytes. status = -1 costs 1 plus 10, so 11 bytes.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        if (value.param_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.param_version)
        return size
      }

      // The reverse writer fills its buffer backwards, so fields go in last-to-first.
      override fun encode(writer: ReverseProtoWriter, value: MissionSetParamResp) {
        // Written first so they land last, which gives the same byte order as the forward encode
        // below.
        writer.writeBytes(value.unknownFields)
        if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.param_version)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
      }

      override fun encode(writer: ProtoWriter, value: MissionSetParamResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.param_version)
        writer.writeBytes(value.unknownFields)
      }

      // Starts every field at its proto3 default, so a tag missing from the input leaves 0. A
      // repeated tag overwrites the earlier value. A tag other than 1 to 3 is kept as an unknown
      // field rather than causing a failure. nextTag returns -1 at the end of this message.
      override fun decode(reader: ProtoReader): MissionSetParamResp {
        var timestamp_us: Long = 0L
        var status: Int = 0
        var param_version: Long = 0L
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            3 -> param_version = ProtoAdapter.UINT64.decode(reader)
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return MissionSetParamResp(
            timestamp_us = timestamp_us,
            status = status,
            param_version = param_version,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked redacted, so only the unknown-field bytes are dropped and all three
      // values stay.
      override fun redact(value: MissionSetParamResp): MissionSetParamResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
