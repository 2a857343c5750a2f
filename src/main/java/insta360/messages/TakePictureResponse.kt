/*
 * Holds one optional Photo and three ordered Photo lists under tags 2 to 4, along with the Wire
 * adapter that reads and writes them as protobuf. Decoding appends each occurrence of a list tag
 * to a mutable list. The constructor then passes those lists through immutableCopyOf before
 * storing them in the annotated properties. Encoding writes the single photo only when it is
 * non-null and writes each list element as its own tagged entry, carrying unknown bytes through
 * untouched. Builder, copy and redact all rebuild through the constructor, so every path stores
 * lists the same way.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * The list arguments are plain parameters, not properties, so that each one can pass through
 * immutableCopyOf before it is stored in the annotated property of the same name.
 */
class TakePictureResponse(
   @field:WireField(
      tag = 1,
      adapter = "insta360.messages.Photo#ADAPTER",
      schemaIndex = 0,
      label = WireField.Label.OMIT_IDENTITY
   )
   @JvmField
   val image: Photo? = null,
   aeb_images: List<Photo> = emptyList(),
   burst_images: List<Photo> = emptyList(),
   pano_images: List<Photo> = emptyList(),
   unknownFields: ByteString = ByteString.EMPTY
) : Message<TakePictureResponse, TakePictureResponse.Builder>(ADAPTER, unknownFields) {
   @field:WireField(
      tag = 2,
      adapter = "insta360.messages.Photo#ADAPTER",
      jsonName = "aebImages",
      schemaIndex = 1,
      label = WireField.Label.REPEATED
   )
   /**
    * The field name passed here labels the list being copied, which keeps the stored list
    * independent of the caller's list argument.
    */
   @JvmField
   val aeb_images: List<Photo> = immutableCopyOf("aeb_images", aeb_images)

   @field:WireField(
      tag = 3,
      adapter = "insta360.messages.Photo#ADAPTER",
      jsonName = "burstImages",
      schemaIndex = 2,
      label = WireField.Label.REPEATED
   )
   @JvmField
   val burst_images: List<Photo> = immutableCopyOf("burst_images", burst_images)

   @field:WireField(
      tag = 4,
      adapter = "insta360.messages.Photo#ADAPTER",
      jsonName = "panoImages",
      schemaIndex = 3,
      label = WireField.Label.REPEATED
   )
   @JvmField
   val pano_images: List<Photo> = immutableCopyOf("pano_images", pano_images)

   /**
    * The stored lists are handed to the builder as the same objects; replacing a builder list and
    * calling build() sends it through the constructor again.
    */
   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.image = this.image
      builder.aebImages = this.aeb_images
      builder.burstImages = this.burst_images
      builder.panoImages = this.pano_images
      builder.addUnknownFields(this.unknownFields)
      return builder
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is TakePictureResponse) return false
      if (this.unknownFields != other.unknownFields) return false
      if (this.image != other.image) return false
      if (this.aeb_images != other.aeb_images) return false
      if (this.burst_images != other.burst_images) return false
      if (this.pano_images != other.pano_images) return false
      return true
   }

   override fun hashCode(): Int {
      // List hashes depend on element order, so the same photos in a different order give a
      // different hash and also compare unequal in equals.
      var result = this.hashCode
      if (result == 0) {
         result = this.unknownFields.hashCode()
         result = result * 37 + (this.image?.hashCode() ?: 0)
         result = result * 37 + this.aeb_images.hashCode()
         result = result * 37 + this.burst_images.hashCode()
         result = result * 37 + this.pano_images.hashCode()
         super.hashCode = result
      }
      return result
   }

   override fun toString(): String {
      val result = mutableListOf<String>()
      // A null image and empty lists are left out, so a default instance prints as
      // TakePictureResponse{}.
      if (this.image != null) result += """image=$image"""
      if (this.aeb_images.isNotEmpty()) result += """aeb_images=$aeb_images"""
      if (this.burst_images.isNotEmpty()) result += """burst_images=$burst_images"""
      if (this.pano_images.isNotEmpty()) result += """pano_images=$pano_images"""
      return result.joinToString(prefix = "TakePictureResponse{", separator = ", ", postfix = "}")
   }

   fun copy(
      image: Photo? = this.image,
      aeb_images: List<Photo> = this.aeb_images,
      burst_images: List<Photo> = this.burst_images,
      pano_images: List<Photo> = this.pano_images,
      unknownFields: ByteString = this.unknownFields
   ): TakePictureResponse = TakePictureResponse(image, aeb_images, burst_images, pano_images,
      unknownFields)

   /**
    * Fields start at the message defaults; build() passes them through the constructor, so built
    * messages hold their own stored lists.
    */
   class Builder : Message.Builder<TakePictureResponse, Builder>() {
      @JvmField
      var image: Photo? = null

      @JvmField
      var aebImages: List<Photo> = emptyList()

      @JvmField
      var burstImages: List<Photo> = emptyList()

      @JvmField
      var panoImages: List<Photo> = emptyList()

      override fun build(): TakePictureResponse = TakePictureResponse(
         this.image,
         this.aebImages,
         this.burstImages,
         this.panoImages,
         buildUnknownFields()
      )
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<TakePictureResponse> = object : ProtoAdapter<TakePictureResponse>(
         FieldEncoding.LENGTH_DELIMITED,
         TakePictureResponse::class,
         "type.googleapis.com/insta360.messages.TakePictureResponse",
         Syntax.PROTO_3,
         null,
         "commands/take_picture.proto"
      ) {
         override fun encodedSize(`value`: TakePictureResponse): Int {
            // An empty list adds 0 bytes. Each element adds a tag, a length prefix and its Photo
            // body; for example, two burst photos of 10 bytes each add 2 × (1 + 1 + 10) = 24
            // bytes.
            var result = value.unknownFields.size
            if (value.image != null) result += Photo.ADAPTER.encodedSizeWithTag(1, value.image)
            result += Photo.ADAPTER.asRepeated().encodedSizeWithTag(2, value.aeb_images)
            result += Photo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.burst_images)
            result += Photo.ADAPTER.asRepeated().encodedSizeWithTag(4, value.pano_images)
            return result
         }

         // Fields go in last to first so the reverse-filled buffer ends up ordered image, aeb,
         // burst, pano, followed by unknown bytes, the same as the forward encoder.
         override fun encode(writer: ReverseProtoWriter, `value`: TakePictureResponse) {
            writer.writeBytes(value.unknownFields)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.pano_images)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.burst_images)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.aeb_images)
            if (value.image != null) Photo.ADAPTER.encodeWithTag(writer, 1, value.image)
         }

         override fun encode(writer: ProtoWriter, `value`: TakePictureResponse) {
            if (value.image != null) Photo.ADAPTER.encodeWithTag(writer, 1, value.image)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.aeb_images)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.burst_images)
            Photo.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.pano_images)
            writer.writeBytes(value.unknownFields)
         }

         override fun decode(reader: ProtoReader): TakePictureResponse {
            var image: Photo? = null
            val aeb_images = mutableListOf<Photo>()
            val burst_images = mutableListOf<Photo>()
            val pano_images = mutableListOf<Photo>()
            // Photos are appended in arrival order, so each list keeps wire order even when tags
            // of different lists interleave; a second tag 1 replaces the first image.
            val unknownFields = reader.forEachTag { tag -> when (tag) {
               1 -> image = Photo.ADAPTER.decode(reader)
               2 -> aeb_images.add(Photo.ADAPTER.decode(reader))
               3 -> burst_images.add(Photo.ADAPTER.decode(reader))
               4 -> pano_images.add(Photo.ADAPTER.decode(reader))
               else -> reader.readUnknownField(tag)
            } }
            // The decoder's mutable lists are handed to the constructor, which stores them through
            // immutableCopyOf.
            return TakePictureResponse(
               image = image,
               aeb_images = aeb_images,
               burst_images = burst_images,
               pano_images = pano_images,
               unknownFields = unknownFields
            )
         }

         // Each photo, whether single or in a list, is redacted through Photo.ADAPTER, keeping
         // list length and order, and unknown bytes are dropped.
         override fun redact(`value`: TakePictureResponse): TakePictureResponse = value.copy(
            image = value.image?.let(Photo.ADAPTER::redact),
            aeb_images = value.aeb_images.redactElements(Photo.ADAPTER),
            burst_images = value.burst_images.redactElements(Photo.ADAPTER),
            pano_images = value.pano_images.redactElements(Photo.ADAPTER),
            unknownFields = ByteString.EMPTY
         )
      }

      private const val serialVersionUID: Long = 0L
   }
}
