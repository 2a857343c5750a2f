/*
 * Holds short result codes for firmware upgrades: zero for success, a negative value for a locally
 * defined error, and positive values for failure reasons.
 */
package com.melsatra.fmg.fmgparser.ota;

public final class OtaStatus {

    /**
     * This is the only instance, since the constructor is private; the codes themselves are static
     * and need no instance.
     */
    public static final OtaStatus INSTANCE = new OtaStatus();

    /**
     * 本地定义升级结果码
     */
    public static final short OTA_RESPONSE_ERR = -1;

    /**
     * Matches the status byte 0 that the parser treats as success.
     */
    public static final short OTA_SUCCESS = 0;

    public static final short OTA_DATA_PACKET_SEQ_ERR = 1;          //数据包序号错误
    public static final short OTA_PACKET_INVALID = 2;               //数据包不合法
    public static final short OTA_DATA_CRC_ERR = 3;                 //数据包crc检查失败
    public static final short OTA_WRITE_FLASH_ERR = 4;              //写Flash失败
    public static final short OTA_DATA_UNCOMPLETE = 5;              //包下载不完整
    public static final short OTA_FLOW_ERR = 6;                     //升级流程错误
    public static final short OTA_FW_CHECK_ERR = 7;                 //固件校验失败
    public static final short OTA_VERSION_COMPARE_ERR = 8;          //版本比较错误
    public static final short OTA_PDU_LEN_ERR_PDU = 9;              //PDU长度错误
    public static final short OTA_FIRMWARE_MARK_ERR = 10;           //固件打标失败
    public static final short OTA_FW_SIZE_ERR = 11;                 //固件大小错误

    /**
     * Every code from here down fits in one byte, like the status the parser forwards through
     * onUpdateFail.
     */
    public static final short OTA_DATA_PACKET_TIMEOUT = 12;         //数据包超时
    public static final short OTA_TIMEOUT = 13;                     //超时
    public static final short OTA_FAIL_DUE_TO_CONNECTION_TERMIANTE = 14;
    public static final short OTA_FAIL_BLE_INDICATE_FAILURE = 15;

    private OtaStatus() {

    }

}
