/*
 * Models a proto3 message of nine boolean gimbal flags and the Wire adapter that turns it to and
 * from bytes. Decoding reads tags into local flags and passes them to the constructor. Encoding
 * writes only the flags that are true, in tag order, followed by any unknown bytes kept from
 * decoding. The Builder, copy and newBuilder move the same nine values plus the unknown bytes
 * between instances, so a decode-then-encode round trip keeps fields this schema does not know.
 * Equality and hashing cover the nine flags and the unknown bytes.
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
 * Each flag maps to a fixed tag from 1 to 9. OMIT_IDENTITY means a false flag is left off the wire
 * and decodes as false when absent, so false and missing cannot be told apart. unknownFields holds
 * the raw bytes of any other tag so they survive re-encoding.
 */
class GimbalStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "rollLimit",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var roll_limit : Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "pitchLimit",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var pitch_limit : Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "yawLimit",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var yaw_limit : Boolean = false,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  var stall : Boolean = false,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  var sleep : Boolean = false,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "overTemp",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  var over_temp : Boolean = false,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "underTemp",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  var under_temp : Boolean = false,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  var imbalance : Boolean = false,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  var shutdown : Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalStatus, GimbalStatus.Builder>(ADAPTER, unknownFields) {
  // Returns a new instance in which each argument defaults to the current value, so copy(stall =
  // true) changes one flag and keeps the other flags and the unknown bytes.
  fun copy(
    roll_limit: Boolean = this.roll_limit,
    pitch_limit: Boolean = this.pitch_limit,
    yaw_limit: Boolean = this.yaw_limit,
    stall: Boolean = this.stall,
    sleep: Boolean = this.sleep,
    over_temp: Boolean = this.over_temp,
    under_temp: Boolean = this.under_temp,
    imbalance: Boolean = this.imbalance,
    shutdown: Boolean = this.shutdown,
    unknownFields: ByteString = this.unknownFields
  ): GimbalStatus = GimbalStatus(roll_limit, pitch_limit, yaw_limit, stall, sleep, over_temp,
      under_temp, imbalance, shutdown, unknownFields)

  // Two messages with the same flags but different unknown bytes are not equal, because
  // unknownFields is compared like any other field.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GimbalStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (roll_limit != other.roll_limit) return false
    if (pitch_limit != other.pitch_limit) return false
    if (yaw_limit != other.yaw_limit) return false
    if (stall != other.stall) return false
    if (sleep != other.sleep) return false
    if (over_temp != other.over_temp) return false
    if (under_temp != other.under_temp) return false
    if (imbalance != other.imbalance) return false
    if (shutdown != other.shutdown) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Every field hashed here is also compared in equals. Adding a field to one method without
      // the other breaks the rule that equal messages hash alike, which hash sets and maps rely
      // on.
      result = result * 37 + roll_limit.hashCode()
      result = result * 37 + pitch_limit.hashCode()
      result = result * 37 + yaw_limit.hashCode()
      result = result * 37 + stall.hashCode()
      result = result * 37 + sleep.hashCode()
      result = result * 37 + over_temp.hashCode()
      result = result * 37 + under_temp.hashCode()
      result = result * 37 + imbalance.hashCode()
      result = result * 37 + shutdown.hashCode()
      hashCode = result
    }
    return result
  }

  // Copies each snake_case field into the Builder's camelCase field and carries the unknown bytes,
  // which build() returns through buildUnknownFields(), so newBuilder().build() equals the
  // original.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.rollLimit = roll_limit
    builder.pitchLimit = pitch_limit
    builder.yawLimit = yaw_limit
    builder.stall = stall
    builder.sleep = sleep
    builder.overTemp = over_temp
    builder.underTemp = under_temp
    builder.imbalance = imbalance
    builder.shutdown = shutdown
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Lists all nine flags whether true or false, but not the unknown bytes. An all-false message
  // prints as GimbalStatus{roll_limit=false, pitch_limit=false, ..., shutdown=false}.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """roll_limit=$roll_limit"""
    result += """pitch_limit=$pitch_limit"""
    result += """yaw_limit=$yaw_limit"""
    result += """stall=$stall"""
    result += """sleep=$sleep"""
    result += """over_temp=$over_temp"""
    result += """under_temp=$under_temp"""
    result += """imbalance=$imbalance"""
    result += """shutdown=$shutdown"""
    return result.joinToString(prefix = "GimbalStatus{", separator = ", ", postfix = "}")
  }

  // Mutable staging object whose flags all start false. build() passes them to the constructor by
  // position, so the argument order must stay matched to the constructor's parameter order.
  class Builder : Message.Builder<GimbalStatus, Builder>() {
    @JvmField
    var rollLimit: Boolean = false

    @JvmField
    var pitchLimit: Boolean = false

    @JvmField
    var yawLimit: Boolean = false

    @JvmField
    var stall: Boolean = false

    @JvmField
    var sleep: Boolean = false

    @JvmField
    var overTemp: Boolean = false

    @JvmField
    var underTemp: Boolean = false

    @JvmField
    var imbalance: Boolean = false

    @JvmField
    var shutdown: Boolean = false

    override fun build(): GimbalStatus = GimbalStatus(rollLimit, pitchLimit, yawLimit, stall, sleep,
        overTemp, underTemp, imbalance, shutdown, buildUnknownFields())
  }

  companion object {
    /**
     * One adapter is handed to every instance through the Message constructor. LENGTH_DELIMITED is
     * the wire type used when this message is nested in another, and the type URL names the
     * message when it is packed into a google.protobuf.Any.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<GimbalStatus> = object :
        ProtoAdapter<GimbalStatus>(FieldEncoding.LENGTH_DELIMITED, GimbalStatus::class,
        "type.googleapis.com/insta360.messages.GimbalStatus", Syntax.PROTO_3, null,
        "gimbal_status.proto") {
      // Sums the tag-plus-value sizes of the true flags only, plus the unknown bytes. With only
      // stall true and no unknown bytes the result is 2: one byte for the key of tag 4 and one for
      // the value. It must stay in step with encode, or a length prefix written by an outer
      // message would be wrong.
      override fun encodedSize(value: GimbalStatus): Int {
        var size = value.unknownFields.size
        if (value.roll_limit) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.roll_limit)
        if (value.pitch_limit) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.pitch_limit)
        if (value.yaw_limit) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.yaw_limit)
        if (value.stall) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.stall)
        if (value.sleep) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.sleep)
        if (value.over_temp) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.over_temp)
        if (value.under_temp) size += ProtoAdapter.BOOL.encodedSizeWithTag(7, value.under_temp)
        if (value.imbalance) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.imbalance)
        if (value.shutdown) size += ProtoAdapter.BOOL.encodedSizeWithTag(9, value.shutdown)
        return size
      }

      // Writes the true flags in ascending tag order, then appends the unknown bytes unchanged
      // after them.
      override fun encode(writer: ProtoWriter, value: GimbalStatus) {
        if (value.roll_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.roll_limit)
        if (value.pitch_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pitch_limit)
        if (value.yaw_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.yaw_limit)
        if (value.stall) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.stall)
        if (value.sleep) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.sleep)
        if (value.over_temp) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.over_temp)
        if (value.under_temp) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.under_temp)
        if (value.imbalance) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.imbalance)
        if (value.shutdown) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.shutdown)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields from the last tag to the first.
      override fun encode(writer: ReverseProtoWriter, value: GimbalStatus) {
        // This writer prepends each write, so the bytes end up as tags 1 to 9 followed by the
        // unknown bytes, the same layout the forward encode produces.
        writer.writeBytes(value.unknownFields)
        if (value.shutdown) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.shutdown)
        if (value.imbalance) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.imbalance)
        if (value.under_temp) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.under_temp)
        if (value.over_temp) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.over_temp)
        if (value.sleep) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.sleep)
        if (value.stall) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.stall)
        if (value.yaw_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.yaw_limit)
        if (value.pitch_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pitch_limit)
        if (value.roll_limit) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.roll_limit)
      }

      // Every flag starts false so that an absent tag decodes as false.
      override fun decode(reader: ProtoReader): GimbalStatus {
        var roll_limit: Boolean = false
        var pitch_limit: Boolean = false
        var yaw_limit: Boolean = false
        var stall: Boolean = false
        var sleep: Boolean = false
        var over_temp: Boolean = false
        var under_temp: Boolean = false
        var imbalance: Boolean = false
        var shutdown: Boolean = false
        val token = reader.beginMessage()
        while (true) {
          // nextTag returns -1 at the end of this message. A repeated tag overwrites the earlier
          // value, so the last one wins, and any tag outside 1 to 9 is kept by readUnknownField.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> roll_limit = ProtoAdapter.BOOL.decode(reader)
            2 -> pitch_limit = ProtoAdapter.BOOL.decode(reader)
            3 -> yaw_limit = ProtoAdapter.BOOL.decode(reader)
            4 -> stall = ProtoAdapter.BOOL.decode(reader)
            5 -> sleep = ProtoAdapter.BOOL.decode(reader)
            6 -> over_temp = ProtoAdapter.BOOL.decode(reader)
            7 -> under_temp = ProtoAdapter.BOOL.decode(reader)
            8 -> imbalance = ProtoAdapter.BOOL.decode(reader)
            9 -> shutdown = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields takes the token from beginMessage and is reached only
        // after the loop sees -1. It returns the bytes collected for the unknown tags.
        return GimbalStatus(
          roll_limit = roll_limit,
          pitch_limit = pitch_limit,
          yaw_limit = yaw_limit,
          stall = stall,
          sleep = sleep,
          over_temp = over_temp,
          under_temp = under_temp,
          imbalance = imbalance,
          shutdown = shutdown,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Keeps all nine flags, since none is marked redacted, and drops only the unknown bytes.
      override fun redact(value: GimbalStatus): GimbalStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version number for Java serialization of the message class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
