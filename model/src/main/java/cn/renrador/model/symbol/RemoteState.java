/*
 * Names the two states a remote board can be in: started or stopped.
 */
package cn.renrador.model.symbol;

/**
 * 远程白板状态
 */
public enum RemoteState {
    START,
    STOP
}
