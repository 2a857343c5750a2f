/*
 * Defines the proto3 request that carries one optional MissionParam to set, along with the Wire
 * adapter that sizes, encodes, decodes and redacts it. The adapter only puts tag 1 around the
 * nested parameter and leaves its contents to MissionParam.ADAPTER. Unrecognized tags are kept in
 * unknownFields and written back after the parameter. Builder and newBuilder pass the value
 * between the builder's param and the message's param_.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class MissionSetParamReq(
  @field:WireField(
    adapter = "insta360.messages.fc.MissionParam#ADAPTER",
    declaredName = "param",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  var param_: MissionParam? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<MissionSetParamReq, MissionSetParamReq.Builder>(MissionSetParamReq.ADAPTER, unknownFields) {
  override fun newBuilder(): MissionSetParamReq.Builder {
    val builder = MissionSetParamReq.Builder()
    // The builder receives the same MissionParam object, not a copy.
    builder.param = this.param_
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  fun copy(param_: MissionParam? = this.param_, unknownFields: ByteString = this.unknownFields): MissionSetParamReq {
    return MissionSetParamReq(param_, unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    } else if (other !is MissionSetParamReq) {
      return false
    } else {
      val req = other as MissionSetParamReq
      // A request whose param_ is null is not equal to one holding an empty MissionParam, and only
      // the second one writes tag 1 to the wire.
      return this.unknownFields == req.unknownFields && this.param_ == req.param_
    }
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = this.unknownFields.hashCode()
      // A null param_ contributes 0.
      result = result * 37 + (if (this.param_ != null) this.param_.hashCode() else 0)
      this.hashCode = result
    }

    return result
  }

  override fun toString(): String {
    val result = ArrayList<String>()
    if (this.param_ != null) {
      result.add("param_=" + this.param_)
    }

    // When param_ is null, the text is just MissionSetParamReq{}.
    return result.joinToString(", ", "MissionSetParamReq{", "}")
  }

  class Builder : Message.Builder<MissionSetParamReq, MissionSetParamReq.Builder>() {
    @JvmField
    var param: MissionParam? = null
    override fun build(): MissionSetParamReq {
      // Extra bytes given to the builder with addUnknownFields come back through
      // buildUnknownFields into the new request.
      return MissionSetParamReq(param_ = this.param, unknownFields = this.buildUnknownFields())
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L
    lateinit var ADAPTER: ProtoAdapter<MissionSetParamReq>

    init {
      ADAPTER = object : ProtoAdapter<MissionSetParamReq>(FieldEncoding.LENGTH_DELIMITED, MissionSetParamReq::class, "type.googleapis.com/insta360.messages.fc.MissionSetParamReq", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
        // Only a non-null param_ is counted, so a request with no parameter and no unknown bytes
        // has size 0.
        override fun encodedSize(value: MissionSetParamReq): Int {
          var size = value.unknownFields.size
          if (value.param_ != null) {
            // The size is one key byte, then a length varint, then the nested bytes. A 200-byte
            // parameter adds 1 + 2 + 200 = 203, because 200 needs a two-byte varint.
            size += MissionParam.ADAPTER.encodedSizeWithTag(1, value.param_)
          }

          return size
        }

        // The reverse writer takes the unknown fields first.
        override fun encode(writer: ReverseProtoWriter, value: MissionSetParamReq) {
          writer.writeBytes(value.unknownFields)
          if (value.param_ != null) {
            MissionParam.ADAPTER.encodeWithTag(writer, 1, value.param_)
          }
        }

        // The parameter comes first and the unknown bytes last, the same byte order the reverse
        // encoder produces.
        override fun encode(writer: ProtoWriter, value: MissionSetParamReq) {
          if (value.param_ != null) {
            MissionParam.ADAPTER.encodeWithTag(writer, 1, value.param_)
          }

          writer.writeBytes(value.unknownFields)
        }

        override fun decode(reader: ProtoReader): MissionSetParamReq {
          // The token from beginMessage must be passed back to endMessageAndGetUnknownFields when
          // tag -1 ends this message.
          val token = reader.beginMessage()
          var param: MissionParam? = null

          while (true) {
            val tag = reader.nextTag()
            if (tag == -1) {
              return MissionSetParamReq(param_ = param, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            if (tag == 1) {
              // If tag 1 repeats, the last parameter replaces the earlier one instead of merging
              // with it.
              param = MissionParam.ADAPTER.decode(reader)
            } else {
              reader.readUnknownField(tag)
            }
          }
        }

        override fun redact(value: MissionSetParamReq): MissionSetParamReq {
          // The nested parameter is redacted by MissionParam.ADAPTER, a null stays null, and this
          // request's unknown bytes are dropped.
          return MissionSetParamReq(param_ = if (value.param_ != null) MissionParam.ADAPTER.redact(value.param_!!) else null, unknownFields = ByteString.EMPTY)
        }
      }
    }
  }
}
