/*
 * Maps the integer result codes of an AI photo task response, a proto3 enum, to named constants
 * and back through Wire. ADAPTER encodes a constant as its value and decodes by calling fromValue.
 * fromValue returns null for any number that has no constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class GenerateAiPhotoPsTaskResponseError(override val value: Int) : WireEnum {
  GENERATE_AI_PHOTO_PS_TASK_UNKNOWN(0),

  GENERATE_AI_PHOTO_PS_TASK_SUCCESS(1),

  GENERATE_AI_PHOTO_PS_TASK_FAIL(2),

  GENERATE_AI_PHOTO_PS_TASK_NO_NETWORK(3),

  GENERATE_AI_PHOTO_PS_TASK_PHOTO_TRANSFER_FAILED(4),

  /**
   * The numbering skips 5 and jumps from 4 to 6, so fromValue(5) returns null.
   */
  GENERATE_AI_PHOTO_PS_TASK_BALANCE_NOT_ENOUGH(6),

  /**
   * 扣费失败
   */
  GENERATE_AI_PHOTO_PS_TASK_DEDUCTION_FAIL(7),

  /**
   * 传入的参数有误
   */
  GENERATE_AI_PHOTO_PS_TASK_PARAMETER_ILLEGAL(8),

  /**
   * 模板不合法
   */
  GENERATE_AI_PHOTO_PS_TASK_TEMPLATE_ILLEGAL(9),
  ;

  companion object {
    /**
     * GENERATE_AI_PHOTO_PS_TASK_UNKNOWN, value 0, is the identity constant. It is the proto3 zero
     * value, which Wire omits when encoding.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GenerateAiPhotoPsTaskResponseError> = object : EnumAdapter<GenerateAiPhotoPsTaskResponseError>(
      GenerateAiPhotoPsTaskResponseError::class,
      Syntax.PROTO_3,
      GENERATE_AI_PHOTO_PS_TASK_UNKNOWN
    ) {
      override fun fromValue(value: Int) = GenerateAiPhotoPsTaskResponseError.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): GenerateAiPhotoPsTaskResponseError? = when (value) {
      0 -> GENERATE_AI_PHOTO_PS_TASK_UNKNOWN
      1 -> GENERATE_AI_PHOTO_PS_TASK_SUCCESS
      2 -> GENERATE_AI_PHOTO_PS_TASK_FAIL
      3 -> GENERATE_AI_PHOTO_PS_TASK_NO_NETWORK
      4 -> GENERATE_AI_PHOTO_PS_TASK_PHOTO_TRANSFER_FAILED
      6 -> GENERATE_AI_PHOTO_PS_TASK_BALANCE_NOT_ENOUGH
      7 -> GENERATE_AI_PHOTO_PS_TASK_DEDUCTION_FAIL
      8 -> GENERATE_AI_PHOTO_PS_TASK_PARAMETER_ILLEGAL
      9 -> GENERATE_AI_PHOTO_PS_TASK_TEMPLATE_ILLEGAL
      else -> null
    }
  }
}
