/*
 * Defines an immutable proto3 message that reports the outcome of a live-stream switch as a result
 * code plus an error text, using Wire's Message and ProtoAdapter base types. Changes are made
 * through newBuilder and build, or through copy. The companion ADAPTER does all serialization.
 * Fields equal to their defaults (OK and the empty string) are left off the wire, and decoding
 * restores those defaults when the tags are absent. Bytes for unrecognized tags or unrecognized
 * enum numbers are kept in unknownFields, so re-encoding a decoded message carries them through
 * unchanged.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

class SwitchLiveStreamResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SwitchLiveStreamResp${'$'}SwitchResCode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "resCode",
    schemaIndex = 0
  )
  @JvmField
  val res_code: SwitchResCode = SwitchResCode.OK,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errMsg",
    schemaIndex = 1
  )
  @JvmField
  val err_msg: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchLiveStreamResp, SwitchLiveStreamResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the unknown bytes, so building the result without edits gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.res_code = res_code
    builder.err_msg = err_msg
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SwitchLiveStreamResp) return false
    if (unknownFields != other.unknownFields) return false
    if (res_code != other.res_code) return false
    if (err_msg != other.err_msg) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, and 0 means not yet computed, so a hash that really
    // works out to 0 is recomputed on each call but always gives the same value.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + res_code.hashCode()
      result = result * 37 + err_msg.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "res_code=$res_code"
    // The error text goes through Wire's sanitize before it is joined into the output.
    result += "err_msg=${sanitize(err_msg)}"
    return result.joinToString(prefix = "SwitchLiveStreamResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    res_code: SwitchResCode = this.res_code,
    err_msg: String = this.err_msg,
    unknownFields: ByteString = this.unknownFields
  ): SwitchLiveStreamResp = SwitchLiveStreamResp(res_code, err_msg, unknownFields)

  class Builder : Message.Builder<SwitchLiveStreamResp, Builder>() {
    @JvmField
    var res_code: SwitchResCode = SwitchResCode.OK

    @JvmField
    var err_msg: String = ""

    fun res_code(res_code: SwitchResCode): Builder {
      this.res_code = res_code
      return this
    }

    fun err_msg(err_msg: String): Builder {
      this.err_msg = err_msg
      return this
    }

    override fun build(): SwitchLiveStreamResp = SwitchLiveStreamResp(
      res_code = res_code,
      err_msg = err_msg,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Only 0, 1 and 2 are known numbers; OK is the proto3 default and is never written as field 1.
   */
  enum class SwitchResCode(
    override val `value`: Int
  ) : WireEnum {
    OK(0),
    ALREADY(1),
    FAILED(2);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<SwitchResCode> = object : EnumAdapter<SwitchResCode>(
        SwitchResCode::class,
        Syntax.PROTO_3,
        OK
      ) {
        override fun fromValue(`value`: Int): SwitchResCode? = SwitchResCode.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): SwitchResCode? = when (value) {
        0 -> OK
        1 -> ALREADY
        2 -> FAILED
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchLiveStreamResp> = object :
        ProtoAdapter<SwitchLiveStreamResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SwitchLiveStreamResp::class, 
      "type.googleapis.com/insta360.messages.SwitchLiveStreamResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/switch_live_stream.proto"
    ) {
      override fun encodedSize(`value`: SwitchLiveStreamResp): Int {
        var size = value.unknownFields.size
        // This must count exactly what encode writes, including skipping defaults; for example,
        // FAILED with an empty err_msg adds 2 bytes: key byte 8 (field 1, varint) plus value byte
        // 2.
        if (value.res_code != SwitchResCode.OK) size += SwitchResCode.ADAPTER.encodedSizeWithTag(1,
            value.res_code)
        if (value.err_msg != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.err_msg)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SwitchLiveStreamResp) {
        if (value.res_code != SwitchResCode.OK) SwitchResCode.ADAPTER.encodeWithTag(writer, 1,
            value.res_code)
        if (value.err_msg != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.err_msg)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SwitchLiveStreamResp) {
        // The reverse writer builds output from the end backward, so the steps run in the opposite
        // order to the forward encode to produce the same byte sequence.
        writer.writeBytes(value.unknownFields)
        if (value.err_msg != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.err_msg)
        if (value.res_code != SwitchResCode.OK) SwitchResCode.ADAPTER.encodeWithTag(writer, 1,
            value.res_code)
      }

      override fun decode(reader: ProtoReader): SwitchLiveStreamResp {
        var res_code: SwitchResCode = SwitchResCode.OK
        var err_msg: String = ""
        // Every tag is visited in order, so if a tag repeats, the last value read wins; the return
        // value holds the bytes collected for unknown tags.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              res_code = SwitchResCode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // For an unknown enum number such as 7, res_code keeps its earlier value (OK if none
              // was read) and the raw number is kept as a varint unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> err_msg = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchLiveStreamResp(
          res_code = res_code,
          err_msg = err_msg,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; res_code and err_msg are returned unchanged.
      override fun redact(`value`: SwitchLiveStreamResp): SwitchLiveStreamResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the block against a new Builder and then builds it, for example build { res_code =
     * SwitchResCode.FAILED }.
     */
    inline fun build(body: Builder.() -> Unit): SwitchLiveStreamResp = Builder().apply(body).build()
  }
}
