/*
 * Holds a reply that carries one optional TimelapseOptions value, and converts it between a Kotlin
 * object and protobuf bytes using the Wire runtime. The companion ADAPTER computes the encoded
 * size and also handles encoding, decoding and redaction. Builder and copy are two ways to make
 * changed instances, and newBuilder seeds a Builder from an existing reply. Bytes read under any
 * tag other than 1 are kept in unknownFields and written back out, so a decode-then-encode round
 * trip keeps fields this type does not declare.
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

class GetTimelapseOptionsResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.TimelapseOptions#ADAPTER",
    jsonName = "timelapseOptions",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var timelapse_options: TimelapseOptions? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetTimelapseOptionsResp, GetTimelapseOptionsResp.Builder>(ADAPTER, unknownFields) {

  /**
   * Copies both the field and the preserved unknown bytes, so calling build() on the builder
   * without changes gives a reply equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timelapseOptions = timelapse_options
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so two replies with the same options but different
   * unrecognised bytes compare unequal.
   */
  override fun equals(other: Any?) = when {
    other === this -> true
    other !is GetTimelapseOptionsResp -> false
    unknownFields != other.unknownFields -> false
    timelapse_options != other.timelapse_options -> false
    else -> true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each part is folded in with a multiplier of 37; a null options value contributes 0, which
      // leaves the result as the unknown-field hash times 37.
      result = result * 37 + (timelapse_options?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * A null field is skipped, so a reply without options prints as GetTimelapseOptionsResp{}.
   */
  override fun toString(): String = mutableListOf<String>().apply {
    if (timelapse_options != null) add("timelapse_options=$timelapse_options")
  }
      .joinToString(prefix = "GetTimelapseOptionsResp{", separator = ", ", postfix = "}")

  fun copy(timelapse_options: TimelapseOptions? = this.timelapse_options, unknownFields: ByteString =
      this.unknownFields): GetTimelapseOptionsResp = GetTimelapseOptionsResp(timelapse_options,
      unknownFields)

  class Builder : Message.Builder<GetTimelapseOptionsResp, Builder>() {
    @JvmField
    var timelapseOptions: TimelapseOptions? = null

    override fun build(): GetTimelapseOptionsResp = GetTimelapseOptionsResp(timelapseOptions,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<GetTimelapseOptionsResp> = object : ProtoAdapter<GetTimelapseOptionsResp>(
        FieldEncoding.LENGTH_DELIMITED,
        GetTimelapseOptionsResp::class,
        "type.googleapis.com/insta360.messages.GetTimelapseOptionsResp",
        Syntax.PROTO_3,
        null,
        "commands/get_timelapse_options.proto"
    ) {
      // This size must match exactly what encode writes, because callers use it as the length
      // prefix ahead of the body; the options field adds its key, length prefix and body only when
      // it is non-null.
      override fun encodedSize(value: GetTimelapseOptionsResp): Int {
        var size = value.unknownFields.size
        if (value.timelapse_options != null) size +=
            TimelapseOptions.ADAPTER.encodedSizeWithTag(1, value.timelapse_options)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetTimelapseOptionsResp) {
        if (value.timelapse_options != null) TimelapseOptions.ADAPTER.encodeWithTag(writer, 1,
            value.timelapse_options)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetTimelapseOptionsResp) {
        // The reverse writer takes the unknown fields first and the fields back to front.
        writer.writeBytes(value.unknownFields)
        if (value.timelapse_options != null) TimelapseOptions.ADAPTER.encodeWithTag(writer, 1,
            value.timelapse_options)
      }

      // Reads tags until the message ends, and forEachTag returns the bytes of every tag passed to
      // readUnknownField. If tag 1 appears twice, the second decode replaces the first rather than
      // merging with it.
      override fun decode(reader: ProtoReader): GetTimelapseOptionsResp {
        var timelapse_options: TimelapseOptions? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timelapse_options = TimelapseOptions.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetTimelapseOptionsResp(
            timelapse_options = timelapse_options,
            unknownFields = unknownFields
        )
      }

      // Drops all unknown bytes and redacts the nested options through its own adapter; a null
      // options value stays null.
      override fun redact(value: GetTimelapseOptionsResp): GetTimelapseOptionsResp = value.copy(
          timelapse_options = value.timelapse_options?.let(TimelapseOptions.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
