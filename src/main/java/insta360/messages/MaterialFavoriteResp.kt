/*
 * Holds a proto3 reply made of a uint32 cmd_type, a bool is_end_flag and a uint32 material_num,
 * and converts it to and from protobuf bytes through the ADAPTER in the companion. Instances are
 * immutable, so changes go through copy, or through newBuilder followed by build. newBuilder loads
 * a Builder with the current values and unknown bytes, and build turns them back into a message.
 * Decoding keeps tags it does not know as unknownFields and encoding writes them back, so extra
 * fields survive a round trip. Fields at their defaults (0 or false) are left off the wire and
 * come back as defaults when absent.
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

public class MaterialFavoriteResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cmdType",
    schemaIndex = 0,
  )
  public val cmd_type: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isEndFlag",
    schemaIndex = 1,
  )
  public val is_end_flag: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "materialNum",
    schemaIndex = 2,
  )
  public val material_num: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MaterialFavoriteResp, MaterialFavoriteResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries unknownFields over too, so a message rebuilt from this builder re-encodes the same
   * extra bytes.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmdType = cmd_type
    builder.isEndFlag = is_end_flag
    builder.materialNum = material_num
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count for equality, so two replies with equal fields but different unrecognised
   * tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MaterialFavoriteResp) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd_type != other.cmd_type) return false
    if (is_end_flag != other.is_end_flag) return false
    if (material_num != other.material_num) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field and treats 0 as not yet computed. A value
   * whose hash really is 0 is therefore recomputed on each call, and the fields never change, so
   * the cached value stays valid.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd_type.hashCode()
      result = result * 37 + is_end_flag.hashCode()
      result = result * 37 + material_num.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are not printed, so two unequal messages can produce the same text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cmd_type=$cmd_type"""
    result += """is_end_flag=$is_end_flag"""
    result += """material_num=$material_num"""
    return result.joinToString(prefix = "MaterialFavoriteResp{", separator = ", ", postfix = "}")
  }

  public fun copy(
    cmd_type: Int = this.cmd_type,
    is_end_flag: Boolean = this.is_end_flag,
    material_num: Int = this.material_num,
    unknownFields: ByteString = this.unknownFields,
  ): MaterialFavoriteResp = MaterialFavoriteResp(cmd_type, is_end_flag, material_num, unknownFields)

  public class Builder : Message.Builder<MaterialFavoriteResp, Builder>() {
    @JvmField
    public var cmdType: Int = 0

    @JvmField
    public var isEndFlag: Boolean = false

    @JvmField
    public var materialNum: Int = 0

    // buildUnknownFields gathers the bytes added through addUnknownFields, such as those copied in
    // by newBuilder.
    public override fun build(): MaterialFavoriteResp = MaterialFavoriteResp(
      cmd_type = cmdType,
      is_end_flag = isEndFlag,
      material_num = materialNum,
      unknownFields = buildUnknownFields(),
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<MaterialFavoriteResp> = object : ProtoAdapter<MaterialFavoriteResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      MaterialFavoriteResp::class, 
      "type.googleapis.com/insta360.messages.MaterialFavoriteResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_favorite.proto"
    ) {
      // Must agree with what encode writes. Example: cmd_type 5, is_end_flag true and material_num
      // 0 give 2 bytes for tag 1 (key plus a one-byte varint), 2 bytes for tag 2 and nothing for
      // tag 3, so 4 bytes plus the unknown bytes.
      public override fun encodedSize(value: MaterialFavoriteResp): Int {
        var size = value.unknownFields.size
        if (value.cmd_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.cmd_type)
        if (value.is_end_flag != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.is_end_flag)
        if (value.material_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.material_num)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: MaterialFavoriteResp) {
        if (value.cmd_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.cmd_type)
        if (value.is_end_flag != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.is_end_flag)
        if (value.material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.material_num)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the unknown bytes go first and the
      // fields follow from last to first. The finished output then reads tag 1, 2, 3, then the
      // unknown bytes, the same layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: MaterialFavoriteResp) {
        writer.writeBytes(value.unknownFields)
        if (value.material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.material_num)
        if (value.is_end_flag != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.is_end_flag)
        if (value.cmd_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.cmd_type)
      }

      // Missing tags leave the defaults below in place. A tag that appears twice keeps its last
      // value, because each case simply overwrites the local.
      public override fun decode(reader: ProtoReader): MaterialFavoriteResp {
        var cmd_type: Int = 0
        var is_end_flag: Boolean = false
        var material_num: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A uint32 above Int.MAX_VALUE arrives as a negative Int, which encode treats as
            // nonzero and writes back.
            1 -> cmd_type = ProtoAdapter.UINT32.decode(reader)
            2 -> is_end_flag = ProtoAdapter.BOOL.decode(reader)
            3 -> material_num = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MaterialFavoriteResp(
          cmd_type = cmd_type,
          is_end_flag = is_end_flag,
          material_num = material_num,
          unknownFields = unknownFields
        )
      }

      // No field here is marked for redaction, so redacting only drops the unknown bytes and keeps
      // all three values.
      public override fun redact(value: MaterialFavoriteResp): MaterialFavoriteResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
