/*
 * Asks the driver to cancel the upgrade; because that call gives back no value, the command
 * returns Kotlin's Unit instead.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

public final class CancelFmgUpgradeCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			driver.cancelFmgUpgrade();
			// A non-null Unit tells the caller the cancel went out; null below means there was no
			// driver.
			return Unit.INSTANCE;
		}
		return null;
	}

}
