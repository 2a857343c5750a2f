/*
 * Models a proto3 message with no declared fields, so everything it holds is the unknown-field
 * bytes captured while decoding. Every ADAPTER method works only on those bytes: decode stores any
 * tag it meets, and both encoders write the bytes back unchanged. As a result, an empty instance
 * has an encoded size of zero.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class UserAllowBeaconUpgradeReq(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UserAllowBeaconUpgradeReq, UserAllowBeaconUpgradeReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UserAllowBeaconUpgradeReq) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike the messages that have fields, this hash is not cached and is recomputed from the bytes
   * on each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * This always returns "UserAllowBeaconUpgradeReq{}", because unknown bytes are never printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    return result.joinToString(prefix = "UserAllowBeaconUpgradeReq{", separator = ", ", postfix = "}")
  }

  fun copy(unknownFields: ByteString = this.unknownFields): UserAllowBeaconUpgradeReq =
      UserAllowBeaconUpgradeReq(unknownFields)

  class Builder : Message.Builder<UserAllowBeaconUpgradeReq, Builder>() {
    override fun build(): UserAllowBeaconUpgradeReq = UserAllowBeaconUpgradeReq(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UserAllowBeaconUpgradeReq> = object :
        ProtoAdapter<UserAllowBeaconUpgradeReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      UserAllowBeaconUpgradeReq::class, 
      "type.googleapis.com/insta360.messages.fc.UserAllowBeaconUpgradeReq", 
      PROTO_3, 
      null, 
      "ota.proto"
    ) {
      override fun encodedSize(value: UserAllowBeaconUpgradeReq): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: UserAllowBeaconUpgradeReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: UserAllowBeaconUpgradeReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): UserAllowBeaconUpgradeReq {
        // Every tag goes to readUnknownField, so each one is kept in the returned bytes.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return UserAllowBeaconUpgradeReq(
          unknownFields = unknownFields
        )
      }

      // Redaction leaves a message with no content, which encodes to zero bytes.
      override fun redact(value: UserAllowBeaconUpgradeReq): UserAllowBeaconUpgradeReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
