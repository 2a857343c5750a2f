/*
 * Holds one string, appid, as a proto3 message and converts it to and from protobuf bytes through
 * ADAPTER, with Builder and copy giving modified instances. An empty appid is the default and is
 * left off the wire, so it decodes back as empty. Tags other than 1 are kept in unknownFields and
 * written back on encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetAppid (
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val appid: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAppid, SetAppid.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also {
    it.appid = appid
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAppid) return false
    if (unknownFields != other.unknownFields) return false
    if (appid != other.appid) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode field with 0 meaning not yet computed; the result is the
    // hash of unknownFields times 37 plus the hash of appid.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + appid.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // appid goes through Wire's sanitize before it is embedded in the text, rather than being
    // printed raw.
    result += """appid=${sanitize(appid)}"""
    return result.joinToString(prefix = "SetAppid{", separator = ", ", postfix = "}")
  }

  fun copy(
    appid: String = this.appid,
    unknownFields: ByteString = this.unknownFields
  ): SetAppid = SetAppid(appid, unknownFields)

  class Builder : Message.Builder<SetAppid, Builder>() {
    @JvmField
    var appid: String = ""

    override fun build(): SetAppid = SetAppid(
      appid = appid,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetAppid> = object : ProtoAdapter<SetAppid>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAppid::class, 
      "type.googleapis.com/insta360.messages.SetAppid", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_appid.proto"
    ) {
      override fun encodedSize(value: SetAppid): Int {
        var size = value.unknownFields.size
        // Counts tag 1, the length prefix and the UTF-8 bytes of appid only when it is non-empty,
        // so the size matches what both encode methods write.
        if (value.appid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.appid)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAppid) {
        if (value.appid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.appid)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output from the end, so writing unknown bytes first puts
      // them after field 1, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SetAppid) {
        writer.writeBytes(value.unknownFields)
        if (value.appid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.appid)
      }

      override fun decode(reader: ProtoReader): SetAppid {
        var appid: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites the earlier value, so the last one read wins.
            1 -> appid = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetAppid(
          appid = appid,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared; appid itself is kept.
      override fun redact(value: SetAppid): SetAppid = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
