/*
 * Defines a protocol buffer message with two enum fields, an unsigned 32-bit id and a string, plus
 * the Wire ProtoAdapter that turns it into bytes and back. Decoding fills local defaults,
 * overwrites them tag by tag and then builds an immutable instance. Encoding writes only fields
 * whose value differs from its proto3 default, so a message with all defaults encodes to nothing
 * but its unknown field bytes. Bytes for unrecognized tags or enum numbers are kept in
 * unknownFields and written back on encode, which also makes them part of equals and hashCode.
 * Builder, newBuilder, copy and the build block are the ways to produce changed instances.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString
import com.squareup.wire.internal.sanitize

/**
 * Each constructor default matches the value the adapter treats as absent: encode skips it and
 * decode starts from it. The $ in each adapter string is written as ${'$'} because a bare $ starts
 * a Kotlin string template; the string names the nested enum's ADAPTER field.
 */
class CheckAuthorizationResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CheckAuthorizationResp${'$'}AuthorizationStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "authorizationStatus",
    schemaIndex = 0
  )
  @JvmField
  val authorization_status: AuthorizationStatus = AuthorizationStatus.AUTHORIZED,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.CheckAuthorizationResp${'$'}FindmyPairStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "findmyPairStatus",
    schemaIndex = 1
  )
  @JvmField
  val findmy_pair_status: FindmyPairStatus = FindmyPairStatus.FINDMY_PAIR_STATUS_NONE,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "findmyPairId",
    schemaIndex = 2
  )
  @JvmField
  val findmy_pair_id: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceId",
    schemaIndex = 3
  )
  @JvmField
  val device_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckAuthorizationResp, CheckAuthorizationResp.Builder>(ADAPTER, unknownFields) {
  enum class AuthorizationStatus(
    override val `value`: Int
  ) : WireEnum {
    /**
     * These numbers are the values sent in the bytes, so renumbering a constant changes how
     * existing bytes decode; AUTHORIZED, being 0, is the default and is never written.
     */
    AUTHORIZED(0),
    UNAUTHORIZED(1),
    SYSTEMBUSY(2),
    CONNECTED_BY_OTHER_PHONT(3),
    CONNECTED_BY_OTHER_WATCH(4),
    CONNECTED_BY_OTHER_CYCLOCOMPUTER(5),
    CONNECTED_BY_OTHER_REMOTE(6),
    AUTHORIZATION_FAILED_SLEEPING(7),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<AuthorizationStatus> = object :
          EnumAdapter<AuthorizationStatus>(
        AuthorizationStatus::class,
        Syntax.PROTO_3,
        AUTHORIZED
      ) {
        // Delegates to the companion lookup; a null result there makes EnumAdapter throw
        // EnumConstantNotFoundException, which decode below catches.
        override fun fromValue(`value`: Int): AuthorizationStatus? =
            AuthorizationStatus.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): AuthorizationStatus? = when (value) {
        0 -> AUTHORIZED
        1 -> UNAUTHORIZED
        2 -> SYSTEMBUSY
        3 -> CONNECTED_BY_OTHER_PHONT
        4 -> CONNECTED_BY_OTHER_WATCH
        5 -> CONNECTED_BY_OTHER_CYCLOCOMPUTER
        6 -> CONNECTED_BY_OTHER_REMOTE
        7 -> AUTHORIZATION_FAILED_SLEEPING
        else -> null
      }
    }
  }

  enum class FindmyPairStatus(
    override val `value`: Int
  ) : WireEnum {
    FINDMY_PAIR_STATUS_NONE(0),
    FINDMY_PAIR_STATUS_UNPAIR(1),
    FINDMY_PAIR_STATUS_PAIRED(2),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<FindmyPairStatus> = object :
          EnumAdapter<FindmyPairStatus>(
        FindmyPairStatus::class,
        Syntax.PROTO_3,
        FINDMY_PAIR_STATUS_NONE
      ) {
        override fun fromValue(`value`: Int): FindmyPairStatus? =
            FindmyPairStatus.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): FindmyPairStatus? = when (value) {
        0 -> FINDMY_PAIR_STATUS_NONE
        1 -> FINDMY_PAIR_STATUS_UNPAIR
        2 -> FINDMY_PAIR_STATUS_PAIRED
        else -> null
      }
    }
  }

  /**
   * Copies every field and the unknown bytes, so newBuilder().build() gives a message equal to
   * this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.authorization_status = authorization_status
    builder.findmy_pair_status = findmy_pair_status
    builder.findmy_pair_id = findmy_pair_id
    builder.device_id = device_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown field bytes are compared too, so two messages with the same four fields but different
   * retained unknown tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CheckAuthorizationResp) return false
    if (unknownFields != other.unknownFields) return false
    if (authorization_status != other.authorization_status) return false
    if (findmy_pair_status != other.findmy_pair_status) return false
    if (findmy_pair_id != other.findmy_pair_id) return false
    if (device_id != other.device_id) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field of Message where 0 means not yet computed; a message whose hash
    // really comes out as 0 is recomputed on every call, with the same result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + authorization_status.hashCode()
      result = result * 37 + findmy_pair_status.hashCode()
      result = result * 37 + findmy_pair_id.hashCode()
      result = result * 37 + device_id.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out of the text, and device_id passes through sanitize while the other
   * fields print as they are.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """authorization_status=$authorization_status"""
    result += """findmy_pair_status=$findmy_pair_status"""
    result += """findmy_pair_id=$findmy_pair_id"""
    result += """device_id=${sanitize(device_id)}"""
    return result.joinToString(prefix = "CheckAuthorizationResp{", separator = ", ", postfix = "}")
  }

  /**
   * Keeps unknownFields unless a new value is passed, so a copy re-encodes any retained
   * unrecognized tags.
   */
  fun copy(
    authorization_status: AuthorizationStatus = this.authorization_status,
    findmy_pair_status: FindmyPairStatus = this.findmy_pair_status,
    findmy_pair_id: Int = this.findmy_pair_id,
    device_id: String = this.device_id,
    unknownFields: ByteString = this.unknownFields
  ): CheckAuthorizationResp = CheckAuthorizationResp(authorization_status, findmy_pair_status,
      findmy_pair_id, device_id, unknownFields)

  /**
   * Mutable counterpart whose field defaults match the constructor; setters return the builder for
   * chaining, and the public fields may also be assigned directly.
   */
  class Builder : Message.Builder<CheckAuthorizationResp, Builder>() {
    @JvmField
    var authorization_status: AuthorizationStatus = AuthorizationStatus.AUTHORIZED

    @JvmField
    var findmy_pair_status: FindmyPairStatus = FindmyPairStatus.FINDMY_PAIR_STATUS_NONE

    @JvmField
    var findmy_pair_id: Int = 0

    @JvmField
    var device_id: String = ""

    /**
     * 授权状态
     */
    fun authorization_status(authorization_status: AuthorizationStatus): Builder {
      this.authorization_status = authorization_status
      return this
    }

    /**
     * 当前设备配对状态 @brief findmy配对状态
     */
    fun findmy_pair_status(findmy_pair_status: FindmyPairStatus): Builder {
      this.findmy_pair_status = findmy_pair_status
      return this
    }

    /**
     * 配对方id
     */
    fun findmy_pair_id(findmy_pair_id: Int): Builder {
      this.findmy_pair_id = findmy_pair_id
      return this
    }

    /**
     * 设备id
     */
    fun device_id(device_id: String): Builder {
      this.device_id = device_id
      return this
    }

    // buildUnknownFields collects the bytes given to addUnknownFields, such as those copied in by
    // newBuilder.
    override fun build(): CheckAuthorizationResp = CheckAuthorizationResp(
      authorization_status = authorization_status,
      findmy_pair_status = findmy_pair_status,
      findmy_pair_id = findmy_pair_id,
      device_id = device_id,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CheckAuthorizationResp> = object :
        ProtoAdapter<CheckAuthorizationResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      CheckAuthorizationResp::class, 
      "type.googleapis.com/insta360.messages.CheckAuthorizationResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/check_authorization.proto"
    ) {
      // Must count exactly the fields encode writes, under the same conditions, since this size
      // serves as the length prefix when the message is nested; for example, authorization_status
      // UNAUTHORIZED adds one key byte plus one value byte, 2 bytes.
      override fun encodedSize(value: CheckAuthorizationResp): Int {
        var size = value.unknownFields.size
        if (value.authorization_status !== AuthorizationStatus.AUTHORIZED) {
          size += AuthorizationStatus.ADAPTER.encodedSizeWithTag(1, value.authorization_status)
        }
        if (value.findmy_pair_status !== FindmyPairStatus.FINDMY_PAIR_STATUS_NONE) {
          size += FindmyPairStatus.ADAPTER.encodedSizeWithTag(2, value.findmy_pair_status)
        }
        if (value.findmy_pair_id != 0) {
          // findmy_pair_id holds an unsigned 32-bit value in a signed Int, so an id above
          // 2147483647 is negative here, yet it is still nonzero and so still written.
          size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.findmy_pair_id)
        }
        if (value.device_id != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.device_id)
        }
        return size
      }

      // Writes in ascending tag order with the unknown bytes last; default values are skipped, so
      // a message with all defaults and no unknown fields encodes to zero bytes.
      override fun encode(writer: ProtoWriter, value: CheckAuthorizationResp) {
        if (value.authorization_status !== AuthorizationStatus.AUTHORIZED) {
          AuthorizationStatus.ADAPTER.encodeWithTag(writer, 1, value.authorization_status)
        }
        if (value.findmy_pair_status !== FindmyPairStatus.FINDMY_PAIR_STATUS_NONE) {
          FindmyPairStatus.ADAPTER.encodeWithTag(writer, 2, value.findmy_pair_status)
        }
        if (value.findmy_pair_id != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.findmy_pair_id)
        }
        if (value.device_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.device_id)
        }
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so these steps run opposite to the
      // forward encode; the resulting bytes have the same layout, tags 1 to 4 followed by the
      // unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: CheckAuthorizationResp) {
        writer.writeBytes(value.unknownFields)
        if (value.device_id != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.device_id)
        }
        if (value.findmy_pair_id != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.findmy_pair_id)
        }
        if (value.findmy_pair_status !== FindmyPairStatus.FINDMY_PAIR_STATUS_NONE) {
          FindmyPairStatus.ADAPTER.encodeWithTag(writer, 2, value.findmy_pair_status)
        }
        if (value.authorization_status !== AuthorizationStatus.AUTHORIZED) {
          AuthorizationStatus.ADAPTER.encodeWithTag(writer, 1, value.authorization_status)
        }
      }

      // Starts every field at its default, so a missing tag leaves that field there; when a tag
      // repeats, the later occurrence overwrites the earlier one.
      override fun decode(reader: ProtoReader): CheckAuthorizationResp {
        var authorization_status: AuthorizationStatus = AuthorizationStatus.AUTHORIZED
        var findmy_pair_status: FindmyPairStatus = FindmyPairStatus.FINDMY_PAIR_STATUS_NONE
        var findmy_pair_id: Int = 0
        var device_id: String = ""
        // forEachTag reads to the end of the message and returns the bytes of every field passed
        // to readUnknownField or addUnknownField, including tags with no case here.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no constant, such as 9 in tag 1, leaves authorization_status at
            // its current value and keeps 9 as an unknown varint, so re-encoding the message
            // writes it back.
            1 -> try {
              authorization_status = AuthorizationStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              findmy_pair_status = FindmyPairStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> findmy_pair_id = ProtoAdapter.UINT32.decode(reader)
            4 -> device_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CheckAuthorizationResp(
          authorization_status = authorization_status,
          findmy_pair_status = findmy_pair_status,
          findmy_pair_id = findmy_pair_id,
          device_id = device_id,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are dropped; no field here is marked redacted, so device_id and
      // findmy_pair_id stay in the result.
      override fun redact(value: CheckAuthorizationResp): CheckAuthorizationResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Allows CheckAuthorizationResp.build { device_id = ... } by running the block on a fresh
     * Builder, whose unset fields keep their defaults.
     */
    inline fun build(body: Builder.() -> Unit): CheckAuthorizationResp =
        Builder().apply(body).build()
  }
}
