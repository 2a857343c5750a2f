/*
 * Keeps an auto standby time value given at construction and, when executed, passes it to the
 * driver's ptzAiTrackerAutoStandbyTime, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetAiTrackerAutoStandbyTimeCmd implements InstaCmdExe {

	private final FmgModel.PtzAiTrackerAutoStandbyTime standbyTime;

	public SetAiTrackerAutoStandbyTimeCmd(FmgModel.PtzAiTrackerAutoStandbyTime standbyTime) {
		// getClass throws NullPointerException for a null value, so construction fails at once
		// instead of at send time.
		standbyTime.getClass();
		this.standbyTime = standbyTime;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzAiTrackerAutoStandbyTime(standbyTime);
		}
		// With no driver, nothing is sent and null comes back.
		return null;
	}

}
