/*
 * Holds a proto3 reply made of a timestamp_us value, a status code and a list of uom_basename
 * strings, and converts it to and from protobuf bytes through the companion ADAPTER. The adapter
 * does all the byte work: encodedSize sizes a message, the two encode methods write it, decode
 * reads it back and redact strips it. Instances are immutable. Edits go through copy, or through
 * newBuilder, changing the builder, then build. Unknown fields travel through every one of these
 * paths, so tags this code does not declare survive a decode and re-encode round trip.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

class GetUOMFileListResp(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val timestamp_us: Long = 0L,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val status: Int = 0,
  uom_basename: kotlin.collections.List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetUOMFileListResp, GetUOMFileListResp.Builder>(ADAPTER, unknownFields) {

  /**
   * Repeated field whose default is an empty list, which encodes to nothing; decode adds one entry
   * per tag-3 record, in the order the records arrive.
   */
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "uomBasename", label = WireField.Label.REPEATED, schemaIndex = 2, tag = 3)
  @JvmField
  val uom_basename: kotlin.collections.List<String> = immutableCopyOf("uom_basename", uom_basename)


  fun copy(
    timestamp_us: Long = this.timestamp_us,
    status: Int = this.status,
    uom_basename: kotlin.collections.List<String> = this.uom_basename,
    unknownFields: ByteString = this.unknownFields
  ): GetUOMFileListResp = GetUOMFileListResp(timestamp_us, status, uom_basename, unknownFields)


  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    // Preserved unknown bytes take part in equality, so two messages with identical declared
    // fields but different unknown fields are not equal.
    other is GetUOMFileListResp -> unknownFields == other.unknownFields &&
      timestamp_us == other.timestamp_us &&
      status == other.status &&
      uom_basename == other.uom_basename
    else -> false
  }


  /**
   * The hash is cached in the inherited hashCode slot, with 0 meaning not yet computed, so a
   * message whose hash really comes out as 0 is recomputed on every call. Fields fold in as result
   * * 37 + field hash, starting from unknownFields.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    when (result) {
      0 -> {
        result = unknownFields.hashCode()
        result = result * 37 + timestamp_us.hashCode()
        result = result * 37 + status.hashCode()
        result = result * 37 + uom_basename.hashCode()
        super.hashCode = result
      }
    }
    return result
  }


  /**
   * Copies the current values and unknown fields, so calling build() on an unedited builder yields
   * a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestampUs = timestamp_us
    builder.status = status
    builder.uomBasename = uom_basename
    builder.addUnknownFields(unknownFields)
    return builder
  }


  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp_us=$timestamp_us"
    result += "status=$status"
    // Timestamp and status always print, even at 0; the name list appears only when it is
    // non-empty.
    if (uom_basename.isNotEmpty()) result += "uom_basename=${sanitize(uom_basename)}"
    return result.joinToString(prefix = "GetUOMFileListResp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<GetUOMFileListResp, Builder>() {
    @JvmField var timestampUs: Long = 0L
    @JvmField var status: Int = 0
    @JvmField var uomBasename: kotlin.collections.List<String> = emptyList()


    override fun build(): GetUOMFileListResp = GetUOMFileListResp(timestampUs, status, uomBasename, buildUnknownFields())
  }

  companion object {
    @JvmField val ADAPTER: ProtoAdapter<GetUOMFileListResp> = object : ProtoAdapter<GetUOMFileListResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetUOMFileListResp::class,
      "type.googleapis.com/insta360.messages.fc.GetUOMFileListResp",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {

      // Must count exactly the bytes that encode writes. Zero scalars are skipped, as proto3 omits
      // them, and each list entry counts with its own tag. With all defaults and no unknown fields
      // the size is 0.
      override fun encodedSize(value: GetUOMFileListResp): Int {
        var size = value.unknownFields.size
        // timestamp_us holds an unsigned 64-bit value in a signed Long, so values above
        // Long.MAX_VALUE appear negative here but are still non-zero and are written.
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(3, value.uom_basename)
        return size
      }


      override fun encode(writer: ProtoWriter, value: GetUOMFileListResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.uom_basename)
        writer.writeBytes(value.unknownFields)
      }


      // The reverse writer takes unknown fields first, then fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: GetUOMFileListResp) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.uom_basename)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
      }


      // Starts from the proto3 defaults, so an absent field stays 0 or empty. A repeated tag 1 or
      // 2 overwrites the earlier value, while each tag 3 appends. Other tags are kept by
      // readUnknownField and returned by endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): GetUOMFileListResp {
        var timestampUs: Long = 0L
        var status: Int = 0
        val uomBasename = mutableListOf<String>()
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            3 -> uomBasename.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return GetUOMFileListResp(timestampUs, status, uomBasename, reader.endMessageAndGetUnknownFields(token))
      }


      // Clears only the unknown fields; timestamp, status and the name list pass through
      // unchanged.
      override fun redact(value: GetUOMFileListResp): GetUOMFileListResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
