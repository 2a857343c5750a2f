/*
 * Defines the HightLight protobuf message, which holds one enum field, source, plus any
 * unrecognised bytes, together with the Wire adapter that converts it to and from the wire format.
 * Instances come from the constructor, copy, or Builder. ADAPTER writes source under tag 1 only
 * when it is not TRIGGER_UI, and it carries unknownFields through a decode and re-encode.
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

public class HightLight(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.HightLight${'$'}TriggerSourceHighlight#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val source: TriggerSourceHighlight = TriggerSourceHighlight.TRIGGER_UI,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<HightLight, HightLight.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.source = source
    // Copying unknownFields into the builder keeps bytes this class cannot read when the message
    // is rebuilt.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HightLight) return false
    // Two messages with the same source but different unrecognised bytes compare unequal.
    if (unknownFields != other.unknownFields) return false
    return source == other.source
  }

  public override fun hashCode(): Int {
    // hashCode is a cached field from Message, and 0 means not yet computed. A hash that really is
    // 0 is therefore recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + source.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """source=$source"""
    return result.joinToString(prefix = "HightLight{", separator = ", ", postfix = "}")
  }

  public fun copy(source: TriggerSourceHighlight = this.source, unknownFields: ByteString =
      this.unknownFields): HightLight = HightLight(source, unknownFields)

  public enum class TriggerSourceHighlight(
    override val `value`: Int,
  ) : WireEnum {
    TRIGGER_UI(0),
    TRIGGER_Q_BUTTON(1),
    ;

    public companion object {
      /**
       * TRIGGER_UI is the identity value, matching the default that the message omits when
       * encoding.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<TriggerSourceHighlight> = object : EnumAdapter<TriggerSourceHighlight>(
        TriggerSourceHighlight::class,
        Syntax.PROTO_3,
        TRIGGER_UI) {
        override fun fromValue(`value`: Int): TriggerSourceHighlight? =
            TriggerSourceHighlight.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): TriggerSourceHighlight? = when (value) {
        0 -> TRIGGER_UI
        1 -> TRIGGER_Q_BUTTON
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<HightLight> = object : ProtoAdapter<HightLight>(
      FieldEncoding.LENGTH_DELIMITED, 
      HightLight::class, 
      "type.googleapis.com/insta360.messages.HightLight", 
      Syntax.PROTO_3, 
      null, 
      "hight_light.proto"
    ) {
      public override fun encodedSize(`value`: HightLight): Int {
        var size = value.unknownFields.size
        // TRIGGER_UI adds nothing because it is the proto3 default. TRIGGER_Q_BUTTON adds two
        // bytes: one for the tag-1 key and one for varint 1.
        if (value.source != TriggerSourceHighlight.TRIGGER_UI) size +=
            TriggerSourceHighlight.ADAPTER.encodedSizeWithTag(1, value.source)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: HightLight) {
        if (value.source != TriggerSourceHighlight.TRIGGER_UI) TriggerSourceHighlight.ADAPTER.encodeWithTag(writer, 1, value.source)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: HightLight) {
        // ReverseProtoWriter fills its output from the end. Writing unknownFields first therefore
        // places them after tag 1, the same layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.source != TriggerSourceHighlight.TRIGGER_UI) TriggerSourceHighlight.ADAPTER.encodeWithTag(writer, 1, value.source)
      }

      public override fun decode(reader: ProtoReader): HightLight {
        // Starting at the default means a message without tag 1 decodes to TRIGGER_UI.
        var source: TriggerSourceHighlight = TriggerSourceHighlight.TRIGGER_UI
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              source = TriggerSourceHighlight.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return HightLight(source, unknownFields)
      }

      // Redaction drops only unknownFields and keeps source.
      public override fun redact(`value`: HightLight): HightLight = value.copy(unknownFields =
          ByteString.EMPTY)
    }

    /**
     * Runs body on a fresh Builder and then builds, for example build {
     * source(TriggerSourceHighlight.TRIGGER_Q_BUTTON) }.
     */
    public inline fun build(body: Builder.() -> Unit): HightLight {
      return Builder().apply(body).build() 
    }
  }

  public class Builder : Message.Builder<HightLight, Builder>() {
    @JvmField
    public var source: TriggerSourceHighlight = TriggerSourceHighlight.TRIGGER_UI

    public fun source(source: TriggerSourceHighlight): Builder = apply {
      this.source = source
    }

    /**
     * buildUnknownFields returns the bytes gathered through addUnknownFields, so a newBuilder
     * round trip keeps them.
     */
    public override fun build(): HightLight = HightLight(
      source = source,
      unknownFields = buildUnknownFields()
    )
  }
}
