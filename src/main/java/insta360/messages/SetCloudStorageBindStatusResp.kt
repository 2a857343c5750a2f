/*
 * Holds the reply to a cloud-storage bind-status request as a proto3 message with one field, a
 * two-value result enum, and converts it to and from protobuf bytes. Instances come from the
 * constructor, from copy, or from the Builder. The companion ADAPTER does all the wire work: it
 * leaves the field out when it equals BIND_SUCCESS, and it keeps tags it does not know as raw
 * bytes so they survive a decode and re-encode.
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
import okio.ByteString

class SetCloudStorageBindStatusResp(
  result: BindResult = BindResult.BIND_SUCCESS,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetCloudStorageBindStatusResp, SetCloudStorageBindStatusResp.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Because of OMIT_IDENTITY, the zero value BIND_SUCCESS is never written, so input with no tag 1
   * decodes as BIND_SUCCESS.
   */
  @WireField(
    tag = 1,
    adapter = "insta360.messages.SetCloudStorageBindStatusResp${'$'}BindResult#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val result: BindResult = result

  /**
   * The builder starts from this message's result and unknown bytes, so calling build on an
   * unchanged builder gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.result = result
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetCloudStorageBindStatusResp) return false
    if (unknownFields != other.unknownFields) return false
    return result == other.result
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + this.result.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """result=${this.result}"""
    return result.joinToString(prefix = "SetCloudStorageBindStatusResp{", separator = ", ", postfix =
        "}")
  }

  /**
   * Arguments that are left out keep the current values; redact uses this to clear only the
   * unknown bytes.
   */
  fun copy(result: BindResult = this.result, unknownFields: ByteString = this.unknownFields):
      SetCloudStorageBindStatusResp = SetCloudStorageBindStatusResp(result, unknownFields)

  enum class BindResult(
    override val `value`: Int,
  ) : WireEnum {
    BIND_SUCCESS(0),
    BIND_FAILD(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<BindResult> = object : EnumAdapter<BindResult>(
          BindResult::class,
          Syntax.PROTO_3,
          BIND_SUCCESS
      ) {
        // A null result here makes the adapter throw EnumConstantNotFoundException, and decode
        // catches it.
        override fun fromValue(`value`: Int): BindResult? = BindResult.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): BindResult? = when (value) {
        0 -> BIND_SUCCESS
        1 -> BIND_FAILD
        else -> null
      }
    }
  }

  class Builder : Message.Builder<SetCloudStorageBindStatusResp, Builder>() {
    @JvmField
    var result: BindResult = BindResult.BIND_SUCCESS

    fun result(result: BindResult): Builder {
      this.result = result
      return this
    }

    override fun build(): SetCloudStorageBindStatusResp = SetCloudStorageBindStatusResp(
      result = result,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetCloudStorageBindStatusResp> = object :
        ProtoAdapter<SetCloudStorageBindStatusResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetCloudStorageBindStatusResp::class, 
      "type.googleapis.com/insta360.messages.SetCloudStorageBindStatusResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_cloud_storage_status.proto"
    ) {
      override fun encodedSize(`value`: SetCloudStorageBindStatusResp): Int {
        // For example, BIND_FAILD with no unknown bytes adds one tag byte and one value byte, so
        // the size is 2. BIND_SUCCESS gives 0.
        var size = value.unknownFields.size
        if (value.result != SetCloudStorageBindStatusResp.BindResult.BIND_SUCCESS) size +=
            SetCloudStorageBindStatusResp.BindResult.ADAPTER.encodedSizeWithTag(1, value.result)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SetCloudStorageBindStatusResp): Unit {
        if (value.result != SetCloudStorageBindStatusResp.BindResult.BIND_SUCCESS) {
          SetCloudStorageBindStatusResp.BindResult.ADAPTER.encodeWithTag(writer, 1, value.result)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so the unknown bytes are written first here and
      // land after field 1, the same order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: SetCloudStorageBindStatusResp):
          Unit {
        writer.writeBytes(value.unknownFields)
        if (value.result != SetCloudStorageBindStatusResp.BindResult.BIND_SUCCESS) {
          SetCloudStorageBindStatusResp.BindResult.ADAPTER.encodeWithTag(writer, 1, value.result)
        }
      }

      override fun decode(reader: ProtoReader): SetCloudStorageBindStatusResp {
        // If tag 1 appears more than once, the last value read is kept.
        var result: SetCloudStorageBindStatusResp.BindResult = SetCloudStorageBindStatusResp.BindResult.BIND_SUCCESS
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              result =
                  SetCloudStorageBindStatusResp.BindResult.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unknown number such as 7 is stored as a varint unknown field under tag 1, and
              // result keeps its earlier value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetCloudStorageBindStatusResp(
          result = result,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: SetCloudStorageBindStatusResp): SetCloudStorageBindStatusResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body on a new Builder, so any field that body does not set keeps its Builder default.
     */
    inline fun build(body: Builder.() -> Unit): SetCloudStorageBindStatusResp = Builder().apply(body).build()
  }
}
