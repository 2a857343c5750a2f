/*
 * Carries an array of doubles given at construction and passes it to the driver's ptzSetMidCal on
 * execution, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgMidCalCmd implements InstaCmdExe {

	private final double[] euler;

	public SetFmgMidCalCmd(double[] euler) {
		// Throws NullPointerException on a null array; the length is not checked.
		euler.getClass();
		// The field holds the caller's array, not a copy.
		this.euler = euler;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzSetMidCal(euler);
		}
		return null;
	}

}
