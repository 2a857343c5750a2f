/*
 * Keeps one state value given at construction and, when executed, queries the driver's
 * ptzGetRunControl with it, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgRunControlCmd implements InstaCmdExe {

	private final FmgModel.PtzGrfState state;

	public GetFmgRunControlCmd(FmgModel.PtzGrfState state) {
		// getClass throws NullPointerException for a null state, so the query always carries a
		// value.
		state.getClass();
		this.state = state;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetRunControl(state);
		}
		// With no driver, nothing is queried and null comes back.
		return null;
	}

}
