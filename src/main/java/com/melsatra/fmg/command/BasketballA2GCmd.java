/*
 * Holds a basketball mode, state and transition fixed at construction and, when executed, passes
 * all three to the driver's ptzBasketballA2G, returning its result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class BasketballA2GCmd implements InstaCmdExe {

	private final FmgModel.PtzBaksetballMode mode;
	private final FmgModel.PtzBaksetballState state;
	private final FmgModel.PtzBaksetballTransition transition;

	public BasketballA2GCmd(FmgModel.PtzBaksetballMode mode, FmgModel.PtzBaksetballState state, FmgModel.PtzBaksetballTransition transition) {
		// Each getClass call throws NullPointerException for a null argument, so no command is
		// built with a missing value.
		mode.getClass();
		state.getClass();
		transition.getClass();
		this.mode = mode;
		this.state = state;
		this.transition = transition;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			// Order matters: mode, then state, then transition, as the constructor took them.
			return driver.ptzBasketballA2G(mode, state, transition);
		}
		return null;
	}

}
