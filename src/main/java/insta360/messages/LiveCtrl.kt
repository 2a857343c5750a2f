/*
 * Holds a proto3 message with an OnOffTypeSecure switch under tag 1 and a string under tag 2, and
 * turns it into protobuf bytes and back through the Wire ProtoAdapter in the companion. A field
 * left at its default (CTRL_UNKNOWN or an empty string) is skipped on encode, so decoding a
 * missing field gives that same default. Tags the decoder does not know are kept as unknownFields
 * and written back after the known fields. Builder is the mutable way to make a changed instance
 * and copy the immutable one, and equals, hashCode and toString all take in both fields and
 * unknownFields.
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

class LiveCtrl(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.OnOffTypeSecure#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val livebutton: OnOffTypeSecure = OnOffTypeSecure.CTRL_UNKNOWN,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveRtmpAddress"
  )
  @JvmField
  val live_rtmp_address: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LiveCtrl, LiveCtrl.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.livebutton = livebutton
    builder.live_rtmp_address = live_rtmp_address
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LiveCtrl) return false
    if (unknownFields != other.unknownFields) return false
    if (livebutton != other.livebutton) return false
    if (live_rtmp_address != other.live_rtmp_address) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
    // message whose real hash is 0 recomputes on every call; this costs time but never gives a
    // wrong answer.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + livebutton.hashCode()
      result = result * 37 + live_rtmp_address.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """livebutton=$livebutton"""
    // The address goes through sanitize before it is shown, while the enum prints through its own
    // toString.
    result += """live_rtmp_address=${sanitize(live_rtmp_address)}"""
    return result.joinToString(prefix = "LiveCtrl{", separator = ", ", postfix = "}")
  }

  fun copy(
    livebutton: OnOffTypeSecure = this.livebutton,
    live_rtmp_address: String = this.live_rtmp_address,
    unknownFields: ByteString = this.unknownFields
  ): LiveCtrl = LiveCtrl(livebutton, live_rtmp_address, unknownFields)

  /**
   * Starts from the same defaults as the constructor, and build() attaches whatever unknown fields
   * were added through addUnknownFields.
   */
  class Builder : Message.Builder<LiveCtrl, Builder>() {
    @JvmField
    var livebutton: OnOffTypeSecure = OnOffTypeSecure.CTRL_UNKNOWN

    @JvmField
    var live_rtmp_address: String = ""

    override fun build(): LiveCtrl = LiveCtrl(livebutton, live_rtmp_address, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveCtrl> = object : ProtoAdapter<LiveCtrl>(
      FieldEncoding.LENGTH_DELIMITED, 
      LiveCtrl::class, 
      "type.googleapis.com/insta360.messages.LiveCtrl", 
      Syntax.PROTO_3, 
      null, 
      "commands/live_ctrl.proto"
    ) {
      override fun encodedSize(value: LiveCtrl): Int {
        // The size starts from the raw length of unknownFields because both encode overloads copy
        // those bytes out unchanged.
        var size = value.unknownFields.size
        // Defaults add no bytes, which matches encode skipping them; a message with CTRL_UNKNOWN,
        // an empty address and no unknown fields has size 0.
        if (value.livebutton != OnOffTypeSecure.CTRL_UNKNOWN) size +=
            OnOffTypeSecure.ADAPTER.encodedSizeWithTag(1, value.livebutton)
        if (value.live_rtmp_address != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(2, value.live_rtmp_address)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LiveCtrl) {
        if (value.livebutton != OnOffTypeSecure.CTRL_UNKNOWN)
            OnOffTypeSecure.ADAPTER.encodeWithTag(writer, 1, value.livebutton)
        if (value.live_rtmp_address != "")
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.live_rtmp_address)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: LiveCtrl) {
        // Unknown fields go in first here so that they come out last, giving the same byte order
        // as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.live_rtmp_address != "")
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.live_rtmp_address)
        if (value.livebutton != OnOffTypeSecure.CTRL_UNKNOWN)
            OnOffTypeSecure.ADAPTER.encodeWithTag(writer, 1, value.livebutton)
      }

      override fun decode(reader: ProtoReader): LiveCtrl {
        var livebutton: OnOffTypeSecure = OnOffTypeSecure.CTRL_UNKNOWN
        var live_rtmp_address: String = ""
        // The token from beginMessage has to be passed to endMessageAndGetUnknownFields, which
        // returns the unknown fields gathered during the loop.
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 means the message has no more fields.
          if (tag == -1) break
          when (tag) {
            // An enum number that OnOffTypeSecure lacks throws, and its raw value is then kept as
            // a VARINT unknown field so that a re-encode still carries it; livebutton keeps its
            // previous value, which is CTRL_UNKNOWN if no earlier tag 1 was read.
            1 -> try {
              livebutton = OnOffTypeSecure.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If tag 2 appears more than once, each read overwrites the one before it, so the last
            // value wins.
            2 -> live_rtmp_address = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LiveCtrl(
          livebutton = livebutton,
          live_rtmp_address = live_rtmp_address,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only unknownFields is dropped, and both declared fields pass through unchanged.
      override fun redact(value: LiveCtrl): LiveCtrl = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
