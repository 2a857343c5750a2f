/*
 * Holds a proto3 start-pre-record command with a uint32 time and a trigger-source enum, and
 * converts it to and from protobuf bytes through Wire. Instances are immutable: newBuilder, copy
 * and the companion build helper each produce a new message and carry the unknown fields along.
 * The companion ADAPTER does the byte work. encode and encodedSize skip fields equal to their
 * defaults. decode starts from those defaults and overwrites only the tags it reads. It also keeps
 * enum codes it cannot map as unknown fields instead of dropping them.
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
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * OMIT_IDENTITY on both fields matches the adapter below, which leaves out a field equal to its
 * default (0 or TRIGGER_UI).
 */
class StartPreRec(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "preRecTime",
    schemaIndex = 0
  )
  @JvmField
  val pre_rec_time: kotlin.Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.StartPreRec${'$'}TriggerSourcePre#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val source: TriggerSourcePre = TriggerSourcePre.TRIGGER_UI,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartPreRec, StartPreRec.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the unknown bytes, so build() on the returned builder gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.pre_rec_time = pre_rec_time
    builder.source = source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part, so two messages with equal fields but different preserved unknown
   * bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartPreRec) return false
    if (unknownFields != other.unknownFields) return false
    if (pre_rec_time != other.pre_rec_time) return false
    if (source != other.source) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, and 0 means not yet computed, so a hash
   * that truly comes out as 0 is recomputed on each call.
   */
  override fun hashCode(): kotlin.Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + pre_rec_time.hashCode()
      result = result * 37 + source.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): kotlin.String {
    val result = mutableListOf<kotlin.String>()
    result += """pre_rec_time=$pre_rec_time"""
    result += """source=$source"""
    return result.joinToString(prefix = "StartPreRec{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep this message's values; redact relies on this to replace only the
   * unknown bytes.
   */
  fun copy(
    pre_rec_time: kotlin.Int = this.pre_rec_time,
    source: TriggerSourcePre = this.source,
    unknownFields: ByteString = this.unknownFields
  ): StartPreRec = StartPreRec(pre_rec_time, source, unknownFields)

  /**
   * Its defaults match the constructor's, so an untouched Builder builds a message equal to
   * StartPreRec().
   */
  class Builder : Message.Builder<StartPreRec, Builder>() {
    @JvmField
    var pre_rec_time: kotlin.Int = 0

    @JvmField
    var source: TriggerSourcePre = TriggerSourcePre.TRIGGER_UI

    fun pre_rec_time(pre_rec_time: kotlin.Int): Builder {
      this.pre_rec_time = pre_rec_time
      return this
    }

    fun source(source: TriggerSourcePre): Builder {
      this.source = source
      return this
    }

    // buildUnknownFields returns the bytes gathered by addUnknownFields, such as those newBuilder
    // copies in.
    override fun build(): StartPreRec {
      return StartPreRec(
        pre_rec_time = pre_rec_time,
        source = source,
        unknownFields = buildUnknownFields()
      )
    }
  }

  /**
   * TRIGGER_UI (0) is both the enum's identity value and the message field's default, so a source
   * of TRIGGER_UI is never written.
   */
  enum class TriggerSourcePre(
    override val value: Int
  ) : WireEnum {
    TRIGGER_UI(0),
    TRIGGER_Q_BUTTON(1),
    TRIGGER_SSQ_BUTTON(2);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<TriggerSourcePre> = object : EnumAdapter<TriggerSourcePre>(
        TriggerSourcePre::class,
        Syntax.PROTO_3,
        TRIGGER_UI
      ) {
        protected override fun fromValue(value: kotlin.Int): TriggerSourcePre? = TriggerSourcePre.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(value: kotlin.Int): TriggerSourcePre? = when (value) {
        0 -> TRIGGER_UI
        1 -> TRIGGER_Q_BUTTON
        2 -> TRIGGER_SSQ_BUTTON
        else -> null
      }
    }
  }

  companion object {
    /**
     * LENGTH_DELIMITED is the encoding for a message embedded in another, and the type URL
     * identifies this type, for example when it is packed into google.protobuf.Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<StartPreRec> = object : ProtoAdapter<StartPreRec>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartPreRec::class, 
      "type.googleapis.com/insta360.messages.StartPreRec", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_pre_rec.proto"
    ) {
      // Must agree with encode byte for byte. Example: pre_rec_time 5 costs one tag byte plus one
      // varint byte, so 2. TRIGGER_Q_BUTTON adds another 2. Defaults add 0.
      override fun encodedSize(value: StartPreRec): kotlin.Int {
        var size = value.unknownFields.size
        if (value.pre_rec_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.pre_rec_time)
        if (value.source != TriggerSourcePre.TRIGGER_UI) size += TriggerSourcePre.ADAPTER.encodedSizeWithTag(2, value.source)
        return size
      }

      // The forward writer emits tag 1, then tag 2, then the preserved unknown bytes.
      override fun encode(writer: ProtoWriter, value: StartPreRec) {
        if (value.pre_rec_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.pre_rec_time)
        if (value.source != TriggerSourcePre.TRIGGER_UI) TriggerSourcePre.ADAPTER.encodeWithTag(writer, 2, value.source)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so steps run in the opposite order to
      // give the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: StartPreRec) {
        writer.writeBytes(value.unknownFields)
        if (value.source != TriggerSourcePre.TRIGGER_UI) TriggerSourcePre.ADAPTER.encodeWithTag(writer, 2, value.source)
        if (value.pre_rec_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.pre_rec_time)
      }

      // The locals start at the proto3 defaults, so a missing tag keeps its default. If a tag
      // repeats, the last value read wins.
      override fun decode(reader: ProtoReader): StartPreRec {
        var pre_rec_time: kotlin.Int = 0
        var source: TriggerSourcePre = TriggerSourcePre.TRIGGER_UI
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> pre_rec_time = ProtoAdapter.UINT32.decode(reader)
            2 -> try {
              source = TriggerSourcePre.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no constant, such as 7, leaves source at TRIGGER_UI and is
              // stored as a varint unknown field under tag 2, so re-encoding still writes it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StartPreRec(
          pre_rec_time = pre_rec_time,
          source = source,
          unknownFields = unknownFields
        )
      }

      // Keeps both fields and drops only the unknown bytes.
      override fun redact(value: StartPreRec): StartPreRec = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Lets callers write StartPreRec.build { pre_rec_time = 5 }, which applies the block to a
     * fresh Builder and then builds it.
     */
    inline fun build(block: Builder.() -> kotlin.Unit): StartPreRec = Builder().apply(block).build()
  }
}
