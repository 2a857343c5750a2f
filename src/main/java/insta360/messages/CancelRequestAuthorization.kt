/*
 * Holds one authorization operation type as a proto3 message and converts it to and from protobuf
 * bytes through the ADAPTER in the companion object. Encoding leaves the field out when it equals
 * BLE_CONNECT, and decoding starts from BLE_CONNECT, so an absent field and an explicit
 * BLE_CONNECT read back the same. Unrecognized fields read from the wire are held in unknownFields
 * and written back after the known field, so they survive a decode followed by a re-encode.
 * Builder and newBuilder carry both the field and the unknown fields in each direction.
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

class CancelRequestAuthorization(
  @field:WireField(
      adapter = "insta360.messages.AuthorizationOperationType#ADAPTER",
      jsonName = "authorizationOperationType",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  var authorization_operation_type: AuthorizationOperationType = AuthorizationOperationType.BLE_CONNECT,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelRequestAuthorization, CancelRequestAuthorization.Builder>(ADAPTER, unknownFields) {
  /**
   * The parameter is named type rather than after the field, so named-argument calls must use type
   * = ...; unknownFields is kept unless replaced, which redact relies on.
   */
  fun copy(type: AuthorizationOperationType = this.authorization_operation_type,
      unknownFields: ByteString = this.unknownFields):
      CancelRequestAuthorization = CancelRequestAuthorization(type, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelRequestAuthorization) return false
    // Unknown fields take part in equality, so two messages with the same operation type but
    // different unrecognized bytes are not equal.
    return unknownFields == other.unknownFields && authorization_operation_type ==
        other.authorization_operation_type
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + authorization_operation_type.hashCode()
      this.hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder's camelCase field receives the snake_case property, so newBuilder and
    // Builder.build must both be updated when a field is added.
    builder.authorizationOperationType = authorization_operation_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """authorization_operation_type=${authorization_operation_type}"""
    return result.joinToString(prefix = "CancelRequestAuthorization{", separator = ", ", postfix =
        "}")
  }

  class Builder : Message.Builder<CancelRequestAuthorization, Builder>() {
    @JvmField
    var authorizationOperationType: AuthorizationOperationType =
        AuthorizationOperationType.BLE_CONNECT

    override fun build(): CancelRequestAuthorization = CancelRequestAuthorization(authorizationOperationType,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<CancelRequestAuthorization> = object :
        ProtoAdapter<CancelRequestAuthorization>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelRequestAuthorization::class, 
      "type.googleapis.com/insta360.messages.CancelRequestAuthorization", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_request_authorization.proto"
    ) {
      // Must agree byte for byte with both encode overrides: it counts the field only in the same
      // non-default case they write it, plus the raw length of unknownFields.
      override fun encodedSize(value: CancelRequestAuthorization): Int {
        var size = value.unknownFields.size
        if (value.authorization_operation_type !=
            AuthorizationOperationType.BLE_CONNECT) {
          size +=
              AuthorizationOperationType.ADAPTER.encodedSizeWithTag(1, value.authorization_operation_type)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelRequestAuthorization) {
        if (value.authorization_operation_type !=
            AuthorizationOperationType.BLE_CONNECT) {
          // Written under tag 1, matching the tag in the WireField annotation and the branch in
          // decode.
          AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 1,
              value.authorization_operation_type)
        }
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front, so the unknown fields come first.
      override fun encode(writer: ReverseProtoWriter, value: CancelRequestAuthorization) {
        writer.writeBytes(value.unknownFields)
        if (value.authorization_operation_type !=
            AuthorizationOperationType.BLE_CONNECT) {
          AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 1,
              value.authorization_operation_type)
        }
      }

      override fun decode(reader: ProtoReader): CancelRequestAuthorization {
        var authorization_operation_type: AuthorizationOperationType =
            AuthorizationOperationType.BLE_CONNECT
        // The token from beginMessage must be handed back to endMessageAndGetUnknownFields, so the
        // reader can close this message and return the unknown bytes it buffered.
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up, which ends the loop.
          if (tag == -1) break
          // Any tag other than 1 is skipped but buffered by readUnknownField, so it is written out
          // again on the next encode.
          when (tag) {
            1 -> try {
              authorization_operation_type =
                  AuthorizationOperationType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognized enum value is kept as an unknown varint field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelRequestAuthorization(
          authorization_operation_type = authorization_operation_type,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown fields are dropped; the operation type is kept as it is.
      override fun redact(value: CancelRequestAuthorization): CancelRequestAuthorization =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
