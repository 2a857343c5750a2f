/*
 * Holds an immutable proto3 message made of one uint64, three strings and one boolean, with the
 * Wire hooks to copy, compare, print and serialize it. A value can come from the constructor, from
 * copy, or from the mutable Builder, whose build passes the gathered unknown fields to the
 * constructor. The companion ADAPTER is handed to the Message base class and does all the byte
 * work, leaving out any field that holds its default value. Tags the adapter does not recognize
 * are kept in unknownFields on decode and written back on encode, so a round trip keeps them.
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
 * Every field defaults to its proto3 identity (0, empty string, false), and OMIT_IDENTITY means a
 * field at that value is not encoded, so a decoded message cannot tell an unset field from one set
 * to its default. fc_current_us is a uint64 held in a signed Long, so wire values above
 * Long.MAX_VALUE read back as negative numbers.
 */
class WtClientConnectionResp(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "fcCurrentUs",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val fc_current_us: Long = 0L,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "deviceId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val device_id: String = "",
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "fcLogPath",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val fc_log_path: String = "",
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 4
  )
  @JvmField
  val refused: Boolean = false,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "rejectReason",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
    tag = 5
  )
  @JvmField
  val reject_reason: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WtClientConnectionResp,
    WtClientConnectionResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies each field and the unknown-field bytes into a fresh Builder, so edits to the builder
   * never change this instance.
   */
  override fun newBuilder(): WtClientConnectionResp.Builder {
    val builder = WtClientConnectionResp.Builder()
    builder.fc_current_us = this.fc_current_us
    builder.device_id = this.device_id
    builder.fc_log_path = this.fc_log_path
    builder.refused = this.refused
    builder.reject_reason = this.reject_reason
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality needs all five fields and the raw unknown-field bytes to match, so a message with an
   * extra unknown tag differs from one without it.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtClientConnectionResp) return false
    if (unknownFields != other.unknownFields) return false
    if (fc_current_us != other.fc_current_us) return false
    if (device_id != other.device_id) return false
    if (fc_log_path != other.fc_log_path) return false
    if (refused != other.refused) return false
    if (reject_reason != other.reject_reason) return false
    return true
  }

  /**
   * The result is cached in the base class's hashCode field, and each field is folded in with a
   * multiplier of 37 in declaration order. Zero marks the cache as empty, so a message whose hash
   * is truly 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fc_current_us.hashCode()
      result = result * 37 + device_id.hashCode()
      result = result * 37 + fc_log_path.hashCode()
      result = result * 37 + refused.hashCode()
      result = result * 37 + reject_reason.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Gives text such as WtClientConnectionResp{fc_current_us=5, refused=false, ...}, with string
   * fields passed through sanitize and unknown fields not printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "fc_current_us=$fc_current_us"
    result += """device_id=${sanitize(device_id)}"""
    result += """fc_log_path=${sanitize(fc_log_path)}"""
    result += "refused=$refused"
    result += """reject_reason=${sanitize(reject_reason)}"""
    return result.joinToString(prefix = "WtClientConnectionResp{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps its current value, so copy() with no arguments returns a message
   * equal to this one.
   */
  fun copy(
    fc_current_us: Long = this.fc_current_us,
    device_id: String = this.device_id,
    fc_log_path: String = this.fc_log_path,
    refused: Boolean = this.refused,
    reject_reason: String = this.reject_reason,
    unknownFields: ByteString = this.unknownFields
  ): WtClientConnectionResp = WtClientConnectionResp(fc_current_us, device_id, fc_log_path,
      refused, reject_reason, unknownFields)

  class Builder : Message.Builder<WtClientConnectionResp, Builder>() {
    @JvmField
    var fc_current_us: Long = 0L

    @JvmField
    var device_id: String = ""

    @JvmField
    var fc_log_path: String = ""

    @JvmField
    var refused: Boolean = false

    @JvmField
    var reject_reason: String = ""

    // buildUnknownFields returns the bytes added through addUnknownFields, such as those
    // newBuilder carries over.
    override fun build(): WtClientConnectionResp = WtClientConnectionResp(fc_current_us, device_id,
        fc_log_path, refused, reject_reason, buildUnknownFields())
  }

  companion object {
    /**
     * The single adapter for this type, declared length-delimited because an embedded message goes
     * on the wire as tag, length and bytes.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<WtClientConnectionResp> = object :
        ProtoAdapter<WtClientConnectionResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtClientConnectionResp::class,
      "type.googleapis.com/insta360.messages.WtClientConnectionResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Must match both encode methods byte for byte. Each present field adds its key byte plus
      // its payload: refused = true under tag 4 adds 2 bytes, and device_id = "abc" under tag 2
      // adds 5 (key byte, length byte, three characters).
      override fun encodedSize(value: WtClientConnectionResp): Int {
        var size = value.unknownFields.size
        if (value.fc_current_us != 0L) size +=
            ProtoAdapter.UINT64.encodedSizeWithTag(1, value.fc_current_us)
        if (value.device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.device_id)
        if (value.fc_log_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.fc_log_path)
        if (value.refused) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.refused)
        if (value.reject_reason != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.reject_reason)
        return size
      }

      // Writes the present fields in ascending tag order and then appends the unknown-field bytes
      // unchanged, so they come after the known fields.
      override fun encode(writer: ProtoWriter, value: WtClientConnectionResp) {
        if (value.fc_current_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.fc_current_us)
        if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_id)
        if (value.fc_log_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.fc_log_path)
        if (value.refused) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.refused)
        if (value.reject_reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.reject_reason)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first, then the fields from the highest tag down.
      override fun encode(writer: ReverseProtoWriter, value: WtClientConnectionResp) {
        writer.writeBytes(value.unknownFields)
        if (value.reject_reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.reject_reason)
        if (value.refused) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.refused)
        if (value.fc_log_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.fc_log_path)
        if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_id)
        if (value.fc_current_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.fc_current_us)
      }

      // Reads one tag at a time until nextTag returns -1 at the end of this message. If a tag
      // repeats, the later value replaces the earlier one, and fields that never appear keep their
      // defaults.
      override fun decode(reader: ProtoReader): WtClientConnectionResp {
        var fc_current_us: Long = 0L
        var device_id: String = ""
        var fc_log_path: String = ""
        var refused: Boolean = false
        var reject_reason: String = ""
        // The token must be passed to endMessageAndGetUnknownFields after the loop, which closes
        // this message and returns the bytes of every tag sent to readUnknownField.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            1 -> fc_current_us = ProtoAdapter.UINT64.decode(reader)
            2 -> device_id = ProtoAdapter.STRING.decode(reader)
            3 -> fc_log_path = ProtoAdapter.STRING.decode(reader)
            4 -> refused = ProtoAdapter.BOOL.decode(reader)
            5 -> reject_reason = ProtoAdapter.STRING.decode(reader)
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return WtClientConnectionResp(
          fc_current_us = fc_current_us,
          device_id = device_id,
          fc_log_path = fc_log_path,
          refused = refused,
          reject_reason = reject_reason,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked as redacted, so redaction only drops the unknown-field bytes and keeps
      // every declared value.
      override fun redact(value: WtClientConnectionResp): WtClientConnectionResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
