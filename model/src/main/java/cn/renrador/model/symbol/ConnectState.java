/*
 * Names the states a pen connection passes through, from idle through service setup to a ready
 * pen, with failures.
 */
package cn.renrador.model.symbol;

/**
 * 设备连接状态
 */
public enum ConnectState {
    NOTHING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    CONNECT_FAIL,
    SERVICES_START,
    SERVICES_FAIL,
    SERVICES_READY,
    PEN_READY,
    PEN_INIT_COMPLETE
}
