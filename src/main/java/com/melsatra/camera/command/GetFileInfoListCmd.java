/*
 * Builds a file-info-list request for one storage location and sends it to the driver when one is
 * given. The location is chosen at construction, and the no-argument constructor defaults to
 * camera storage. A null driver yields null, otherwise the int reply is boxed.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.CardLocation;
import insta360.messages.GetFileInfoList;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import okio.ByteString;

/**
 * 获取相机存储的文件列表信息的命令实现
 */
public final class GetFileInfoListCmd implements InstaCmdExe {

    private final CardLocation cardLocation;

    public GetFileInfoListCmd(CardLocation cardLocation) {
        super();
        this.cardLocation = cardLocation;
    }

    /**
     * Passes mask 1, so bit 0 is set and the location becomes STOR_CL_CAMERA instead of null.
     */
    public GetFileInfoListCmd() {
        this(null, 1, null);
    }

    // 默认参数构造：mask 第 0 位置位时使用相机存储位置
    public GetFileInfoListCmd(CardLocation cardLocation, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? CardLocation.STOR_CL_CAMERA : cardLocation);
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        // The request is rebuilt on each call from the stored location with an empty ByteString,
        // before the driver is checked for null.
        GetFileInfoList fileInfoList = new GetFileInfoList(cardLocation, ByteString.EMPTY);
        if (driver != null) {
            return Boxing.boxInt(driver.getFileInfoList(fileInfoList));
        }
        return null;
    }

}
