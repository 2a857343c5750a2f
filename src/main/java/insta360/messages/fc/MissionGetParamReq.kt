/*
 * Defines a proto3 request message with one boolean flag, get_all_param, and the Wire adapter that
 * turns it into protobuf bytes and back. Instances come from the constructor, from copy or from
 * Builder, and newBuilder maps the flag back into Builder's allParam. The companion's init block
 * assigns ADAPTER before any instance exists, and the constructor hands it to Message, which uses
 * it to encode, decode and redact. Bytes under unrecognized tags stay in unknownFields, which
 * count in equals and hashCode and are written out by both encoders.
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

class MissionGetParamReq(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "getAllParam",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  var get_all_param: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<MissionGetParamReq, MissionGetParamReq.Builder>(MissionGetParamReq.ADAPTER, unknownFields) {
  override fun newBuilder(): MissionGetParamReq.Builder {
    val builder = MissionGetParamReq.Builder()
    // Builder calls the flag allParam, so this line maps get_all_param onto it. Unknown fields are
    // copied as well, so a rebuilt message writes them out again.
    builder.allParam = this.get_all_param
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  /**
   * Any argument left out keeps this instance's value, so copy(true) reuses the same unknownFields
   * bytes.
   */
  fun copy(get_all_param: Boolean = this.get_all_param, unknownFields: ByteString = this.unknownFields): MissionGetParamReq {
    return MissionGetParamReq(get_all_param, unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    } else if (other !is MissionGetParamReq) {
      return false
    } else {
      val req = other as MissionGetParamReq
      // Two requests with the same flag but different unknown bytes are not equal.
      return this.unknownFields == req.unknownFields && this.get_all_param == req.get_all_param
    }
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      // When there are no unknown bytes, the result is ByteString.EMPTY.hashCode() * 37 plus the
      // Boolean hash, which is 1231 for true and 1237 for false.
      result = this.unknownFields.hashCode() * 37 + this.get_all_param.hashCode()
      this.hashCode = result
    }

    return result
  }

  override fun toString(): String {
    val result = ArrayList<String>()
    // The flag is always printed, even when it is false and so absent on the wire.
    result.add("get_all_param=" + this.get_all_param)
    return result.joinToString(", ", "MissionGetParamReq{", "}")
  }

  class Builder : Message.Builder<MissionGetParamReq, MissionGetParamReq.Builder>() {
    @JvmField
    var allParam: Boolean = false
    override fun build(): MissionGetParamReq {
      // buildUnknownFields returns whatever was given to addUnknownFields, so a builder made by
      // newBuilder keeps the original extra bytes.
      return MissionGetParamReq(get_all_param = this.allParam, unknownFields = this.buildUnknownFields())
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L
    lateinit var ADAPTER: ProtoAdapter<MissionGetParamReq>

    init {
      // The field is OMIT_IDENTITY, so false is never written. A default request with no unknown
      // bytes encodes to zero bytes.
      ADAPTER = object : ProtoAdapter<MissionGetParamReq>(FieldEncoding.LENGTH_DELIMITED, MissionGetParamReq::class, "type.googleapis.com/insta360.messages.fc.MissionGetParamReq", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
        override fun encodedSize(value: MissionGetParamReq): Int {
          var size = value.unknownFields.size
          if (value.get_all_param) {
            // Tag 1 with varint wire type needs one key byte, and a bool takes one byte, so true
            // adds 2 to the size.
            size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.get_all_param)
          }

          return size
        }

        // The reverse writer takes the unknown fields first and the fields from last to first.
        override fun encode(writer: ReverseProtoWriter, value: MissionGetParamReq) {
          writer.writeBytes(value.unknownFields)
          if (value.get_all_param) {
            ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.get_all_param)
          }
        }

        // Fields come first and unknown bytes last, which is the same byte order the reverse
        // encoder ends up with.
        override fun encode(writer: ProtoWriter, value: MissionGetParamReq) {
          if (value.get_all_param) {
            ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.get_all_param)
          }

          writer.writeBytes(value.unknownFields)
        }

        override fun decode(reader: ProtoReader): MissionGetParamReq {
          val token = reader.beginMessage()
          var getAllParam = false

          while (true) {
            val tag = reader.nextTag()
            if (tag == -1) {
              // Tag -1 marks the end of this message. endMessageAndGetUnknownFields returns the
              // bytes that readUnknownField collected under the token from beginMessage.
              return MissionGetParamReq(getAllParam, reader.endMessageAndGetUnknownFields(token))
            }

            if (tag == 1) {
              // If tag 1 appears more than once, the last value wins.
              getAllParam = ProtoAdapter.BOOL.decode(reader)!!
            } else {
              reader.readUnknownField(tag)
            }
          }
        }

        override fun redact(value: MissionGetParamReq): MissionGetParamReq {
          // Redaction keeps the flag and drops only the unknown bytes.
          return MissionGetParamReq(get_all_param = value.get_all_param,  unknownFields = ByteString.EMPTY)
        }
      }
    }
  }
}
