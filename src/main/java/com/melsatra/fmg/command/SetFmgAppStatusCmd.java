/*
 * Carries two short values, recording and touch, given at construction and passes them to the
 * driver's ptzSetAppStatus on execution.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgAppStatusCmd implements InstaCmdExe {

	private final short recording;
	private final short touch;

	public SetFmgAppStatusCmd(short recording, short touch) {
		this.recording = recording;
		this.touch = touch;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			// Order matters: recording first, then touch, and neither is range-checked here.
			return driver.ptzSetAppStatus(recording, touch);
		}
		return null;
	}

}
