/*
 * Carries one short action code given at construction and passes it to the driver's ptzAction on
 * execution, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgActionCmd implements InstaCmdExe {

	private final short action;

	public SetFmgActionCmd(short action) {
		this.action = action;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			// The code is passed through as given, with no range check here.
			return driver.ptzAction(action);
		}
		return null;
	}

}
