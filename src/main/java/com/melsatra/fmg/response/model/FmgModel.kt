package com.melsatra.fmg.response.model

/**
 * The gimbal's setting and mode types. Each carries the number the gimbal uses for it: the callers read them from the
 * gimbal's answers (findByValue, nativeValueOf) and the driver writes that number back out. No file names their values,
 * so none are listed here: any number the gimbal sends is kept as it is.
 */
class FmgModel private constructor() {

    /** One setting as the gimbal numbers it; two of the same type and number are equal. */
    abstract class DeviceValue(val value: Int) {
        override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as DeviceValue).value == value
        override fun hashCode() = javaClass.hashCode() * 31 + value
        override fun toString() = "${javaClass.simpleName}($value)"
    }

    /** Reads a type from the gimbal's number: findByValue for a field's value, nativeValueOf for an on/off flag. */
    abstract class Values<T : DeviceValue>(private val make: (Int) -> T) {
        fun findByValue(value: Int): T = make(value)
        fun nativeValueOf(value: Int): T = make(value)
    }

    class PtzMode(value: Int) : DeviceValue(value) { companion object : Values<PtzMode>(::PtzMode) }
    class PtzFollowSpeed(value: Int) : DeviceValue(value) { companion object : Values<PtzFollowSpeed>(::PtzFollowSpeed) }
    class PtzRcSpeed(value: Int) : DeviceValue(value) { companion object : Values<PtzRcSpeed>(::PtzRcSpeed) }
    class PtzZoomSpeed(value: Int) : DeviceValue(value) { companion object : Values<PtzZoomSpeed>(::PtzZoomSpeed) }
    class PtzRcHorizontalDir(value: Int) : DeviceValue(value) { companion object : Values<PtzRcHorizontalDir>(::PtzRcHorizontalDir) }
    class PtzRcVerticalDir(value: Int) : DeviceValue(value) { companion object : Values<PtzRcVerticalDir>(::PtzRcVerticalDir) }
    class PtzSoundMode(value: Int) : DeviceValue(value) { companion object : Values<PtzSoundMode>(::PtzSoundMode) }
    class PtzHvMode(value: Int) : DeviceValue(value) { companion object : Values<PtzHvMode>(::PtzHvMode) }
    class PtzSwitchModeWay(value: Int) : DeviceValue(value) { companion object : Values<PtzSwitchModeWay>(::PtzSwitchModeWay) }
    class PtzMotorStrength(value: Int) : DeviceValue(value) { companion object : Values<PtzMotorStrength>(::PtzMotorStrength) }
    class PtzRoll360(value: Int) : DeviceValue(value) { companion object : Values<PtzRoll360>(::PtzRoll360) }
    class PtzQuickStart(value: Int) : DeviceValue(value) { companion object : Values<PtzQuickStart>(::PtzQuickStart) }
    class PtzPitchLed(value: Int) : DeviceValue(value) { companion object : Values<PtzPitchLed>(::PtzPitchLed) }
    class PtzEnableSaveHv(value: Int) : DeviceValue(value) { companion object : Values<PtzEnableSaveHv>(::PtzEnableSaveHv) }
    class PtzSurroundShoot(value: Int) : DeviceValue(value) { companion object : Values<PtzSurroundShoot>(::PtzSurroundShoot) }
    class PtzTrackSensitivityMode(value: Int) : DeviceValue(value) { companion object : Values<PtzTrackSensitivityMode>(::PtzTrackSensitivityMode) }
    class PtzHandDrag(value: Int) : DeviceValue(value) { companion object : Values<PtzHandDrag>(::PtzHandDrag) }
    class PtzRecMode(value: Int) : DeviceValue(value) { companion object : Values<PtzRecMode>(::PtzRecMode) }
    class PtzGrfState(value: Int) : DeviceValue(value) { companion object : Values<PtzGrfState>(::PtzGrfState) }
    class PtzBaksetballMode(value: Int) : DeviceValue(value) { companion object : Values<PtzBaksetballMode>(::PtzBaksetballMode) }
    class PtzBaksetballState(value: Int) : DeviceValue(value) { companion object : Values<PtzBaksetballState>(::PtzBaksetballState) }
    class PtzBaksetballTransition(value: Int) : DeviceValue(value) { companion object : Values<PtzBaksetballTransition>(::PtzBaksetballTransition) }
    class PtzAiTrackerStandbyMode(value: Int) : DeviceValue(value) { companion object : Values<PtzAiTrackerStandbyMode>(::PtzAiTrackerStandbyMode) }
    class PtzAiTrackerOnePlamShoot(value: Int) : DeviceValue(value) { companion object : Values<PtzAiTrackerOnePlamShoot>(::PtzAiTrackerOnePlamShoot) }
    class PtzAiTrackerAutoStandbyTime(value: Int) : DeviceValue(value) { companion object : Values<PtzAiTrackerAutoStandbyTime>(::PtzAiTrackerAutoStandbyTime) }
}
