/*
 * Fetches option values from the driver. A null list at construction selects every option type,
 * and a non-null list selects only those types. A null driver yields null.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.OptionType;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * 获取配置的命令实现，未指定配置列表时获取全部配置
 */
public final class GetOptionCmd implements InstaCmdExe {

    private final List<OptionType> mOptionList;

    public GetOptionCmd(List<? extends OptionType> mOptionList) {
        this.mOptionList = (List<OptionType>) mOptionList;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        // Only null triggers the fetch-all path; an empty list still goes to getOptions with no
        // types.
        if (mOptionList == null) {
            return driver == null ? null : driver.getAllOption(OptionType.allTypes());
        }
        return driver == null ? null : driver.getOptions(mOptionList);
    }
}
