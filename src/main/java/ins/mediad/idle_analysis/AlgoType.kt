/*
 * Maps the AI algorithm kinds to their protobuf integer numbers and back; ADAPTER gives Wire a
 * ProtoAdapter that resolves decoded numbers through fromValue, with ALGO_TYPE_UNSPECIFIED(0) as
 * the proto3 default.
 */
package ins.mediad.idle_analysis

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * 定义AI服务的类型枚举，表示不同的AI处理算法类型。
 * 每个枚举值对应不同类型的AI任务。
 */
public enum class AlgoType(
  override val `value`: Int,
) : WireEnum {
  ALGO_TYPE_UNSPECIFIED(0),
  ALGO_TYPE_APEI(1),
  ALGO_TYPE_CLIP(2),
  ALGO_TYPE_PLANE35(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AlgoType> = object : EnumAdapter<AlgoType>(
      AlgoType::class, 
      Syntax.PROTO_3, 
      ALGO_TYPE_UNSPECIFIED
    ) {
      override fun fromValue(`value`: Int): AlgoType? = AlgoType.fromValue(value)
    }

    /**
     * Returns null for any number outside 0..3, e.g. fromValue(4) is null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): AlgoType? = when (value) {
      0 -> ALGO_TYPE_UNSPECIFIED
      1 -> ALGO_TYPE_APEI
      2 -> ALGO_TYPE_CLIP
      3 -> ALGO_TYPE_PLANE35
      else -> null
    }
  }
}
