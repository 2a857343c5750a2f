/*
 * Converts the result code of a template-list reply between wire numbers 0 to 4 and constants.
 * Decoding runs through the adapter into fromValue, so constant values and when branches must stay
 * in step.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TemplateListResponseError(override val value: Int) : WireEnum {
  TEMPLATE_LIST_RESPONSE_UNKNOWN(0),
  TEMPLATE_LIST_RESPONSE_SUCCESS(1),
  TEMPLATE_LIST_RESPONSE_FAIL(2),
  TEMPLATE_LIST_RESPONSE_NO_NETWORK(3),
  TEMPLATE_LIST_RESPONSE_PHOTO_TRANSFER_FAILED(4);

  companion object {
    /**
     * The identity is the UNKNOWN constant at 0, not SUCCESS at 1, so an unset proto3 field reads
     * as unknown.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TemplateListResponseError> = object : EnumAdapter<TemplateListResponseError>(
        TemplateListResponseError::class,
        Syntax.PROTO_3,
        TEMPLATE_LIST_RESPONSE_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): TemplateListResponseError? = TemplateListResponseError.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): TemplateListResponseError? = when (value) {
      0 -> TEMPLATE_LIST_RESPONSE_UNKNOWN
      1 -> TEMPLATE_LIST_RESPONSE_SUCCESS
      2 -> TEMPLATE_LIST_RESPONSE_FAIL
      3 -> TEMPLATE_LIST_RESPONSE_NO_NETWORK
      4 -> TEMPLATE_LIST_RESPONSE_PHOTO_TRANSFER_FAILED
      else -> null
    }
  }
}
