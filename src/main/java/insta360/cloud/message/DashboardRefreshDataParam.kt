package insta360.cloud.message

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Key data of one DashboardRefreshData sample.
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class DashboardRefreshDataParam(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DashboardRefreshDataParam, DashboardRefreshDataParam.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DashboardRefreshDataParam) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "DashboardRefreshDataParam{}"

  fun copy(unknownFields: ByteString = this.unknownFields): DashboardRefreshDataParam = DashboardRefreshDataParam(unknownFields)

  class Builder : Message.Builder<DashboardRefreshDataParam, Builder>() {
    override fun build(): DashboardRefreshDataParam = DashboardRefreshDataParam(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DashboardRefreshDataParam> = object : ProtoAdapter<DashboardRefreshDataParam>(
      FieldEncoding.LENGTH_DELIMITED,
      DashboardRefreshDataParam::class,
      "type.googleapis.com/insta360.cloud.message.DashboardRefreshDataParam",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: DashboardRefreshDataParam): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: DashboardRefreshDataParam) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: DashboardRefreshDataParam) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): DashboardRefreshDataParam {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return DashboardRefreshDataParam(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: DashboardRefreshDataParam): DashboardRefreshDataParam = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
