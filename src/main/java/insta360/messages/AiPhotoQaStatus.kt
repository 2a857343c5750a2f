package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiPhotoQaStatus(
  override val value: Int
) : WireEnum {
  AI_PHOTO_QA_STATUS_UNKNOWN(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiPhotoQaStatus> = object : EnumAdapter<AiPhotoQaStatus>(
      AiPhotoQaStatus::class,
      Syntax.PROTO_3,
      AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN
    ) {
      override fun fromValue(value: Int): AiPhotoQaStatus? = AiPhotoQaStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiPhotoQaStatus? = entries.firstOrNull { it.value == value }
  }
}
