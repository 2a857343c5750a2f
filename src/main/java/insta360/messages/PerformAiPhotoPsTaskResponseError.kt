/*
 * Gives eleven result constants the wire integers 0 to 10 and provides a proto3 Wire adapter with
 * an integer lookup. The adapter writes each constant's value when encoding and resolves integers
 * through fromValue when decoding, so the two tables must list identical numbers.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PerformAiPhotoPsTaskResponseError(
  override val value: Int
) : WireEnum {
  PERFORM_AI_PHOTO_PS_TASK_UNKNOWN(0),

  PERFORM_AI_PHOTO_PS_TASK_SUCCESS(1),

  PERFORM_AI_PHOTO_PS_TASK_FAIL(2),

  PERFORM_AI_PHOTO_PS_TASK_NO_NETWORK(3),

  PERFORM_AI_PHOTO_PS_TASK_RESULT_DOWNLOAD_FAIL(4),

  PERFORM_AI_PHOTO_PS_TASK_CONTENT_INVALID(5),

  PERFORM_AI_PHOTO_PS_TASK_BALANCE_NOT_ENOUGH(6),

  PERFORM_AI_PHOTO_PS_TASK_DEDUCTION_FAIL(7),

  PERFORM_AI_PHOTO_PS_TASK_PARAMETER_ILLEGAL(8),

  PERFORM_AI_PHOTO_PS_TASK_TEMPLATE_ILLEGAL(9),

  PERFORM_AI_PHOTO_PS_TASK_CONTENT_ILLEGAL(10);

  companion object {
    /**
     * PERFORM_AI_PHOTO_PS_TASK_UNKNOWN, value 0, is passed as the identity constant, so the proto3
     * default is that constant rather than SUCCESS, which is 1.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<PerformAiPhotoPsTaskResponseError> = object : EnumAdapter<PerformAiPhotoPsTaskResponseError>(
      PerformAiPhotoPsTaskResponseError::class,
      Syntax.PROTO_3,
      PERFORM_AI_PHOTO_PS_TASK_UNKNOWN
    ) {
      override fun fromValue(value: Int): PerformAiPhotoPsTaskResponseError? = PerformAiPhotoPsTaskResponseError.fromValue(value)
    }

    /**
     * Resolves by exact match: 6 gives PERFORM_AI_PHOTO_PS_TASK_BALANCE_NOT_ENOUGH, while 11 or
     * any negative number gives null.
     */
    @JvmStatic
    fun fromValue(value: Int): PerformAiPhotoPsTaskResponseError? = when (value) {
      0 -> PERFORM_AI_PHOTO_PS_TASK_UNKNOWN
      1 -> PERFORM_AI_PHOTO_PS_TASK_SUCCESS
      2 -> PERFORM_AI_PHOTO_PS_TASK_FAIL
      3 -> PERFORM_AI_PHOTO_PS_TASK_NO_NETWORK
      4 -> PERFORM_AI_PHOTO_PS_TASK_RESULT_DOWNLOAD_FAIL
      5 -> PERFORM_AI_PHOTO_PS_TASK_CONTENT_INVALID
      6 -> PERFORM_AI_PHOTO_PS_TASK_BALANCE_NOT_ENOUGH
      7 -> PERFORM_AI_PHOTO_PS_TASK_DEDUCTION_FAIL
      8 -> PERFORM_AI_PHOTO_PS_TASK_PARAMETER_ILLEGAL
      9 -> PERFORM_AI_PHOTO_PS_TASK_TEMPLATE_ILLEGAL
      10 -> PERFORM_AI_PHOTO_PS_TASK_CONTENT_ILLEGAL
      else -> null
    }
  }
}
