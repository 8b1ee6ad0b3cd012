/*
 * Exposes instance methods whose bodies are native code, so each call throws UnsatisfiedLinkError
 * unless a matching native library is loaded.
 */
package cn.renrador.core.utils;

public class RecordImageUtil {
	public  native int start(String path);
	public  native int end();
	public  native int appendYUV(byte[] y, byte[] u, byte[] v);
	public  native int appendRGBA(byte[] rgba);
	public  native int appendAudio(byte[] audio);
    public  native float getAudioTime();
    public  native float getVideoTime();
    public  native float getTimeDifference();
    /**
     * The Java signature fixes only an Object array, so element types and count come from the
     * native side.
     */
    public  native Object[] rgba2yuv(byte[] rgba);
    public  native void setVideoFormat(int width, int  height, int frameRate, int  bitRate, int  videoFormat);
}
