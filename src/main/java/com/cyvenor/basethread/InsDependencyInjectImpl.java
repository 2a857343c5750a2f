package com.cyvenor.basethread;

import java.util.List;

/**
 * Configuration handed to InsThreadManager.init: the two pools and the extra business names allowed a
 * HandlerThread.
 */
public interface InsDependencyInjectImpl {

    InsThreadPoolConfig getCpuIntensiveConfig();

    InsThreadPoolConfig getIoIntensiveConfig();

    List<String> getHandlerThreadWhiteListBusiness();
}
