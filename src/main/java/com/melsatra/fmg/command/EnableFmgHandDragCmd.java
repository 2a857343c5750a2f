/*
 * Carries a list of hand-drag entries fixed at construction and hands it to the driver's
 * ptzEnableHandDrag when executed, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;

public final class EnableFmgHandDragCmd implements InstaCmdExe {

	private final ArrayList<FmgModel.PtzHandDrag> list;

	public EnableFmgHandDragCmd(ArrayList<FmgModel.PtzHandDrag> list) {
		// Throws NullPointerException on a null list; an empty list is accepted.
		list.getClass();
		// The field holds the caller's list object, not a copy.
		this.list = list;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzEnableHandDrag(list);
		}
		return null;
	}

}
