/*
 * Wraps a single MobvoiControlInstruction value in a proto3 message and reads and writes it with
 * the companion ADAPTER. MOBVOI_CONTROL_MARK_THAT acts as the default: it is never written, and a
 * payload without tag 1 decodes to it. An instruction number that MobvoiControlInstruction does
 * not define is not lost. Decode stores it as an unknown varint field, so the next encode writes
 * it again.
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

public class MobvoiControl(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.MobvoiControlInstruction#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val control: MobvoiControlInstruction = MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MobvoiControl, MobvoiControl.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the unknown bytes as well, so an unrecognised instruction number kept from decoding
   * survives a rebuild.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.control = control
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MobvoiControl) return false
    if (unknownFields != other.unknownFields) return false
    if (control != other.control) return false
    return true
  }

  /**
   * Uses the same cache as the other messages, where 0 in the inherited hashCode field means not
   * yet computed. The unknown bytes are part of the hash because equals compares them.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + control.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """control=$control"""
    return result.joinToString(prefix = "MobvoiControl{", separator = ", ", postfix = "}")
  }

  public fun copy(control: MobvoiControlInstruction = this.control, unknownFields: ByteString
      = this.unknownFields): MobvoiControl = MobvoiControl(control, unknownFields)

  public class Builder : Message.Builder<MobvoiControl, Builder>() {
    @JvmField
    public var control: MobvoiControlInstruction = MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT

    public override fun build(): MobvoiControl = MobvoiControl(
      control = control,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<MobvoiControl> = object : ProtoAdapter<MobvoiControl>(
      FieldEncoding.LENGTH_DELIMITED, 
      MobvoiControl::class, 
      "type.googleapis.com/insta360.messages.MobvoiControl", 
      Syntax.PROTO_3, 
      null, 
      "notifications/mobvoi_control.proto"
    ) {
      public override fun encodedSize(value: MobvoiControl): Int {
        var size = value.unknownFields.size
        // Checks the same default condition as encode, so the reported size matches the bytes that
        // are actually written.
        if (value.control != MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT)
            size += MobvoiControlInstruction.ADAPTER.encodedSizeWithTag(1, value.control)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: MobvoiControl) {
        if (value.control != MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT)
            MobvoiControlInstruction.ADAPTER.encodeWithTag(writer, 1, value.control)
        writer.writeBytes(value.unknownFields)
      }

      // The unknown bytes go first because this writer prepends, so the finished output places tag
      // 1 before them.
      public override fun encode(writer: ReverseProtoWriter, value: MobvoiControl) {
        writer.writeBytes(value.unknownFields)
        if (value.control != MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT)
            MobvoiControlInstruction.ADAPTER.encodeWithTag(writer, 1, value.control)
      }

      public override fun decode(reader: ProtoReader): MobvoiControl {
        var control: MobvoiControlInstruction = MobvoiControlInstruction.MOBVOI_CONTROL_MARK_THAT
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If the number has no enum constant, control keeps the value it already held (the
            // default, or an earlier tag 1 value). The raw number is stored under tag 1 in
            // unknownFields as a varint. Re-encoding then writes it after any known field, so a
            // round trip keeps the value but can change the byte order.
            1 -> try {
              control = MobvoiControlInstruction.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return MobvoiControl(
          control = control,
          unknownFields = unknownFields
        )
      }

      // Clears only unknownFields, which also drops any unrecognised instruction number kept
      // there.
      public override fun redact(value: MobvoiControl): MobvoiControl = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
