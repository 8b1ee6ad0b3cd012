/*
 * Declares native methods with no Java logic: a session started with a video file path and closed
 * by end, frames given as YUV planes or RGBA bytes, audio bytes, format and continuation settings,
 * and time queries. Calls need the native library loaded first.
 */
package cn.renrador.core.module;

public class RecordImageAdaptor {

    public native int start(String videoFilePath);

    public native int end();

    public native int appendYUV(byte[] datay,byte[] datau,byte[] datav);

    public native int appendRGBA(byte[] data);

    public native int appendAudio(byte[] data);

    public native void setVideoFormat(int fps,int frameWidth,int frameHeight,int videoWidth,int videoHeight);

    public native Object[] rgba2yuv(byte[] data);

    public native void setIsContinue(int flag);

    public native float getTimeDifference();

    public native float getVideoTime();

    public native float getAudioTime();
}
