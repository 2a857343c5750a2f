/*
 * Carries a proto3 message made of one bool, cpy_default, and two FunctionMode enums, dst_mode and
 * src_mode, and serialises it through the companion ADAPTER. Values equal to their defaults (false
 * and FUNCTION_MODE_NORMAL) are skipped on write and restored on read when a tag is absent.
 * Changes go through copy, or through newBuilder, which fills a Builder with the current fields
 * and unknown bytes, followed by build. When FunctionMode does not define a number, decode keeps
 * it as an unknown varint field under its own tag instead of failing.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Mode config information
 */
public class ModeCfgCpyInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cpyDefault",
    schemaIndex = 0,
  )
  public val cpy_default: Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "dstMode",
    schemaIndex = 1,
  )
  public val dst_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "srcMode",
    schemaIndex = 2,
  )
  public val src_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ModeCfgCpyInfo, ModeCfgCpyInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Adds the unknown bytes too, so enum numbers preserved during decoding reach the rebuilt
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cpyDefault = cpy_default
    builder.dstMode = dst_mode
    builder.srcMode = src_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares dst_mode and src_mode separately, so swapping them gives an unequal message; the
   * unknown bytes also count.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ModeCfgCpyInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (cpy_default != other.cpy_default) return false
    if (dst_mode != other.dst_mode) return false
    if (src_mode != other.src_mode) return false
    return true
  }

  /**
   * A value of 0 in the inherited hashCode field marks the cache as empty. The fields are
   * immutable, so once the hash is set the cached value stays valid.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cpy_default.hashCode()
      result = result * 37 + dst_mode.hashCode()
      result = result * 37 + src_mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cpy_default=$cpy_default"""
    result += """dst_mode=$dst_mode"""
    result += """src_mode=$src_mode"""
    return result.joinToString(prefix = "ModeCfgCpyInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    cpy_default: Boolean = this.cpy_default,
    dst_mode: FunctionMode = this.dst_mode,
    src_mode: FunctionMode = this.src_mode,
    unknownFields: ByteString = this.unknownFields,
  ): ModeCfgCpyInfo = ModeCfgCpyInfo(cpy_default, dst_mode, src_mode, unknownFields)

  /**
   * The Builder defaults match the constructor defaults, so fields left untouched build to the
   * same values as an omitted constructor argument.
   */
  public class Builder : Message.Builder<ModeCfgCpyInfo, Builder>() {
    @JvmField
    public var cpyDefault: Boolean = false

    @JvmField
    public var dstMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    @JvmField
    public var srcMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    public override fun build(): ModeCfgCpyInfo = ModeCfgCpyInfo(
      cpy_default = cpyDefault,
      dst_mode = dstMode,
      src_mode = srcMode,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<ModeCfgCpyInfo> = object : ProtoAdapter<ModeCfgCpyInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      ModeCfgCpyInfo::class, 
      "type.googleapis.com/insta360.messages.ModeCfgCpyInfo", 
      Syntax.PROTO_3, 
      null, 
      "options.proto"
    ) {
      // Has to agree with encode field by field. Example: cpy_default true, dst_mode
      // FUNCTION_MODE_NORMAL and any other src_mode give 2 bytes for tag 1, nothing for tag 2, and
      // a key plus the enum varint for tag 3, plus the unknown bytes.
      public override fun encodedSize(value: ModeCfgCpyInfo): Int {
        var size = value.unknownFields.size
        if (value.cpy_default != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.cpy_default)
        if (value.dst_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(2, value.dst_mode)
        if (value.src_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(3, value.src_mode)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: ModeCfgCpyInfo) {
        if (value.cpy_default != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cpy_default)
        if (value.dst_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.dst_mode)
        if (value.src_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.src_mode)
        writer.writeBytes(value.unknownFields)
      }

      // Writes the unknown bytes first and then the fields in reverse tag order, because this
      // writer prepends. The result has the same layout as the forward encode: tags 1, 2, 3, then
      // the unknown bytes.
      public override fun encode(writer: ReverseProtoWriter, value: ModeCfgCpyInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.src_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.src_mode)
        if (value.dst_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.dst_mode)
        if (value.cpy_default != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cpy_default)
      }

      // Each local starts at its default, so any absent tag yields the default. Repeated tags keep
      // their last decoded value.
      public override fun decode(reader: ProtoReader): ModeCfgCpyInfo {
        var cpy_default: Boolean = false
        var dst_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        var src_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> cpy_default = ProtoAdapter.BOOL.decode(reader)
            // An undefined number leaves dst_mode at its prior value and is stored as a varint
            // under tag 2 in unknownFields. On re-encode it is written again, after the known
            // fields.
            2 -> try {
              dst_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Handles an undefined number the same way as tag 2, storing it under tag 3 for
            // src_mode.
            3 -> try {
              src_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return ModeCfgCpyInfo(
          cpy_default = cpy_default,
          dst_mode = dst_mode,
          src_mode = src_mode,
          unknownFields = unknownFields
        )
      }

      // Removes only the unknown bytes, including any undefined FunctionMode numbers kept there;
      // the three known fields stay as they are.
      public override fun redact(value: ModeCfgCpyInfo): ModeCfgCpyInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
