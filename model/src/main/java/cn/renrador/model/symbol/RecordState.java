/*
 * Names the states a recording can be in, one constant each.
 */
package cn.renrador.model.symbol;

/**
 * 录制状态
 */
public enum RecordState {
    START,
    ERROR,
    RESISTANCE,
    PAUSE,
    CONTINUE,
    END,
    SAVING,
    CODING,
    COMPLETE
}
