/*
 * Carries a reply made of a vid string under tag 1 and an AudioStatusCode under tag 2, converted
 * to and from protobuf bytes through the Wire library. Each field is written only when it differs
 * from its default, which is an empty vid or AUDIO_STATUS_START_OK. A status equal to that
 * constant therefore sends no bytes and decodes back to the same value. Decoding tolerates status
 * numbers missing from the enum by keeping them as raw unknown data, and encoding writes unknown
 * bytes after the known fields.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

class StartAudioRecResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val vid: String = "",
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.AudioStatusCode#ADAPTER",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartAudioRecResp, StartAudioRecResp.StartAudioRecRespBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): StartAudioRecRespBuilder {
    val builder = StartAudioRecRespBuilder()
    builder.vid = vid
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartAudioRecResp) return false
    if (unknownFields != other.unknownFields) return false
    if (vid != other.vid) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + vid.hashCode()
      // Each field shifts the running value by 37 before it is added, so the cached result depends
      // on field order. It is stored in the inherited hashCode field.
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """vid=${sanitize(vid)}"""
    // status is printed even when it holds its default value, and unlike vid it is not sanitized.
    result += """status=$status"""
    return result.joinToString(prefix = "StartAudioRecResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    vid: String = this.vid,
    status: AudioStatusCode = this.status,
    unknownFields: ByteString = this.unknownFields
  ): StartAudioRecResp = StartAudioRecResp(vid, status, unknownFields)

  class StartAudioRecRespBuilder : Message.Builder<StartAudioRecResp, StartAudioRecRespBuilder>() {
    @JvmField
    var vid: String = ""

    // This default matches the one the adapter skips, so a builder left untouched builds a reply
    // whose status is absent on the wire.
    @JvmField
    var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK

    override fun build(): StartAudioRecResp {
      return StartAudioRecResp(
        vid = vid,
        status = status,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartAudioRecResp> = object : ProtoAdapter<StartAudioRecResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartAudioRecResp::class, 
      "type.googleapis.com/insta360.messages.StartAudioRecResp", 
      Syntax.PROTO_3, 
      null, 
      "audio_record.proto"
    ) {
      override fun encodedSize(value: StartAudioRecResp): Int {
        var size = value.unknownFields.size
        if (value.vid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.vid)
        // An enum is sent as a varint. A number below 128 costs 1 key byte plus 1 value byte, so
        // it adds 2. The default constant adds nothing, which matches encode.
        if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) size += AudioStatusCode.ADAPTER.encodedSizeWithTag(2, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StartAudioRecResp) {
        if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
        if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 2, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first, then the fields from the last tag down.
      override fun encode(writer: ReverseProtoWriter, value: StartAudioRecResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != AudioStatusCode.AUDIO_STATUS_START_OK) AudioStatusCode.ADAPTER.encodeWithTag(writer, 2, value.status)
        if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
      }

      override fun decode(reader: ProtoReader): StartAudioRecResp {
        var vid: String = ""
        // Starting from the default means a reply without tag 2, or with an unrecognised number,
        // reports AUDIO_STATUS_START_OK.
        var status: AudioStatusCode = AudioStatusCode.AUDIO_STATUS_START_OK
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> vid = ProtoAdapter.STRING.decode(reader)
            // Example: an unrecognised status number leaves status at its default and stores the
            // number under tag 2 inside unknownFields. Re-encoding then omits status and writes
            // that raw tag 2 from the unknown bytes. The number is not lost, though it now follows
            // the vid field.
            2 -> try {
              status = AudioStatusCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unknown status value is kept as an unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StartAudioRecResp(
          vid = vid,
          status = status,
          unknownFields = unknownFields
        )
      }

      // vid and status are kept. Only the unknown fields are removed, including any unrecognised
      // status number saved during decode.
      override fun redact(value: StartAudioRecResp): StartAudioRecResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixing this at 0 keeps the Java serialization version from being derived from the class's
     * shape.
     */
    private const val serialVersionUID: Long = 0L
  }
}
