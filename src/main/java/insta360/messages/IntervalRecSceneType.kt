/*
 * Lists the scene types an interval recording can use as a proto3 enum, each constant tied to a
 * wire number from 0 through 8, with DIY (0) as the adapter's default value. The companion ADAPTER
 * reads and writes these numbers through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class IntervalRecSceneType(
  override val `value`: Int,
) : WireEnum {
  INTERVAL_REC_SCENE_TYPE_DIY(0),
  INTERVAL_REC_SCENE_TYPE_VLOG(1),
  INTERVAL_REC_SCENE_TYPE_PET(2),
  INTERVAL_REC_SCENE_TYPE_RIDING(3),
  INTERVAL_REC_SCENE_TYPE_RUNNING(4),
  INTERVAL_REC_SCENE_TYPE_CHILD(5),
  INTERVAL_REC_SCENE_TYPE_BALL_GAME(6),
  INTERVAL_REC_SCENE_TYPE_DRIVE(7),
  INTERVAL_REC_SCENE_TYPE_COOK(8),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<IntervalRecSceneType> = object :
        EnumAdapter<IntervalRecSceneType>(
        IntervalRecSceneType::class,
        Syntax.PROTO_3,
        INTERVAL_REC_SCENE_TYPE_DIY
        ) {
      override fun fromValue(`value`: Int): IntervalRecSceneType? = IntervalRecSceneType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): IntervalRecSceneType? = when (value) {
      0 -> INTERVAL_REC_SCENE_TYPE_DIY
      1 -> INTERVAL_REC_SCENE_TYPE_VLOG
      2 -> INTERVAL_REC_SCENE_TYPE_PET
      3 -> INTERVAL_REC_SCENE_TYPE_RIDING
      4 -> INTERVAL_REC_SCENE_TYPE_RUNNING
      5 -> INTERVAL_REC_SCENE_TYPE_CHILD
      6 -> INTERVAL_REC_SCENE_TYPE_BALL_GAME
      7 -> INTERVAL_REC_SCENE_TYPE_DRIVE
      8 -> INTERVAL_REC_SCENE_TYPE_COOK
      else -> null
    }
  }
}
