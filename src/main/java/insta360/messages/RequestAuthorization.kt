/*
 * Wraps a single enum, authorization_operation_type, in an immutable proto3 Wire message and
 * serializes it through the companion ADAPTER, which hands the enum itself to
 * AuthorizationOperationType.ADAPTER. BLE_CONNECT is the identity value: the constructor, the
 * builder and the decoder all start from it, and it is left off the wire entirely. On decode, an
 * enum number with no matching constant is kept as a raw varint in unknownFields, so re-encoding
 * reproduces it even though the typed field reads BLE_CONNECT. newBuilder and copy keep
 * unknownFields, and redact clears them.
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

class RequestAuthorization(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.AuthorizationOperationType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "authorizationOperationType",
    schemaIndex = 0,
  )
  @JvmField
  val authorization_operation_type: AuthorizationOperationType = AuthorizationOperationType.BLE_CONNECT,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RequestAuthorization, RequestAuthorization.RequestAuthorizationBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): RequestAuthorizationBuilder {
    val builder = RequestAuthorizationBuilder()
    builder.authorizationOperationType = authorization_operation_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RequestAuthorization) return false
    // Unknown fields take part in equality. Two messages with the same operation type but
    // different unrecognised bytes are therefore not equal.
    if (unknownFields != other.unknownFields) return false
    return authorization_operation_type == other.authorization_operation_type
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 marking it as not yet computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + authorization_operation_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String = ArrayList<String>().apply {
    add("authorization_operation_type=$authorization_operation_type")
  }.joinToString(prefix = "RequestAuthorization{", separator = ", ", postfix = "}")

  fun copy(
    authorization_operation_type: AuthorizationOperationType = this.authorization_operation_type,
    unknownFields: ByteString = this.unknownFields,
  ): RequestAuthorization = RequestAuthorization(authorization_operation_type, unknownFields)

  class RequestAuthorizationBuilder : Message.Builder<RequestAuthorization, RequestAuthorizationBuilder>() {
    @JvmField
    var authorizationOperationType: AuthorizationOperationType = AuthorizationOperationType.BLE_CONNECT

    override fun build(): RequestAuthorization = RequestAuthorization(
      authorization_operation_type = authorizationOperationType,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RequestAuthorization> = object : ProtoAdapter<RequestAuthorization>(
      FieldEncoding.LENGTH_DELIMITED, 
      RequestAuthorization::class, 
      "type.googleapis.com/insta360.messages.RequestAuthorization",
      Syntax.PROTO_3, 
      null, 
      "commands/request_authorization.proto"
    ) {
      override fun encodedSize(value: RequestAuthorization): Int {
        var size = value.unknownFields.size
        // The comparison against BLE_CONNECT applies the proto3 identity rule. Sending BLE_CONNECT
        // costs 0 bytes, and any other constant costs the size of its tagged varint.
        if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT) size +=
            AuthorizationOperationType.ADAPTER.encodedSizeWithTag(1, value.authorization_operation_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RequestAuthorization) {
        if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT)
            AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 1, value.authorization_operation_type)
        // Unknown fields are appended after the known field. If tag 1 held an unrecognised number
        // on decode, the typed field is BLE_CONNECT and is omitted, so the raw number from
        // unknownFields is the only tag 1 written.
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front: unknown fields first, then fields by descending tag.
      override fun encode(writer: ReverseProtoWriter, value: RequestAuthorization) {
        writer.writeBytes(value.unknownFields)
        if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT)
            AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 1, value.authorization_operation_type)
      }

      override fun decode(reader: ProtoReader): RequestAuthorization {
        var authorization_operation_type: AuthorizationOperationType = AuthorizationOperationType.BLE_CONNECT
        val unknownFields = reader.beginMessage().let { token ->
          while (true) {
            when (val tag = reader.nextTag()) {
              -1 -> break
              // A varint on tag 1 may map to no AuthorizationOperationType constant. In that case
              // the exception carries the raw number, which is added back under tag 1 as a VARINT
              // unknown field. The local variable keeps what it already held: BLE_CONNECT, or an
              // earlier recognised value if tag 1 appeared more than once.
              1 -> try {
                authorization_operation_type = AuthorizationOperationType.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
              else -> reader.readUnknownField(tag)
            }
          }
          reader.endMessageAndGetUnknownFields(token)
        }
        return RequestAuthorization(
          authorization_operation_type = authorization_operation_type,
          unknownFields = unknownFields
        )
      }

      // The enum value survives redaction. Only the preserved unknown bytes are discarded,
      // including any unrecognised enum number.
      override fun redact(value: RequestAuthorization): RequestAuthorization = RequestAuthorization(
        authorization_operation_type = value.authorization_operation_type,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
