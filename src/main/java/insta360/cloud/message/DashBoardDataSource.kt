/*
 * Declares a proto3 enum of eight data sources, numbered 0–7, plus a Wire adapter that maps
 * between wire numbers and constants. kNaitve (0) is the identity value passed to the adapter as
 * the default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class DashBoardDataSource(
  override val value: Int
) : WireEnum {
  kNaitve(0),
  kGarmin(1),
  kTbox(2),
  kAppleHealth(3),
  kIGPSport(4),
  kGaoChi(5),
  kInsGPS(6),
  kGpsTrack(7);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DashBoardDataSource> = object : EnumAdapter<DashBoardDataSource>(
      DashBoardDataSource::class,
      Syntax.PROTO_3,
      kNaitve
    ) {
      // A null from fromValue makes EnumAdapter report the number as not found instead of guessing
      // a constant.
      override fun fromValue(value: Int): DashBoardDataSource? = DashBoardDataSource.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DashBoardDataSource? = when (value) {
      0 -> kNaitve
      1 -> kGarmin
      2 -> kTbox
      3 -> kAppleHealth
      4 -> kIGPSport
      5 -> kGaoChi
      6 -> kInsGPS
      7 -> kGpsTrack
      else -> null
    }
  }
}
