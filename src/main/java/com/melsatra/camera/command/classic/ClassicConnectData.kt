/*
 * Immutable value pairing the isBleProxy and mIsHeartBeatEnable boolean flags.
 */
package com.melsatra.camera.command.classic

data class ClassicConnectData(
    val isBleProxy: Boolean,
    val mIsHeartBeatEnable: Boolean,
)
