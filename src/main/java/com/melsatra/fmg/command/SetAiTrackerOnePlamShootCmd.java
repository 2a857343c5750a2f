/*
 * Keeps a one-palm-shoot setting given at construction and, when executed, passes it to the
 * driver's ptzAiTrackerOnePlamShoot, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetAiTrackerOnePlamShootCmd implements InstaCmdExe {

	private final FmgModel.PtzAiTrackerOnePlamShoot onePlamShoot;

	public SetAiTrackerOnePlamShootCmd(FmgModel.PtzAiTrackerOnePlamShoot onePlamShoot) {
		// getClass throws NullPointerException for a null setting, so construction fails at once
		// instead of at send time.
		onePlamShoot.getClass();
		this.onePlamShoot = onePlamShoot;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzAiTrackerOnePlamShoot(onePlamShoot);
		}
		// With no driver, nothing is sent and null comes back.
		return null;
	}

}
