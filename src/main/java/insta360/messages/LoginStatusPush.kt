/*
 * Holds a proto3 message of three 32-bit integers and converts it to and from protobuf wire bytes
 * through the Wire library. The companion ADAPTER does all sizing, encoding and decoding. The
 * class, its Builder and copy only carry the three values and the unknown-field bytes between
 * those steps. A field is written only when it is non-zero, so an all-default message encodes to
 * just its unknown bytes, and decode puts 0 back for any absent tag.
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

/**
 * Immutable value. unknownFields keeps the bytes of tags this class does not know, so decoding and
 * then re-encoding does not lose them.
 */
class LoginStatusPush(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "loginStatus"
  )
  @JvmField
  val login_status: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "privacyAgree"
  )
  @JvmField
  val privacy_agree: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "accountRegion"
  )
  @JvmField
  val account_region: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LoginStatusPush, LoginStatusPush.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown bytes into a fresh Builder, so calling build() on an
   * unchanged builder gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.loginStatus = login_status
    builder.privacyAgree = privacy_agree
    builder.accountRegion = account_region
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LoginStatusPush) return false
    // Unknown bytes count toward equality, so two messages with the same three integers but
    // different extra tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (login_status != other.login_status) return false
    if (privacy_agree != other.privacy_agree) return false
    if (account_region != other.account_region) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, and 0 means not yet computed. A message whose hash really
    // is 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + login_status.hashCode()
      result = result * 37 + privacy_agree.hashCode()
      result = result * 37 + account_region.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "login_status=$login_status"
    result += "privacy_agree=$privacy_agree"
    result += "account_region=$account_region"
    return result.joinToString(prefix = "LoginStatusPush{", separator = ", ", postfix = "}")
  }

  fun copy(
    login_status: Int = this.login_status,
    privacy_agree: Int = this.privacy_agree,
    account_region: Int = this.account_region,
    unknownFields: ByteString = this.unknownFields
  ): LoginStatusPush = LoginStatusPush(login_status, privacy_agree, account_region, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<LoginStatusPush> = object : ProtoAdapter<LoginStatusPush>(
      FieldEncoding.LENGTH_DELIMITED, 
      LoginStatusPush::class, 
      "type.googleapis.com/insta360.messages.LoginStatusPush", 
      Syntax.PROTO_3, 
      null, 
      "ai_retouch.proto"
    ) {
      // Must agree byte for byte with both encode methods. For example, login_status = 5 adds one
      // tag byte and one varint byte, 2 in all. A negative INT32 such as -1 takes a 10-byte varint
      // plus its tag, 11 bytes.
      override fun encodedSize(value: LoginStatusPush): Int {
        var size = value.unknownFields.size
        if (value.login_status != 0) {
          size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.login_status)
        }
        if (value.privacy_agree != 0) {
          size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.privacy_agree)
        }
        if (value.account_region != 0) {
          size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.account_region)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: LoginStatusPush) {
        if (value.login_status != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 1, value.login_status)
        }
        if (value.privacy_agree != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 2, value.privacy_agree)
        }
        if (value.account_region != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 3, value.account_region)
        }
        // Unknown bytes go after the known fields, so tags read earlier are emitted again.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: LoginStatusPush) {
        // Written first here so that, with the writer filling from the end, they still land after
        // the known fields, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.account_region != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 3, value.account_region)
        }
        if (value.privacy_agree != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 2, value.privacy_agree)
        }
        if (value.login_status != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 1, value.login_status)
        }
      }

      override fun decode(reader: ProtoReader): LoginStatusPush {
        // endMessageAndGetUnknownFields needs this token to hand back the bytes skipped within
        // this message.
        val token = reader.beginMessage()
        var loginStatus = 0
        var privacyAgree = 0
        var accountRegion = 0
        while (true) {
          val field = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up.
          if (field == -1) {
            break
          }
          // A repeated tag overwrites the earlier value, so the last occurrence wins. Tags other
          // than 1 to 3 are kept by readUnknownField.
          when (field) {
            1 -> loginStatus = ProtoAdapter.INT32.decode(reader)
            2 -> privacyAgree = ProtoAdapter.INT32.decode(reader)
            3 -> accountRegion = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(field)
          }
        }
        return LoginStatusPush(loginStatus, privacyAgree, accountRegion, reader.endMessageAndGetUnknownFields(token))
      }

      // Only the unknown bytes are dropped. The three integers are returned unchanged.
      override fun redact(value: LoginStatusPush): LoginStatusPush = value.copy(unknownFields = ByteString.EMPTY)
    }
  }
  /**
   * Mutable mirror of the message with camelCase names. build() also collects any bytes added
   * through addUnknownFields.
   */
  class Builder : Message.Builder<LoginStatusPush, Builder>() {
    @JvmField
    var loginStatus: Int = 0
    @JvmField
    var privacyAgree: Int = 0
    @JvmField
    var accountRegion: Int = 0

    override fun build(): LoginStatusPush = LoginStatusPush(
      loginStatus, 
      privacyAgree, 
      accountRegion, 
      buildUnknownFields()
    )
  }
}
