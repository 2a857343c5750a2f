/*
 * Defines an immutable proto3 message with a string id, an InitiatorType and a string device_id,
 * plus raw bytes for fields it does not recognise. Edits go through newBuilder, Builder or copy,
 * each of which produces a new instance. The companion ADAPTER does the wire work: encodedSize and
 * both encode paths skip any field still at its default, decode starts from the defaults and
 * overwrites them tag by tag, and redact drops only the unknown bytes.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class CheckAuthorization(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.CheckAuthorization${'$'}InitiatorType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "initiatorType",
    schemaIndex = 1,
  )
  @JvmField
  val initiator_type: InitiatorType = InitiatorType.UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceId",
    schemaIndex = 2,
  )
  @JvmField
  val device_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CheckAuthorization, CheckAuthorization.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown bytes, so building the untouched builder gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.id = id
    builder.initiator_type = initiator_type
    builder.device_id = device_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CheckAuthorization) return false
    // Unknown bytes count toward equality, so two messages with the same three fields but
    // different preserved extra fields are unequal.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (initiator_type != other.initiator_type) return false
    if (device_id != other.device_id) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache inherited from Message; 0 means it has not been computed yet, so the
    // value is worked out once and then reused.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + initiator_type.hashCode()
      result = result * 37 + device_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """id=${sanitize(id)}"""
    result += """initiator_type=$initiator_type"""
    result += """device_id=${sanitize(device_id)}"""
    return result.joinToString(
      prefix = "CheckAuthorization{",
      separator = ", ",
      postfix = "}",
    )
  }

  /**
   * Each omitted argument keeps its current value, unknown bytes included; redact below relies on
   * this to clear only unknownFields.
   */
  fun copy(
    id: String = this.id,
    initiator_type: InitiatorType = this.initiator_type,
    device_id: String = this.device_id,
    unknownFields: ByteString = this.unknownFields,
  ): CheckAuthorization = CheckAuthorization(id, initiator_type, device_id, unknownFields)

  /**
   * Mutable counterpart whose fields start at the same defaults as the constructor; each setter
   * returns this, so calls chain.
   */
  class Builder : Message.Builder<CheckAuthorization, Builder>() {
    @JvmField
    var id: String = ""

    @JvmField
    var initiator_type: InitiatorType = InitiatorType.UNKNOWN

    @JvmField
    var device_id: String = ""

    fun id(id: String): Builder {
      this.id = id
      return this
    }

    fun initiator_type(initiator_type: InitiatorType): Builder {
      this.initiator_type = initiator_type
      return this
    }

    fun device_id(device_id: String): Builder {
      this.device_id = device_id
      return this
    }

    override fun build(): CheckAuthorization = CheckAuthorization(
      id = id,
      initiator_type = initiator_type,
      device_id = device_id,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Values are sparse rather than consecutive: 0 to 3, 16 to 18, 32 and 48.
   */
  enum class InitiatorType(
    override val value: Int,
  ) : WireEnum {
    UNKNOWN(0),
    PHONE_IOS(1),
    PHONE_ANDROID(2),
    PHONE_HARMONYOS(3),
    WATCH_WATCHOS(16),
    WATCH_GARMINOS(17),
    WATCH_HARMONYOS(18),
    CYCLOCOMPUTER_GARMINOS(32),
    REMOTE_BEACON(48),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<InitiatorType> = object : EnumAdapter<InitiatorType>(
          InitiatorType::class,
          Syntax.PROTO_3,
          UNKNOWN,
        ) {
        override fun fromValue(`value`: Int): InitiatorType? = InitiatorType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): InitiatorType? = when (value) {
        0 -> UNKNOWN
        1 -> PHONE_IOS
        2 -> PHONE_ANDROID
        3 -> PHONE_HARMONYOS
        16 -> WATCH_WATCHOS
        17 -> WATCH_GARMINOS
        18 -> WATCH_HARMONYOS
        32 -> CYCLOCOMPUTER_GARMINOS
        48 -> REMOTE_BEACON
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CheckAuthorization> = object :
        ProtoAdapter<CheckAuthorization>(
          FieldEncoding.LENGTH_DELIMITED, 
          CheckAuthorization::class, 
          "type.googleapis.com/insta360.messages.CheckAuthorization", 
          Syntax.PROTO_3, 
          null, 
          "commands/check_authorization.proto"
        ) {
      // Must agree with encode byte for byte. For example, id "ab" costs one tag byte, one length
      // byte and two data bytes, 4 in all; with the other fields at their defaults the total is 4
      // plus the unknown bytes.
      override fun encodedSize(`value`: CheckAuthorization): Int {
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        // UNKNOWN is the identity value, so under proto3 it is left off the wire and decodes back
        // as the default.
        if (value.initiator_type != InitiatorType.UNKNOWN)
            size += InitiatorType.ADAPTER.encodedSizeWithTag(2, value.initiator_type)
        if (value.device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.device_id)
        return size
      }

      // Writes the tags in ascending order and appends the preserved unknown bytes last.
      override fun encode(writer: ProtoWriter, `value`: CheckAuthorization) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.initiator_type != InitiatorType.UNKNOWN)
            InitiatorType.ADAPTER.encodeWithTag(writer, 2, value.initiator_type)
        if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.device_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end backwards, so the steps run in the opposite order to
      // give the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: CheckAuthorization) {
        writer.writeBytes(value.unknownFields)
        if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.device_id)
        if (value.initiator_type != InitiatorType.UNKNOWN)
            InitiatorType.ADAPTER.encodeWithTag(writer, 2, value.initiator_type)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      // Locals start at the defaults, so a missing tag keeps its default; if a tag repeats, the
      // last value read wins.
      override fun decode(reader: ProtoReader): CheckAuthorization {
        var id: String = ""
        var initiator_type: InitiatorType = InitiatorType.UNKNOWN
        var device_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            // An unlisted value such as 5 leaves initiator_type at UNKNOWN but is stored as a
            // varint unknown field, so re-encoding writes it back under tag 2.
            2 -> try {
              initiator_type = InitiatorType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> device_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CheckAuthorization(
          id = id,
          initiator_type = initiator_type,
          device_id = device_id,
          unknownFields = unknownFields
        )
      }

      // Keeps all three known fields and drops only the unknown bytes.
      override fun redact(`value`: CheckAuthorization): CheckAuthorization = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the lambda on a fresh Builder, so build { id = "x" } yields id "x" with the other
     * fields at their defaults.
     */
    inline fun build(body: Builder.() -> Unit): CheckAuthorization =
        Builder().apply(body).build()
  }
}
