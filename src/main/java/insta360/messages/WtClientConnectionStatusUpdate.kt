/*
 * Holds an immutable proto3 message made of one boolean and two strings, with the Wire hooks to
 * copy, compare, print and serialize it. The companion ADAPTER is passed to the Message base class
 * and handles all the byte work. On write it leaves out any field still at its default, and on
 * read it keeps unrecognized tags as unknownFields so that re-encoding writes them again. The
 * Builder is a mutable route to the same value through build.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Defaults are false and empty strings, and such values are never written, so a decoded message
 * with server_connected false cannot show whether the sender set that field.
 */
class WtClientConnectionStatusUpdate(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "serverConnected",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val server_connected: Boolean = false,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "fcUuid",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val fc_uuid: String = "",
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "fcLogPath",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val fc_log_path: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WtClientConnectionStatusUpdate,
    WtClientConnectionStatusUpdate.Builder>(ADAPTER, unknownFields) {
  /**
   * Seeds a new Builder with all three fields and the stored unknown-field bytes, so later edits
   * leave this message untouched.
   */
  override fun newBuilder(): WtClientConnectionStatusUpdate.Builder {
    val builder = WtClientConnectionStatusUpdate.Builder()
    builder.server_connected = this.server_connected
    builder.fc_uuid = this.fc_uuid
    builder.fc_log_path = this.fc_log_path
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality requires the unknown-field bytes to match as well as the three declared fields.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtClientConnectionStatusUpdate) return false
    if (unknownFields != other.unknownFields) return false
    if (server_connected != other.server_connected) return false
    if (fc_uuid != other.fc_uuid) return false
    if (fc_log_path != other.fc_log_path) return false
    return true
  }

  /**
   * Works out the hash on first use and stores it, starting from unknownFields and then
   * multiplying by 37 and adding each field in order. A computed hash of 0 cannot be told apart
   * from the empty cache, so it is computed again on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + server_connected.hashCode()
      result = result * 37 + fc_uuid.hashCode()
      result = result * 37 + fc_log_path.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * String fields pass through sanitize before the parts are joined, and unknown fields are left
   * out of the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "server_connected=$server_connected"
    result += """fc_uuid=${sanitize(fc_uuid)}"""
    result += """fc_log_path=${sanitize(fc_log_path)}"""
    return result.joinToString(prefix = "WtClientConnectionStatusUpdate{", separator = ", ",
        postfix = "}")
  }

  /**
   * Each parameter defaults to the current value, so copy(fc_uuid = x) changes only fc_uuid and
   * keeps the other fields and the unknown-field bytes.
   */
  fun copy(
    server_connected: Boolean = this.server_connected,
    fc_uuid: String = this.fc_uuid,
    fc_log_path: String = this.fc_log_path,
    unknownFields: ByteString = this.unknownFields
  ): WtClientConnectionStatusUpdate = WtClientConnectionStatusUpdate(server_connected, fc_uuid,
      fc_log_path, unknownFields)

  class Builder : Message.Builder<WtClientConnectionStatusUpdate,
      Builder>() {
    @JvmField
    var server_connected: Boolean = false

    @JvmField
    var fc_uuid: String = ""

    @JvmField
    var fc_log_path: String = ""

    // Combines the builder's three fields with any unknown fields that were added to it.
    override fun build(): WtClientConnectionStatusUpdate = WtClientConnectionStatusUpdate(
        server_connected, fc_uuid, fc_log_path, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<WtClientConnectionStatusUpdate> = object :
        ProtoAdapter<WtClientConnectionStatusUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtClientConnectionStatusUpdate::class,
      "type.googleapis.com/insta360.messages.WtClientConnectionStatusUpdate", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Starts from the size of the unknown fields and adds only fields not at their defaults.
      // With server_connected true and fc_uuid "ab", the size is the unknown bytes + 2 + 4, and it
      // must match what encode writes.
      override fun encodedSize(value: WtClientConnectionStatusUpdate): Int {
        var size = value.unknownFields.size
        if (value.server_connected) size +=
            ProtoAdapter.BOOL.encodedSizeWithTag(1, value.server_connected)
        if (value.fc_uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.fc_uuid)
        if (value.fc_log_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.fc_log_path)
        return size
      }

      // Known fields go out in tag order 1 to 3, followed by the kept unknown bytes.
      override fun encode(writer: ProtoWriter, value: WtClientConnectionStatusUpdate) {
        if (value.server_connected) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.server_connected)
        if (value.fc_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.fc_uuid)
        if (value.fc_log_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.fc_log_path)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first, then the fields from the highest tag down.
      override fun encode(writer: ReverseProtoWriter, value: WtClientConnectionStatusUpdate) {
        writer.writeBytes(value.unknownFields)
        if (value.fc_log_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.fc_log_path)
        if (value.fc_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.fc_uuid)
        if (value.server_connected) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.server_connected)
      }

      // Loops until nextTag signals the end with -1. An unexpected tag goes to readUnknownField
      // instead of failing, and a repeated tag keeps its last value.
      override fun decode(reader: ProtoReader): WtClientConnectionStatusUpdate {
        var server_connected: Boolean = false
        var fc_uuid: String = ""
        var fc_log_path: String = ""
        // Pairs with endMessageAndGetUnknownFields below, which needs this token to finish the
        // nested message and return the bytes of the skipped tags.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            1 -> server_connected = ProtoAdapter.BOOL.decode(reader)
            2 -> fc_uuid = ProtoAdapter.STRING.decode(reader)
            3 -> fc_log_path = ProtoAdapter.STRING.decode(reader)
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return WtClientConnectionStatusUpdate(
          server_connected = server_connected,
          fc_uuid = fc_uuid,
          fc_log_path = fc_log_path,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the unknown-field bytes are cleared, and the three declared fields pass through
      // unchanged because none is marked for redaction.
      override fun redact(value: WtClientConnectionStatusUpdate): WtClientConnectionStatusUpdate =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
