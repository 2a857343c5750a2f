/*
 * Holds one proto3 registration record, made of two command numbers, a frequency, a status flag,
 * an address string and a message type, and turns it into protobuf bytes and back through the
 * companion ADAPTER. Instances are immutable: changes go through newBuilder or copy, and
 * Builder.build makes a fresh instance. Each field defaults to its proto3 zero value, which the
 * adapter skips when encoding and restores when decoding. Tags the decoder does not recognise are
 * kept in unknownFields and written out again after the known fields.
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
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import com.squareup.wire.internal.sanitize
import insta360.messages.RegistrationItem.MessageType.rawstruct
import okio.ByteString

/**
 * Each WireField tag fixes the field's wire number; OMIT_IDENTITY means a value equal to its
 * default (0, false, empty string, rawstruct) is never written.
 */
class RegistrationItem(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = OMIT_IDENTITY,
    jsonName = "cmdSet",
    schemaIndex = 0
  )
  @JvmField
  val cmd_set: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = OMIT_IDENTITY,
    jsonName = "cmdId",
    schemaIndex = 1
  )
  @JvmField
  val cmd_id: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val frequency: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val status: Boolean = false,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val address: String = "",
  @field:WireField(
    tag = 6,
    adapter = "insta360.messages.RegistrationItem${'$'}MessageType#ADAPTER",
    label = OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  val type: MessageType = rawstruct,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RegistrationItem, RegistrationItem.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies unknownFields along with the known fields, so a message rebuilt from this builder
   * re-encodes any unrecognised tags unchanged.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd_set = cmd_set
    builder.cmd_id = cmd_id
    builder.frequency = frequency
    builder.status = status
    builder.address = address
    builder.type = type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in equality, so two items with identical known fields but different
   * preserved unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RegistrationItem) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd_set != other.cmd_set) return false
    if (cmd_id != other.cmd_id) return false
    if (frequency != other.frequency) return false
    if (status != other.status) return false
    if (address != other.address) return false
    if (type != other.type) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, where 0 means not yet computed, so a hash
   * that happens to be 0 is recomputed on every call; each field is folded in as result * 37 +
   * field hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd_set.hashCode()
      result = result * 37 + cmd_id.hashCode()
      result = result * 37 + frequency.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + address.hashCode()
      result = result * 37 + type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Only address goes through sanitize before printing; the other fields are printed as they are,
   * and unknownFields are left out entirely.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cmd_set=$cmd_set"""
    result += """cmd_id=$cmd_id"""
    result += """frequency=$frequency"""
    result += """status=$status"""
    result += """address=${sanitize(address)}"""
    result += """type=$type"""
    return result.joinToString(prefix = "RegistrationItem{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; unknownFields carry over unless replaced,
   * which is how redact clears them.
   */
  fun copy(
    cmd_set: Int = this.cmd_set,
    cmd_id: Int = this.cmd_id,
    frequency: Int = this.frequency,
    status: Boolean = this.status,
    address: String = this.address,
    type: MessageType = this.type,
    unknownFields: ByteString = this.unknownFields,
  ): RegistrationItem = RegistrationItem(cmd_set, cmd_id, frequency, status, address, type,
      unknownFields)

  /**
   * Mutable counterpart whose defaults match the constructor's; each setter returns the builder
   * for chaining, and build attaches whatever unknown fields were added through addUnknownFields.
   */
  class Builder : Message.Builder<RegistrationItem, Builder>() {
    @JvmField
    var cmd_set: Int = 0

    @JvmField
    var cmd_id: Int = 0

    @JvmField
    var frequency: Int = 0

    @JvmField
    var status: Boolean = false

    @JvmField
    var address: String = ""

    @JvmField
    var type: MessageType = rawstruct

    fun cmd_set(cmd_set: Int): Builder {
      this.cmd_set = cmd_set
      return this
    }

    fun cmd_id(cmd_id: Int): Builder {
      this.cmd_id = cmd_id
      return this
    }

    fun frequency(frequency: Int): Builder {
      this.frequency = frequency
      return this
    }

    fun status(status: Boolean): Builder {
      this.status = status
      return this
    }

    fun address(address: String): Builder {
      this.address = address
      return this
    }

    fun type(type: MessageType): Builder {
      this.type = type
      return this
    }

    override fun build(): RegistrationItem = RegistrationItem(
      
      cmd_set,
      cmd_id,
      frequency,
      status,
      address,
      type,
      buildUnknownFields()
    )
  }

  /**
   * rawstruct (0) is both the default and the identity value, so a message of that type carries no
   * tag 6 on the wire.
   */
  enum class MessageType(
    override val `value`: Int
  ) : WireEnum {
    rawstruct(0),
    fclink(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<MessageType> = object : EnumAdapter<MessageType>(
        MessageType::class, 
        Syntax.PROTO_3, 
        rawstruct
      ) {
        override fun fromValue(`value`: Int): MessageType? = MessageType.fromValue(value)
      }

      /**
       * Any number other than 0 or 1 yields null, which makes the enum adapter throw
       * EnumConstantNotFoundException; decode below catches that.
       */
      @JvmStatic
      fun fromValue(`value`: Int): MessageType? = when (value) {
        0 -> rawstruct
        1 -> fclink
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RegistrationItem> = object : ProtoAdapter<RegistrationItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      RegistrationItem::class, 
      "type.googleapis.com/insta360.messages.RegistrationItem", 
      PROTO_3, 
      null, 
      "registration_message.proto"
    ) {
      // Must equal exactly what encode writes, with the same default-value skips. For example,
      // with only cmd_set = 5, the key for tag 1 takes one byte and the varint 5 takes one byte,
      // so the size is 2 plus the size of unknownFields.
      override fun encodedSize(value: RegistrationItem): Int {
        var size = value.unknownFields.size
        if (value.cmd_set != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.cmd_set)
        if (value.cmd_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.cmd_id)
        if (value.frequency != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.frequency)
        if (value.status != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.status)
        if (value.address != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.address)
        if (value.type != rawstruct) size += MessageType.ADAPTER.encodedSizeWithTag(6, value.type)
        return size
      }

      // Writes the known fields in ascending tag order and then appends the unknown bytes
      // unchanged.
      override fun encode(writer: ProtoWriter, value: RegistrationItem) {
        if (value.cmd_set != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.cmd_set)
        if (value.cmd_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.cmd_id)
        if (value.frequency != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.frequency)
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.status)
        if (value.address != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.address)
        if (value.type != rawstruct) MessageType.ADAPTER.encodeWithTag(writer, 6, value.type)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter builds its output back to front, so writing unknownFields first and
      // tag 1 last gives the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: RegistrationItem) {
        writer.writeBytes(value.unknownFields)
        if (value.type != rawstruct) MessageType.ADAPTER.encodeWithTag(writer, 6, value.type)
        if (value.address != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.address)
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.status)
        if (value.frequency != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.frequency)
        if (value.cmd_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.cmd_id)
        if (value.cmd_set != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.cmd_set)
      }

      // Locals start at the defaults, so any tag missing from the input decodes to its default
      // value; if a tag appears twice, the later value wins.
      override fun decode(reader: ProtoReader): RegistrationItem {
        var cmd_set: Int = 0
        var cmd_id: Int = 0
        var frequency: Int = 0
        var status: Boolean = false
        var address: String = ""
        var type: MessageType = rawstruct
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> cmd_set = ProtoAdapter.UINT32.decode(reader)
            2 -> cmd_id = ProtoAdapter.UINT32.decode(reader)
            3 -> frequency = ProtoAdapter.UINT32.decode(reader)
            4 -> status = ProtoAdapter.BOOL.decode(reader)
            5 -> address = ProtoAdapter.STRING.decode(reader)
            // An unrecognised enum number, such as 7, leaves type at its previous value and is
            // stored as a varint unknown field, so encoding the message again still emits it.
            6 -> try {
              type = MessageType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return RegistrationItem(
          cmd_set = cmd_set,
          cmd_id = cmd_id,
          frequency = frequency,
          status = status,
          address = address,
          type = type,
          unknownFields = unknownFields
        )
      }

      // Removes only the unknown bytes; every known field, including address, is kept as it is.
      override fun redact(value: RegistrationItem): RegistrationItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body against a fresh Builder and builds it; any field body does not set keeps its
     * default.
     */
    inline fun build(body: Builder.() -> Unit): RegistrationItem = Builder().apply(body).build()
  }
}
