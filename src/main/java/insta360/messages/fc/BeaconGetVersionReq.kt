/*
 * Wraps a single string field, source, as a request message and moves it between objects and
 * protobuf bytes through the companion ADAPTER. Decoding keeps tag 1 and saves every other tag as
 * unknown bytes. Those bytes survive newBuilder, copy and encoding, and they count in equals and
 * hashCode. An empty source is the default and is left out on the wire, so a default message
 * encodes to just its unknown bytes.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class BeaconGetVersionReq(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val source: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BeaconGetVersionReq, BeaconGetVersionReq.Builder>(ADAPTER, unknownFields) {
  /**
   * Moves source and the unknown bytes into a new Builder so edits can be made without touching
   * this immutable instance.
   */
  override fun newBuilder(): Builder = Builder().apply {
    source = this@BeaconGetVersionReq.source
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconGetVersionReq) return false
    // Equality needs both matching unknown bytes and an equal source string.
    if (unknownFields != other.unknownFields) return false
    if (source != other.source) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The result is cached in hashCode only when non-zero, so a hash that happens to be 0 is
      // computed again on each call.
      result =	result * 37 + source.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // source is passed through sanitize before it is placed between the braces of the output.
    result += """source=${sanitize(source)}"""
    return result.joinToString(prefix = "BeaconGetVersionReq{", separator = ", ", postfix = "}")
  }

  fun copy(source: String = this.source, unknownFields: ByteString = this.unknownFields): BeaconGetVersionReq =
      BeaconGetVersionReq(source, unknownFields)

  class Builder : Message.Builder<BeaconGetVersionReq, Builder>() {
    @JvmField
    var source: String = ""

    override fun build(): BeaconGetVersionReq = BeaconGetVersionReq(
      source,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BeaconGetVersionReq> = object :
        ProtoAdapter<BeaconGetVersionReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconGetVersionReq::class,
      "type.googleapis.com/insta360.messages.fc.BeaconGetVersionReq",
      Syntax.PROTO_3,
      null,
      "ota.proto"
    ) {
      override fun encodedSize(value: BeaconGetVersionReq): Int {
        var size = value.unknownFields.size
        // An empty source is skipped. For "abc", the cost is a one-byte key, a one-byte length and
        // 3 UTF-8 bytes, 5 bytes in all.
        if (value.source != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.source)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BeaconGetVersionReq) {
        if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.source)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes go in first because the reverse writer builds output back to front, leaving
      // field 1 ahead of them in the final bytes.
      override fun encode(writer: ReverseProtoWriter, value: BeaconGetVersionReq) {
        writer.writeBytes(value.unknownFields)
        if (value.source != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.source)
      }

      override fun decode(reader: ProtoReader): BeaconGetVersionReq {
        var source: String = ""
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 marks the end of this message's bytes; with no input at all, source stays
          // "".
          if (tag == -1) break
          when (tag) {
            // A repeated tag 1 replaces the earlier string, so the last one read is kept.
            1 -> source = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Ends the read started by beginMessage and returns whatever was stored by
        // readUnknownField, or empty bytes if nothing was.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconGetVersionReq(
          source = source,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; source is kept as is.
      override fun redact(value: BeaconGetVersionReq): BeaconGetVersionReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
