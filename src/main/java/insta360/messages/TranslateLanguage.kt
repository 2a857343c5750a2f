/*
 * Lists the translation language codes 0 to 8 for Wire proto3 messages, with TRANSLATE_LANG_AUTO
 * at 0 as the adapter's default. ADAPTER decodes through fromValue, which holds the only table of
 * values.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class TranslateLanguage(
  override val `value`: Int
) : WireEnum {
  TRANSLATE_LANG_AUTO(0),
  TRANSLATE_LANG_ZH(1),
  TRANSLATE_LANG_EN(2),
  TRANSLATE_LANG_JA(3),
  TRANSLATE_LANG_KO(4),
  TRANSLATE_LANG_DE(5),
  TRANSLATE_LANG_ES(6),
  TRANSLATE_LANG_FR(7),
  TRANSLATE_LANG_IT(8),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TranslateLanguage> = object : EnumAdapter<TranslateLanguage>(
      TranslateLanguage::class, 
      Syntax.PROTO_3, 
      TRANSLATE_LANG_AUTO
    ) {
      // Overrides the adapter's hook so that decoding uses the same when table as Java and Kotlin
      // callers of fromValue.
      override fun fromValue(`value`: Int): TranslateLanguage? = TranslateLanguage.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): TranslateLanguage? = when (value) {
      0 -> TRANSLATE_LANG_AUTO
      1 -> TRANSLATE_LANG_ZH
      2 -> TRANSLATE_LANG_EN
      3 -> TRANSLATE_LANG_JA
      4 -> TRANSLATE_LANG_KO
      5 -> TRANSLATE_LANG_DE
      6 -> TRANSLATE_LANG_ES
      7 -> TRANSLATE_LANG_FR
      // Codes above 8 return null, so a new language needs both a constant and a branch here.
      8 -> TRANSLATE_LANG_IT
      else -> null
    }
  }
}
