/*
 * Declares a proto3 enum of five cutscene kinds, numbered 0–4, together with the Wire adapter that
 * reads and writes them by number. CUTSCENE_NONE (0) is the identity value used as the proto3
 * default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class CutsceneType(
  override val value: Int
) : WireEnum {
  CUTSCENE_NONE(0),
  CUTSCENE_LOTTIE(1),
  CUTSCENE_PANO(2),
  CUTSCENE_MEISHE(3),
  CUTSCENE_OTHERS(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CutsceneType> = object : EnumAdapter<CutsceneType>(
      CutsceneType::class,
      Syntax.PROTO_3,
      CUTSCENE_NONE
    ) {
      // Delegates to fromValue, so any number outside 0–4 makes EnumAdapter report the constant as
      // not found.
      override fun fromValue(value: Int): CutsceneType? = CutsceneType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): CutsceneType? = when (value) {
      0 -> CUTSCENE_NONE
      1 -> CUTSCENE_LOTTIE
      2 -> CUTSCENE_PANO
      3 -> CUTSCENE_MEISHE
      4 -> CUTSCENE_OTHERS
      else -> null
    }
  }
}
