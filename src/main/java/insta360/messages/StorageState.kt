/*
 * Holds one snapshot of five storage-related protobuf fields and converts it to and from the
 * proto3 wire format through the Wire library. The constructor, copy and Builder all produce
 * immutable instances, and ADAPTER is the single codec used for every encode, decode, size and
 * redact call. A field equal to its default (the constructor's enum default or zero) is left off
 * the wire, so decoding a missing tag restores that same default. Tags the decoder does not
 * recognise, and enum numbers it cannot map, are kept in unknownFields and written back on
 * re-encode.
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
 * OMIT_IDENTITY means a value is written only when it differs from the default given in this
 * constructor. The uint64 fields are held in a Kotlin Long, so a wire value above Long.MAX_VALUE
 * appears here as a negative number but still encodes back to the same bytes.
 */
@kotlin.Suppress("DEPRECATION")
class StorageState(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CardState#ADAPTER",
    jsonName = "cardState",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val card_state: CardState = CardState.STOR_CS_PASS,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "freeSpace",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val free_space: Long = 0L,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "totalSpace",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val total_space: Long = 0L,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.CardLocation#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val location: CardLocation = CardLocation.STOR_CL_CAMERA,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "cardSpec",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val card_spec: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StorageState, StorageState.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the retained unknown-field bytes, so building the returned builder
   * without changes yields an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.card_state = card_state
    builder.free_space = free_space
    builder.total_space = total_space
    builder.location = location
    builder.card_spec = card_spec
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StorageState) return false
    // Unknown-field bytes take part in equality, so two messages with the same five fields but
    // different unrecognised data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (card_state != other.card_state) return false
    if (free_space != other.free_space) return false
    if (total_space != other.total_space) return false
    if (location != other.location) return false
    if (card_spec != other.card_spec) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // The hash is cached in the base class field, where 0 means "not yet computed", so a message
    // whose hash really is 0 is recomputed on each call. Each step multiplies by 37 before adding
    // the next field in declaration order, so reordering these lines changes every hash.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + card_state.hashCode()
      result = result * 37 + free_space.hashCode()
      result = result * 37 + total_space.hashCode()
      result = result * 37 + location.hashCode()
      result = result * 37 + card_spec.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Prints all five fields, even at their defaults, but never the unknown-field bytes.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """card_state=$card_state"""
    result += """free_space=$free_space"""
    result += """total_space=$total_space"""
    result += """location=$location"""
    result += """card_spec=$card_spec"""
    return result.joinToString(prefix = "StorageState{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value, including unknownFields, which lets redact
   * replace only the unknown bytes.
   */
  fun copy(
    card_state: CardState = this.card_state,
    free_space: Long = this.free_space,
    total_space: Long = this.total_space,
    location: CardLocation = this.location,
    card_spec: Long = this.card_spec,
    unknownFields: ByteString = this.unknownFields
  ): StorageState = StorageState(card_state, free_space, total_space, location, card_spec,
      unknownFields)

  /**
   * Mutable counterpart for step-by-step construction. Its fields start at the same defaults as
   * the constructor, so an untouched Builder builds the all-default message.
   */
  class Builder : Message.Builder<StorageState, Builder>() {
    @JvmField
    var card_state: CardState = CardState.STOR_CS_PASS

    @JvmField
    var free_space: Long = 0L

    @JvmField
    var total_space: Long = 0L

    @JvmField
    var location: CardLocation = CardLocation.STOR_CL_CAMERA

    @JvmField
    var card_spec: Long = 0L

    // buildUnknownFields returns whatever bytes were added through addUnknownFields, such as those
    // copied in by newBuilder.
    override fun build(): StorageState = StorageState(
      card_state = card_state,
      free_space = free_space,
      total_space = total_space,
      location = location,
      card_spec = card_spec,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Proto3 codec for this type, registered under the type URL and source file name given here.
     * LENGTH_DELIMITED is how this message is framed when nested inside another message.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<StorageState> = object : ProtoAdapter<StorageState>(
      FieldEncoding.LENGTH_DELIMITED, 
      StorageState::class, 
      "type.googleapis.com/insta360.messages.StorageState", 
      Syntax.PROTO_3, 
      null, 
      "storage.proto"
    ) {
      override fun encodedSize(value: StorageState): Int {
        // Must match both encode methods byte for byte. It starts from the raw unknown bytes and
        // adds each field under the same default test. For example, free_space = 300 costs one tag
        // byte plus a two-byte varint, which is 3 bytes, while free_space = 0 costs nothing.
        var size = value.unknownFields.size
        if (value.card_state != CardState.STOR_CS_PASS) size += CardState.ADAPTER.encodedSizeWithTag(1, value.card_state)
        if (value.free_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.free_space)
        if (value.total_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.total_space)
        if (value.location != CardLocation.STOR_CL_CAMERA) size += CardLocation.ADAPTER.encodedSizeWithTag(4, value.location)
        if (value.card_spec != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5, value.card_spec)
        return size
      }

      // Writes fields in ascending tag order, skipping defaults, and appends the unknown bytes
      // last.
      override fun encode(writer: ProtoWriter, value: StorageState) {
        if (value.card_state != CardState.STOR_CS_PASS) CardState.ADAPTER.encodeWithTag(writer, 1, value.card_state)
        if (value.free_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.free_space)
        if (value.total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.total_space)
        if (value.location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 4, value.location)
        if (value.card_spec != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.card_spec)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards. The steps therefore run in
      // reverse, with the unknown bytes first and then tags 5 down to 1, so the output has the
      // same byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: StorageState) {
        writer.writeBytes(value.unknownFields)
        if (value.card_spec != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.card_spec)
        if (value.location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 4, value.location)
        if (value.total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.total_space)
        if (value.free_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.free_space)
        if (value.card_state != CardState.STOR_CS_PASS) CardState.ADAPTER.encodeWithTag(writer, 1, value.card_state)
      }

      override fun decode(reader: ProtoReader): StorageState {
        // Each local starts at its field default, so a tag absent from the input leaves the
        // default. If a tag appears more than once, the last value read wins.
        var card_state: CardState = CardState.STOR_CS_PASS
        var free_space: Long = 0L
        var total_space: Long = 0L
        var location: CardLocation = CardLocation.STOR_CL_CAMERA
        var card_spec: Long = 0L
        // forEachTag visits every tag up to the end of this message. It returns the bytes of all
        // fields passed to readUnknownField or addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number with no matching CardState constant throws. Catching it stores the raw
            // number as a varint unknown field, which leaves card_state at its default while the
            // number survives a re-encode.
            1 -> try {
              card_state = CardState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> free_space = ProtoAdapter.UINT64.decode(reader)
            3 -> total_space = ProtoAdapter.UINT64.decode(reader)
            // Same fallback as tag 1, applied to CardLocation.
            4 -> try {
              location = CardLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> card_spec = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StorageState(
          card_state = card_state,
          free_space = free_space,
          total_space = total_space,
          location = location,
          card_spec = card_spec,
          unknownFields = unknownFields
        )
      }

      // No field here is marked redacted, so redaction keeps all five values and drops only the
      // unknown bytes.
      override fun redact(value: StorageState): StorageState = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed identifier for Java serialization of this Serializable message type.
     */
    private const val serialVersionUID: Long = 0L
  }
}
