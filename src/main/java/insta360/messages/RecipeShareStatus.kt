/*
 * Holds the outcome of sharing a recipe, a numeric share id and a Status, as an immutable proto3
 * message, and supplies the Wire adapter that reads and writes it. Callers build instances with
 * the Builder, the inline build DSL, the constructor or copy(). The adapter's encodedSize, forward
 * encode and reverse encode all skip a zero share_id and an UNKNOWN status. The adapter's decode
 * keeps unread tags and unmapped status numbers in unknownFields, so they are written out again on
 * the next encode.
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

/**
 * share_id is UINT32 on the wire but a signed Int here, so an id above Int.MAX_VALUE decodes to a
 * negative number.
 */
public class RecipeShareStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "shareId",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val share_id: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.RecipeShareStatus${'$'}Status#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val status: Status = Status.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RecipeShareStatus, RecipeShareStatus.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.share_id = share_id
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecipeShareStatus) return false
    // Unknown fields are compared first, so messages whose share_id and status match can still be
    // unequal.
    if (unknownFields != other.unknownFields) return false
    if (share_id != other.share_id) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached value 0 doubles as "not computed", so a hash that really is 0 is recalculated on
    // each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + share_id.hashCode()
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """share_id=$share_id"""
    result += """status=$status"""
    return result.joinToString(prefix = "RecipeShareStatus{", separator = ", ", postfix = "}")
  }

  public fun copy(
    share_id: Int = this.share_id,
    status: Status = this.status,
    unknownFields: ByteString = this.unknownFields
  ): RecipeShareStatus = RecipeShareStatus(share_id, status, unknownFields)

  /**
   * Builder fields start at the proto3 defaults, so a Builder with nothing set builds a message
   * that encodes to no bytes beyond its unknown fields.
   */
  public class Builder : Message.Builder<RecipeShareStatus, Builder>() {
    @JvmField
    public var share_id: Int = 0

    @JvmField
    public var status: Status = Status.UNKNOWN

    public fun share_id(share_id: Int): Builder {
      this.share_id = share_id
      return this
    }

    public fun status(status: Status): Builder {
      this.status = status
      return this
    }

    public override fun build(): RecipeShareStatus = RecipeShareStatus(
      share_id = share_id,
      status = status,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Wire numbers 0 to 3 map to these constants; fromValue returns null for any other, for example
   * 4.
   */
  public enum class Status(
    public override val `value`: Int
  ) : WireEnum {
    UNKNOWN(0),
    SUCCESS(1),
    FAIL(2),
    RECEIVING(3),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Status> = object : EnumAdapter<Status>(
        type = Status::class,
        syntax = Syntax.PROTO_3,
        identity = UNKNOWN
      ) {
        override fun fromValue(`value`: Int): Status? = Status.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Status? = when (value) {
        0 -> UNKNOWN
        1 -> SUCCESS
        2 -> FAIL
        3 -> RECEIVING
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RecipeShareStatus> = object : ProtoAdapter<RecipeShareStatus>(
      FieldEncoding.LENGTH_DELIMITED,
      RecipeShareStatus::class,
      "type.googleapis.com/insta360.messages.RecipeShareStatus",
      Syntax.PROTO_3,
      null,
      "commands/recipe_share_status.proto"
    ) {
      public override fun encodedSize(`value`: RecipeShareStatus): Int {
        var size = value.unknownFields.size
        // Only zero is skipped, so a negative share_id is still sized and written, and as an
        // unsigned varint it takes five bytes.
        if (value.share_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.share_id)
        if (value.status != Status.UNKNOWN) size += Status.ADAPTER.encodedSizeWithTag(2, value.status)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: RecipeShareStatus) {
        if (value.share_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.share_id)
        if (value.status != Status.UNKNOWN) Status.ADAPTER.encodeWithTag(writer, 2, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // Written in reverse field order because ReverseProtoWriter prepends, which leaves tag 1
      // first in the finished bytes, as in the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: RecipeShareStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.status != Status.UNKNOWN) Status.ADAPTER.encodeWithTag(writer, 2, value.status)
        if (value.share_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.share_id)
      }

      public override fun decode(reader: ProtoReader): RecipeShareStatus {
        var share_id: Int = 0
        var status: Status = Status.UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> share_id = ProtoAdapter.UINT32.decode(reader)
            // A status number such as 9 has no constant, so the adapter throws; the catch records
            // 9 as a varint unknown field on tag 2, and status stays UNKNOWN.
            2 -> try {
              status = Status.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return RecipeShareStatus(
          share_id = share_id,
          status = status,
          unknownFields = unknownFields
        )
      }

      // Redaction clears only the unknown fields; share_id and status are kept.
      public override fun redact(`value`: RecipeShareStatus): RecipeShareStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Fills a fresh Builder in a lambda, for example build { share_id = 5; status = Status.SUCCESS
     * }, and returns the built message.
     */
    public inline fun build(body: Builder.() -> Unit): RecipeShareStatus = Builder().apply(body).build()
  }
}
