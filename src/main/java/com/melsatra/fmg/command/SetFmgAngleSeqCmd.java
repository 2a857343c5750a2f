/*
 * Carries a list of angle sequence entries fixed at construction and hands it to the driver's
 * ptzSetAngleSeq when executed, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgSetAngleSeqBean;
import com.melsatra.onecamera.OneDriver;

import java.util.List;

import kotlin.coroutines.Continuation;

public final class SetFmgAngleSeqCmd implements InstaCmdExe {

	private final List<FmgSetAngleSeqBean> setAngleSeqBeanList;

	public SetFmgAngleSeqCmd(List<FmgSetAngleSeqBean> setAngleSeqBeanList) {
		// Throws NullPointerException on a null list; an empty list is accepted.
		setAngleSeqBeanList.getClass();
		// The field holds the caller's list object, not a copy.
		this.setAngleSeqBeanList = setAngleSeqBeanList;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzSetAngleSeq(setAngleSeqBeanList);
		}
		return null;
	}

}
