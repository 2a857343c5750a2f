/*
 * Holds three Int32 fields and one ChannelLayout enum field as an immutable proto3 message, where
 * a field at its default (0 or ChannelLayout.NONE) is never written. Values change only through
 * copy() or newBuilder() followed by Builder.build(). ADAPTER converts instances to and from
 * protobuf bytes. Decoding starts from those defaults, overwrites them tag by tag and keeps
 * unrecognized tags as unknownFields, which both encoders write back out.
 */
package insta360.cloud.message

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
 * A zero or NONE value is omitted on the wire, so after decoding, a field sent as its default
 * reads the same as one that was never sent.
 */
class ExportInfoAudioEncodeOption(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 1,
    schemaIndex = 0
  )
  @JvmField
  val audioBitrate: Int = 0,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 2,
    schemaIndex = 1
  )
  @JvmField
  val sampleRate: Int = 0,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 3,
    schemaIndex = 2
  )
  @JvmField
  val nbSample: Int = 0,
  @field:WireField(
    adapter = "insta360.cloud.message.ChannelLayout#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 4,
    schemaIndex = 3
  )
  @JvmField
  val channelLayout: ChannelLayout = ChannelLayout.NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoAudioEncodeOption, ExportInfoAudioEncodeOption.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field, unknownFields included, into a fresh mutable Builder, so build() on an
   * untouched builder gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.audioBitrate = audioBitrate
    builder.sampleRate = sampleRate
    builder.nbSample = nbSample
    builder.channelLayout = channelLayout
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields takes part in equality, so two messages with the same four values still differ
   * if only one carries extra unrecognized bytes.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoAudioEncodeOption) return false
    if (unknownFields != other.unknownFields) return false
    if (audioBitrate != other.audioBitrate) return false
    if (sampleRate != other.sampleRate) return false
    if (nbSample != other.nbSample) return false
    if (channelLayout != other.channelLayout) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so a hash
   * that comes out as 0 is recomputed on every call. Each step is result * 37 + next and wraps on
   * Int overflow; for example, a running value of 2 followed by audioBitrate 3 gives 77.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + audioBitrate.hashCode()
      result = result * 37 + sampleRate.hashCode()
      result = result * 37 + nbSample.hashCode()
      result = result * 37 + channelLayout.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Prints all four fields even at their defaults, and leaves unknownFields out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "audioBitrate=${audioBitrate}"
    result += "sampleRate=${sampleRate}"
    result += "nbSample=${nbSample}"
    result += "channelLayout=${channelLayout}"
    return result.joinToString(prefix = "ExportInfoAudioEncodeOption{", separator = ", ", postfix =
        "}")
  }

  /**
   * Any argument left out keeps this message's value, unknownFields included.
   */
  fun copy(
    audioBitrate: Int = this.audioBitrate,
    sampleRate: Int = this.sampleRate,
    nbSample: Int = this.nbSample,
    channelLayout: ChannelLayout = this.channelLayout,
    unknownFields: ByteString = this.unknownFields
  ): ExportInfoAudioEncodeOption = ExportInfoAudioEncodeOption(audioBitrate, sampleRate, nbSample,
      channelLayout, unknownFields)

  class Builder : Message.Builder<ExportInfoAudioEncodeOption, Builder>() {
    @JvmField
    var audioBitrate: Int = 0

    @JvmField
    var sampleRate: Int = 0

    @JvmField
    var nbSample: Int = 0

    @JvmField
    var channelLayout: ChannelLayout = ChannelLayout.NONE

    // The builder's defaults match the constructor's, so build() with nothing set gives default
    // values; buildUnknownFields() supplies whatever addUnknownFields() collected.
    override fun build(): ExportInfoAudioEncodeOption =
        ExportInfoAudioEncodeOption(
      audioBitrate,
      sampleRate,
      nbSample,
      channelLayout,
      buildUnknownFields()
    )
  }

  companion object {
    /**
     * LENGTH_DELIMITED is how this message is framed when nested in another message; the type URL
     * names it when it is packed into a protobuf Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoAudioEncodeOption> = object :
        ProtoAdapter<ExportInfoAudioEncodeOption>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoAudioEncodeOption::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoAudioEncodeOption", 
      Syntax.PROTO_3, 
      null, "ins_export_information.proto"
    ) {
      // Sums the tagged size of each field the encoders will write, plus the raw unknown bytes,
      // and must skip exactly the defaults they skip. For example, audioBitrate 128 costs 1 key
      // byte plus a 2-byte varint, which is 3 bytes.
      override fun encodedSize(value: ExportInfoAudioEncodeOption): Int {
        var size = value.unknownFields.size
        if (value.audioBitrate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1,
            value.audioBitrate)
        if (value.sampleRate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2,
            value.sampleRate)
        if (value.nbSample != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.nbSample)
        if (value.channelLayout != ChannelLayout.NONE) size += ChannelLayout.ADAPTER.encodedSizeWithTag(4,
            value.channelLayout)
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfoAudioEncodeOption) {
        writer.writeBytes(value.unknownFields)
        if (value.channelLayout != ChannelLayout.NONE) ChannelLayout.ADAPTER.encodeWithTag(writer, 4,
            value.channelLayout)
        if (value.nbSample != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.nbSample)
        if (value.sampleRate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.sampleRate)
        if (value.audioBitrate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1,
            value.audioBitrate)
      }

      override fun encode(writer: ProtoWriter, value: ExportInfoAudioEncodeOption) {
        if (value.audioBitrate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1,
            value.audioBitrate)
        if (value.sampleRate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.sampleRate)
        if (value.nbSample != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.nbSample)
        if (value.channelLayout != ChannelLayout.NONE) ChannelLayout.ADAPTER.encodeWithTag(writer, 4,
            value.channelLayout)
        // Unknown bytes go after the known fields, so a ChannelLayout number that decode could not
        // match is written again under its original tag 4.
        writer.writeBytes(value.unknownFields)
      }

      // The locals start at the values an omitted field stands for, and a tag seen twice keeps its
      // last value.
      override fun decode(reader: ProtoReader): ExportInfoAudioEncodeOption {
        var audioBitrate: Int = 0
        var sampleRate: Int = 0
        var nbSample: Int = 0
        var channelLayout: ChannelLayout = ChannelLayout.NONE
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag() returns -1 once the message opened by beginMessage() has no more fields.
          if (tag == -1) break
          when (tag) {
            1 -> audioBitrate = ProtoAdapter.INT32.decode(reader)
            2 -> sampleRate = ProtoAdapter.INT32.decode(reader)
            3 -> nbSample = ProtoAdapter.INT32.decode(reader)
            // A number with no ChannelLayout constant leaves channelLayout at NONE and is stored
            // as a VARINT unknown field under tag 4, so re-encoding writes the same number back.
            4 -> try {
              channelLayout = ChannelLayout.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // The token from beginMessage() must be handed back here to close the message and collect
        // what readUnknownField() and addUnknownField() kept.
        return ExportInfoAudioEncodeOption(
          audioBitrate = audioBitrate,
          sampleRate = sampleRate,
          nbSample = nbSample,
          channelLayout = channelLayout,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clears only unknownFields and keeps all four known fields unchanged.
      override fun redact(value: ExportInfoAudioEncodeOption): ExportInfoAudioEncodeOption =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
