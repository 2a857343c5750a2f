// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.InstaCameraConfig (outside code no registry
// serves): what InstaCameraSDK.init is configured with.
package com.melsatra.sdk.camera;

import com.melsatra.sdk.common.log.LogLevel;

public class InstaCameraConfig {
    private String cacheDir;
    private String fileDir;
    private LogLevel logLevel = LogLevel.INFO;

    public String getCacheDir() { return cacheDir; }
    public void setCacheDir(String cacheDir) { this.cacheDir = cacheDir; }
    public String getFileDir() { return fileDir; }
    public void setFileDir(String fileDir) { this.fileDir = fileDir; }
    public LogLevel getLogLevel() { return logLevel; }
    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }
}
