/*
 * Translates mission states, 0 to 2, between enum constants and wire integers for proto3 Wire
 * messages, with decoding routed through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class MissionState(
  override val value: Int
) : WireEnum {
  DEACTIVATE(0),
  ACTIVATE(1),
  BEGIN(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionState> = object : EnumAdapter<MissionState>(
      MissionState::class,
      Syntax.PROTO_3,
      DEACTIVATE
    ) {
      override fun fromValue(value: Int) = MissionState.fromValue(value)
    }

    /**
     * Only 0, 1 and 2 map to a constant, and anything else yields null.
     */
    @JvmStatic
    fun fromValue(value: Int): MissionState? = when (value) {
      0 -> DEACTIVATE
      1 -> ACTIVATE
      2 -> BEGIN
      else -> null
    }
  }
}
