/*
 * Turns a recording level into a frame rate and a frame height by indexing two tables with its
 * digits.
 */
package cn.renrador.model.symbol;

/**
 * 录制等级: the tens digit picks the frame height (the short side of the video, 1 = 720), the
 * units digit the frame rate (0 = 10, 1 = 12, 2 = 15, 3 = 20, 4 = 25 fps). Level 12, the default,
 * is 15 fps at 720. An unknown level gives the default's values, so the frame rate is never 0.
 */
public final class RecordLevel {
    private static final int DEFAULT_LEVEL = 12;
    private static final int[] FRAME_RATES = {10, 12, 15, 20, 25};
    private static final int[] FRAME_HEIGHTS = {480, 720, 1080};

    private RecordLevel() {
    }

    private static boolean isLevel(int level) {
        // Level 24 passes, giving 1080 at 25 fps. Level 35 fails on the height digit and 17 on the
        // rate digit. Negative levels fail because their digits would index below zero.
        return level >= 0 && level / 10 < FRAME_HEIGHTS.length && level % 10 < FRAME_RATES.length;
    }

    /**
     * 帧率
     */
    public static int getFrameRate(int level) {
        return FRAME_RATES[(isLevel(level) ? level : DEFAULT_LEVEL) % 10];
    }

    /**
     * 画面高度（短边像素上限）
     */
    public static int getFrameProgressive(int level) {
        return FRAME_HEIGHTS[(isLevel(level) ? level : DEFAULT_LEVEL) / 10];
    }
}
