/*
 * Assigns sparse proto3 integer codes, grouped in tens from 0 to 100, to twenty-one constants and
 * supplies the Wire enum adapter that maps them both ways, with kWorkout at 0 as the identity
 * value.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * The codes are not contiguous, so ordinal and value differ: kSteps has ordinal 2 but value 11,
 * and only value is written.
 */
enum class ItemIndex(override val value: Int) : WireEnum {
    kWorkout(0),
    kDistance(10),
    kSteps(11),
    kEnergyConsumption(20),
    kPowerInWatts(21),
    kRoute(30),
    kHeartRate(40),
    kPace(50),
    kSpeed(51),
    kAcceleration(52),
    kGear(53),
    kAccelerator(54),
    kBrake(55),
    kElevation(60),
    kSlope(61),
    kDirection(62),
    kCadence(70),
    kDateTime(80),
    kBendingAngle(90),
    kGravity(91),
    kModelCode(100),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ItemIndex> = object : EnumAdapter<ItemIndex>(ItemIndex::class, Syntax.PROTO_3, kWorkout) {
            override fun fromValue(value: Int): ItemIndex? = ItemIndex.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): ItemIndex? = when (value) {
            0 -> kWorkout
            10 -> kDistance
            11 -> kSteps
            20 -> kEnergyConsumption
            21 -> kPowerInWatts
            30 -> kRoute
            40 -> kHeartRate
            50 -> kPace
            51 -> kSpeed
            52 -> kAcceleration
            53 -> kGear
            54 -> kAccelerator
            55 -> kBrake
            60 -> kElevation
            61 -> kSlope
            62 -> kDirection
            70 -> kCadence
            80 -> kDateTime
            90 -> kBendingAngle
            91 -> kGravity
            100 -> kModelCode
            else -> null
        }
    }
}
