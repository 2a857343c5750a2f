/*
 * Models a proto3 notification that holds one CardLocation enum under tag 1, with unrecognised
 * fields kept as raw bytes. The field uses identity omission, so STOR_CL_CAMERA is its default.
 * That value is never written to the wire, and decode returns it when tag 1 is absent, so both
 * cases read back the same. ADAPTER covers sizing, both encode directions, decode and redaction.
 * copy and the Builder produce changed instances of the otherwise read-only message.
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

class NotificationStorageLocationChange(
    location: insta360.messages.CardLocation = CardLocation.STOR_CL_CAMERA, 
    unknownFields: ByteString = ByteString.EMPTY
    ) : Message<NotificationStorageLocationChange, NotificationStorageLocationChange.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
      adapter = "insta360.messages.CardLocation#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
    )
    /**
     * This field is never null. STOR_CL_CAMERA here is indistinguishable from a message that did
     * not send tag 1.
     */
    @JvmField
    val location: insta360.messages.CardLocation = location

    override fun newBuilder(): Builder {
      val builder = Builder()
      builder.location = location
      builder.addUnknownFields(unknownFields)
      return builder
    }

    fun copy(
      location: insta360.messages.CardLocation = this.location,
      unknownFields: ByteString = this.unknownFields
    ): NotificationStorageLocationChange = NotificationStorageLocationChange(location, unknownFields)

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is NotificationStorageLocationChange) return false
      if (unknownFields != other.unknownFields) return false
      if (location != other.location) return false
      return true
    }

    override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        // Combines the unknown-bytes hash h and the enum hash e as h*37+e and caches the result in
        // the base slot. For example, h = 3 and e = 10 give 121.
        result = result * 37 + location.hashCode()
        hashCode = result
      }
      return result
    }

    override fun toString(): String {
      val result = mutableListOf<String>()
      // location is always printed, even at its default, unlike a list field that is skipped when
      // empty.
      result += """location=$location"""
      return result.joinToString(prefix = "NotificationStorageLocationChange{", separator = ", ", 
          postfix = "}")
    }

    companion object {
      private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER : ProtoAdapter<NotificationStorageLocationChange> = object :
            ProtoAdapter<NotificationStorageLocationChange>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationStorageLocationChange::class, 
            "type.googleapis.com/insta360.messages.NotificationStorageLocationChange", 
            Syntax.PROTO_3, 
            null, 
            "notifications/storage_location_change.proto"
        ) {
            // The default STOR_CL_CAMERA adds 0 bytes, matching the encoders, which skip it.
            override fun encodedSize(value: NotificationStorageLocationChange) = value.unknownFields.size +
                if (value.location != CardLocation.STOR_CL_CAMERA) insta360.messages.CardLocation.ADAPTER.encodedSizeWithTag(1, value.location) else 0

            override fun encode(writer: ReverseProtoWriter, value: NotificationStorageLocationChange) { 
                writer.writeBytes(value.unknownFields) 
                // Unknown bytes were written first so that, in the reverse writer's back-to-front
                // output, they come after the tag-1 field.
                if (value.location != CardLocation.STOR_CL_CAMERA) insta360.messages.CardLocation.ADAPTER.encodeWithTag(writer, 1, value.location) 
            }

            override fun encode(writer: ProtoWriter, value: NotificationStorageLocationChange) { 
                if (value.location != CardLocation.STOR_CL_CAMERA) insta360.messages.CardLocation.ADAPTER.encodeWithTag(writer, 1, value.location)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotificationStorageLocationChange { 
                  // Starting at the default makes a message without tag 1 decode to
                  // STOR_CL_CAMERA.
                  var location = CardLocation.STOR_CL_CAMERA
                  val token = reader.beginMessage()

                  loop@ while (true) {
                      when (val tag = reader.nextTag()) {
                          // If tag 1 appears more than once, each recognised value overwrites the
                          // earlier one, so the last one wins.
                          1 -> location = try {
                              insta360.messages.CardLocation.ADAPTER.decode(reader)
                          } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                              // A number with no CardLocation constant is kept as an unknown
                              // varint under tag 1, so re-encoding writes it back. continue skips
                              // the assignment. For example, tag 1 carrying a number outside the
                              // enum leaves location at STOR_CL_CAMERA and puts that number in
                              // unknownFields.
                              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                              continue@loop
                          }
                          -1 -> break@loop
                          else -> reader.readUnknownField(tag)
                      }
                  }

                  val unknownFields = reader.endMessageAndGetUnknownFields(token)

                  return NotificationStorageLocationChange (
                      location = location,
                      unknownFields = unknownFields
                  )
            }

            // Only the unknown bytes are removed; location is kept as it is.
            override fun redact(value: NotificationStorageLocationChange): NotificationStorageLocationChange = value.copy (
                unknownFields = ByteString.EMPTY
             )
        }
    }

    class Builder : Message.Builder<NotificationStorageLocationChange, Builder>() {
      @JvmField
      var location: insta360.messages.CardLocation = CardLocation.STOR_CL_CAMERA

      override fun build(): NotificationStorageLocationChange {

        // Whatever location the builder holds, the default included, is passed through unchanged.
        return NotificationStorageLocationChange(location, buildUnknownFields())
      }
    }
}
