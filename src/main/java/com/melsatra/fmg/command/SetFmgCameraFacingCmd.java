/*
 * Carries one short value given at construction and passes it to the driver's ptzSetCameraFacing
 * on execution, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgCameraFacingCmd implements InstaCmdExe {

	private final short frame;

	public SetFmgCameraFacingCmd(short frame) {
		this.frame = frame;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			// The value goes through as given, with no range check here.
			return driver.ptzSetCameraFacing(frame);
		}
		return null;
	}

}
