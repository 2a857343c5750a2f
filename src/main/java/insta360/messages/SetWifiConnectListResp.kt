/*
 * Holds and serializes a one-field proto3 response whose value is a Result enum: NONE, SUCCESS,
 * SSID_NOT_FOUND or PASSWORD_ERROR. Instances are immutable, so changes go through copy, Builder
 * or newBuilder, and each of these carries res and the preserved unknown bytes forward. The
 * companion ADAPTER is what the Message base uses to size, encode, decode and redact the message,
 * and it hands the enum to Result.ADAPTER. Bytes it does not recognize are kept in unknownFields,
 * so they survive a decode and re-encode.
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

public class SetWifiConnectListResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SetWifiConnectListResp${'$'}Result#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val res: Result = SetWifiConnectListResp.Result.NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetWifiConnectListResp, SetWifiConnectListResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.res = res
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetWifiConnectListResp) return false
    // Preserved unknown bytes count toward equality, so two responses with the same res but
    // different unrecognized wire data are not equal.
    if (unknownFields != other.unknownFields) return false
    return res == other.res
  }

  /**
   * The hash is cached in the inherited hashCode field, where 0 means not yet computed; a message
   * whose hash really comes out as 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + res.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """res=$res"""
    return result.joinToString(prefix = "SetWifiConnectListResp{", separator = ", ", postfix = "}")
  }

  public fun copy(res: Result = this.res, unknownFields: ByteString = this.unknownFields):
      SetWifiConnectListResp = SetWifiConnectListResp(res, unknownFields)

  public enum class Result(
    override val `value`: Int
  ) : WireEnum {
    NONE(0),
    SUCCESS(1),
    /**
     * SSID匹配错误
     */
    SSID_NOT_FOUND(2),
    /**
     * 密码错误
     */
    PASSWORD_ERROR(3);

    companion object {
      /**
       * NONE is passed as the proto3 identity value, the default that the message adapter below
       * leaves off the wire.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<Result> = object : EnumAdapter<Result>(
        Result::class,
        Syntax.PROTO_3,
        NONE
      ) {
        override fun fromValue(`value`: Int): Result? = Result.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Result? = when (value) {
        0 -> NONE
        1 -> SUCCESS
        2 -> SSID_NOT_FOUND
        3 -> PASSWORD_ERROR
        else -> null
      }
    }
  }

  public class Builder : Message.Builder<SetWifiConnectListResp, Builder>() {
    public var res: Result = SetWifiConnectListResp.Result.NONE

    public fun res(res: Result): Builder {
      this.res = res
      return this
    }

    override fun build(): SetWifiConnectListResp = SetWifiConnectListResp(
      res,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetWifiConnectListResp> = object :
        ProtoAdapter<SetWifiConnectListResp>(
      FieldEncoding.LENGTH_DELIMITED,
      SetWifiConnectListResp::class,
      "type.googleapis.com/insta360.messages.SetWifiConnectListResp",
      Syntax.PROTO_3,
      null,
      "commands/set_wifi_connect_list.proto"
    ) {
      // A res of NONE adds nothing because proto3 omits the identity value; SUCCESS with no
      // unknown fields adds one tag byte (field 1, varint, 0x08) plus one value byte, 2 bytes in
      // all.
      override fun encodedSize(`value`: SetWifiConnectListResp): Int {
        var size = value.unknownFields.size
        if (value.res != SetWifiConnectListResp.Result.NONE) size +=
            SetWifiConnectListResp.Result.ADAPTER.encodedSizeWithTag(1, value.res)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SetWifiConnectListResp) {
        if (value.res != SetWifiConnectListResp.Result.NONE)
            SetWifiConnectListResp.Result.ADAPTER.encodeWithTag(writer, 1, value.res)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so writing unknownFields first puts them
      // last, matching the byte order of the forward encode above.
      override fun encode(writer: ReverseProtoWriter, `value`: SetWifiConnectListResp) {
        writer.writeBytes(value.unknownFields)
        if (value.res != SetWifiConnectListResp.Result.NONE)
            SetWifiConnectListResp.Result.ADAPTER.encodeWithTag(writer, 1, value.res)
      }

      override fun decode(reader: ProtoReader): SetWifiConnectListResp {
        // Starting at NONE makes a message without field 1 decode as NONE; the !! below cannot
        // fail because res is only ever assigned non-null values.
        var res: Result? = SetWifiConnectListResp.Result.NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // When field 1 appears more than once, the last readable value wins.
              res = SetWifiConnectListResp.Result.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unrecognized enum number is kept as a varint unknown field instead of failing
              // the decode, and res keeps its earlier value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetWifiConnectListResp(
          res = res!!,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields, since res has no redacted marking.
      override fun redact(`value`: SetWifiConnectListResp): SetWifiConnectListResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets callers set Builder properties in a lambda and get the built message back in one
     * expression.
     */
    public inline fun build(body: Builder.() -> Unit): SetWifiConnectListResp = Builder().apply(body)
            .build()
  }
}
