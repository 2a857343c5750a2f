/*
 * Defines a proto3 response message holding one 32-bit integer field plus any unknown field bytes,
 * serialised with Wire. It follows the same flow as its request counterpart: the companion ADAPTER
 * encodes, decodes, sizes and redacts, and it omits the field when it is zero. Changes go through
 * copy() or newBuilder() and build().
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
 * Because ret_code is OMIT_IDENTITY, a value of 0 is never written and decodes back as 0.
 */
class BeaconEnterUpgradeModeRsp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "retCode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val ret_code: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BeaconEnterUpgradeModeRsp, BeaconEnterUpgradeModeRsp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.ret_code = ret_code
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, alongside ret_code.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconEnterUpgradeModeRsp) return false
    if (unknownFields != other.unknownFields) return false
    if (ret_code != other.ret_code) return false
    return true
  }

  /**
   * Caches the hash in the inherited field, treating 0 as "not computed", so a true hash of 0 is
   * recomputed each call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ret_code.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """ret_code=$ret_code"""
    return result.joinToString(prefix = "BeaconEnterUpgradeModeRsp{", separator = ", ", postfix =
        "}")
  }

  /**
   * Returns a new instance. Unknown fields carry over unless they are passed explicitly.
   */
  public fun copy(retCode: Int = this.ret_code, unknownFields: ByteString = this.unknownFields):
      BeaconEnterUpgradeModeRsp = BeaconEnterUpgradeModeRsp(retCode, unknownFields)

  public class Builder : Message.Builder<BeaconEnterUpgradeModeRsp, Builder>() {
    @JvmField
    public var ret_code: Int = 0

    public override fun build(): BeaconEnterUpgradeModeRsp = BeaconEnterUpgradeModeRsp(
      ret_code = ret_code,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<BeaconEnterUpgradeModeRsp> =
        object : ProtoAdapter<BeaconEnterUpgradeModeRsp>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconEnterUpgradeModeRsp::class, 
      "type.googleapis.com/insta360.messages.fc.BeaconEnterUpgradeModeRsp", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // Example: ret_code = 1 costs 1 tag byte plus 1 varint byte, which is 2. A negative value
      // costs 10 varint bytes plus the tag, which is 11. This must stay in step with encode().
      public override fun encodedSize(`value`: BeaconEnterUpgradeModeRsp): Int {
        var size = value.unknownFields.size
        if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret_code)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: BeaconEnterUpgradeModeRsp) {
        if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes are written first because the reverse writer fills from the end, so they
      // land after field 1, as in the forward encode().
      public override fun encode(writer: ReverseProtoWriter, `value`: BeaconEnterUpgradeModeRsp) {
        writer.writeBytes(value.unknownFields)
        if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
      }

      // Reads until nextTag() returns -1. A repeated tag 1 keeps the last value, and any other tag
      // is preserved as unknown.
      public override fun decode(reader: ProtoReader): BeaconEnterUpgradeModeRsp {
        val token = reader.beginMessage()
        var retCode = 0
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> retCode = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconEnterUpgradeModeRsp(
          ret_code = retCode,
          unknownFields = unknownFields
        )
      }

      // Keeps ret_code and clears only the unknown bytes.
      public override fun redact(`value`: BeaconEnterUpgradeModeRsp): BeaconEnterUpgradeModeRsp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
