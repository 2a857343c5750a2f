/*
 * Converts the result code of a template-thumbnail reply between wire numbers 0 to 4 and
 * constants. Decoding runs through the adapter into fromValue, so values and when branches must
 * match.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TemplateThumbnailInfoError(override val value: Int) : WireEnum {
  TEMPLATE_THUMBNAIL_INFO_UNKNOWN(0),
  TEMPLATE_THUMBNAIL_INFO_SUCCESS(1),
  TEMPLATE_THUMBNAIL_INFO_FAIL(2),
  TEMPLATE_THUMBNAIL_INFO_NO_NETWORK(3),
  TEMPLATE_THUMBNAIL_INFO_DOWNLOAD_FAILED(4);

  companion object {
    /**
     * The identity is the UNKNOWN constant at 0, so an unset proto3 field reads as unknown rather
     * than as success.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TemplateThumbnailInfoError> = object : EnumAdapter<TemplateThumbnailInfoError>(
        TemplateThumbnailInfoError::class,
        Syntax.PROTO_3,
        TEMPLATE_THUMBNAIL_INFO_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): TemplateThumbnailInfoError? = TemplateThumbnailInfoError.fromValue(value)
    }

    /**
     * Numbers such as 5 or -1 return null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): TemplateThumbnailInfoError? = when (value) {
      0 -> TEMPLATE_THUMBNAIL_INFO_UNKNOWN
      1 -> TEMPLATE_THUMBNAIL_INFO_SUCCESS
      2 -> TEMPLATE_THUMBNAIL_INFO_FAIL
      3 -> TEMPLATE_THUMBNAIL_INFO_NO_NETWORK
      4 -> TEMPLATE_THUMBNAIL_INFO_DOWNLOAD_FAILED
      else -> null
    }
  }
}
