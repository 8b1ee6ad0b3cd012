/*
 * Two outcomes an upgrade result can take: OK or a failed checksum.
 */
package cn.renrador.model.symbol;

/**
 * 固件升级结果
 */
public enum ResultState {
    OK,
    ERROR_CHECKSUM
}
