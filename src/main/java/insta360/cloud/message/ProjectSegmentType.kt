/*
 * A proto3 enum of project segment kinds for Wire, with Edit(0) as the default that is left off
 * the wire.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ProjectSegmentType(
  override val value: Int
) : WireEnum {
  Edit(0),
  Snap(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProjectSegmentType> = object : EnumAdapter<ProjectSegmentType>(
        ProjectSegmentType::class, Syntax.PROTO_3,
        Edit) {
      override fun fromValue(value: Int): ProjectSegmentType? = ProjectSegmentType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ProjectSegmentType? = when (value) {
      0 -> Edit
      1 -> Snap
      else -> null
    }
  }
}
