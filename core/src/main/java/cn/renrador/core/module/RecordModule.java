/*
 * Records frames drawn from a caller-supplied bitmap, together with microphone audio, into a video
 * file through RecordImageAdaptor. startRecord prepares the directory and adaptor, starts an audio
 * thread that fills mAudioBuffers, and schedules a timer task at the frame interval. Each timer
 * tick hands a bitmap to a single cache thread, which converts it to YUV planes in mImageBuffers
 * and then appends a flag to mImageWaitFlags. A MergeVideoTask consumes flags and audio chunks,
 * choosing between them from the adaptor's time difference, until recording has ended and the
 * buffers are drained, and then stopRecordHandler finishes the file. The threads coordinate
 * through the volatile isRecording and isPause flags, the tick counter mTimerNum and the
 * synchronized buffers.
 */
package cn.renrador.core.module;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.renrador.model.symbol.RecordLevel;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * processing the recording of audio and video
 */
public class RecordModule {
  public final static String TAG = RecordModule.class.getSimpleName();

  // state flag
  public final static int STATE_RECORD_START_ERROR = 0;
  /**
   * Results of startRecord, numbered upward from STATE_RECORD_START_ERROR, so they run from 0 to
   * 5.
   */
  public final static int STATE_RECORD_START_SUCCESS = STATE_RECORD_START_ERROR + 1;
  public final static int STATE_RECORD_RECORDING = STATE_RECORD_START_ERROR + 2;
  public final static int STATE_RECORD_DIR_NULL = STATE_RECORD_START_ERROR + 3;
  public final static int STATE_RECORD_DIR_ERROR = STATE_RECORD_START_ERROR + 4;
  public final static int STATE_RECORD_MEMORY_LOW = STATE_RECORD_START_ERROR + 5;


  // Record message ID
  private final static int MSG_RECORD_SECONDS = 1001;
  /**
   * Message codes that mHandler turns into calls on the record interface.
   */
  private final static int MSG_RECORD_RESISTANCE = 1002;

  // AudioRecord read length (bytes)
  private final static int AUDIO_BUFFER_LENGTH = 2048;
  // AudioRecord audio collection
  private final static int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
  // Audio sampling rate (in hertz)
  private final static int AUDIO_RATE_HZ = 44100;
  // Record the number of audio channels (mono)
  private final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
  // Record audio in 16-bit PCM format
  private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

  // default save directory
  private String mSaveVideoDir = "/";

  // Record Video quality level
  private int mRecordLevel = 12;

  //Video Width
  private int mVideoWidth;
  //Video Height
  private int mVideoHeight;

  //Video Suffix
  private String mVideoSuffix = ".mp4";
  //Video Name
  private String mVideoName = null;
  // Record reference intervals (ms)
  private long mRecordRefIntervals;

  /**
   * Runs mRecordTimerTask at the frame interval on one thread. endRecord shuts it down and
   * initImageRecord makes a new one for the next start.
   */
  private ScheduledExecutorService mTimerThreadExecutor;
  /**
   * Having a single thread keeps bitmap conversions in tick order, and it serialises the writes to
   * mImageBuffers and the recycling of replaced bitmaps.
   */
  private ExecutorService mCacheThreadExecutor;

  // Number of image frames queued for conversion
  private int mCacheWaitNum = 0;
  // Record tick number
  private int mTimerNum = 0;
  // Recording equipment
  private AudioRecord mAudioRecord;
  // Audio / video synthesis tool classes
  private RecordImageAdaptor mRecordImageAdaptor;
  /**
   * The audio reader. Its isRunning field decides whether startRecord builds a new one and starts
   * a thread for it.
   */
  private GetAudioRunnable mGetAudioRunnable;
  // Last captured frame, used to skip unchanged bitmaps
  private Bitmap mLastBitmapData;
  // Image data cache
  private YuvBufferOutputStream mImageBuffers;
  // Audio data caching
  private BufferOutputStream mAudioBuffers;
  // Flags of image frames waiting to be merged; the cache thread adds them and the merge task
  // removes them.
  private List<Boolean> mImageWaitFlags = Collections.synchronizedList(new ArrayList<>());

  /**
   * Volatile because the timer and audio threads read it while the caller sets it.
   */
  private volatile boolean isPause;
  /**
   * startRecord sets it true only after the adaptor has started, and endRecord clears it. The
   * audio loop and the merge loop both poll it.
   */
  private volatile boolean isRecording = false;
  /**
   * Goes false on a successful start and true only at the end of stopRecordHandler, so it stays
   * false while the merge task drains after endRecord.
   */
  private boolean isStopped = true;

  /**
   * Supplies the bitmap for each frame and receives the elapsed time, the merge progress and the
   * warnings.
   */
  private ImageRecordInterface mGetImageInterface;

  /**
   * Built without an explicit Looper, so it uses the looper of the thread that creates
   * RecordModule. The timer-thread updates are delivered there.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_RECORD_SECONDS:
          mGetImageInterface.onRecordTimeChange(msg.arg1);
          break;
        case MSG_RECORD_RESISTANCE:
          mGetImageInterface.onRecordWarning(RecordState.RESISTANCE);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Each tick reports the elapsed seconds as ticks divided by the frame rate. For example, at 25
   * frames per second, mTimerNum 50 reports 2. While paused the seconds are still reported, but
   * the counter does not advance.
   */
  private TimerTask mRecordTimerTask = new TimerTask() {
    @Override
    public void run() {
      LogUtil.show(TAG, "mRecordTimerTask run");

      int seconds = mTimerNum / RecordLevel.getFrameRate(mRecordLevel);
      Message msg = Message.obtain(mHandler, MSG_RECORD_SECONDS);
      msg.arg1 = seconds;
      msg.sendToTarget();

      if (!isPause) {

        // A null bitmap queues nothing but still counts as a tick.
        Bitmap bmp = mGetImageInterface.getRecordViewBitmap();
        if (null != bmp) {

          LogUtil.show(TAG, "RecordTimerTask num:" + mTimerNum + ",mImageWaitCount:" + mImageWaitFlags.size());

          try {
            // After endRecord has shut the cache executor down, execute throws, and the exception
            // is caught here.
            mCacheThreadExecutor.execute(new WriteImageBufferRunnable(bmp));
            mCacheWaitNum += 1;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // The audio loop reads only once this count is above zero. startRecord also refuses a new
        // start until stopRecordHandler sets it back to zero.
        mTimerNum += 1;
      }
    }
  };


  public interface ImageRecordInterface {
    Bitmap getRecordViewBitmap();

    void onRecordTimeChange(int seconds);

    void onVideoCodeState(int state);

    void onRecordWarning(RecordState warning);
  }

  public RecordModule(ImageRecordInterface intf) {
    mGetImageInterface = intf;
  }


  /**
   * Executors are made only when missing or shut down, so each recording after an endRecord gets
   * fresh ones. The adaptor and the image buffer are kept across recordings.
   */
  private void initImageRecord() {
    isPause = false;
    if (mTimerThreadExecutor == null || mTimerThreadExecutor.isShutdown()) {
      mTimerThreadExecutor = Executors.newScheduledThreadPool(1);
    }

    if (mCacheThreadExecutor == null || mCacheThreadExecutor.isShutdown()) {
      mCacheThreadExecutor = Executors.newFixedThreadPool(1);
    }

    if (mRecordImageAdaptor == null) {
      mRecordImageAdaptor = new RecordImageAdaptor();
    }

    if (mImageBuffers == null) {
      mImageBuffers = new YuvBufferOutputStream();
    }
  }

  /**
   * The AudioRecord buffer is the platform minimum for 44.1 kHz mono 16-bit PCM. The audio thread
   * releases and nulls mAudioRecord, so a new one is made on each start.
   */
  private void initAudioRecord() {
    int audioMinBufferSize = AudioRecord.getMinBufferSize(AUDIO_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT);
    Log.v(TAG, "initAudioRecord minbuffer size:" + audioMinBufferSize);

    if (mAudioRecord == null) {
      mAudioRecord = new AudioRecord(AUDIO_SOURCE, AUDIO_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT, audioMinBufferSize);
    }

    if (mAudioBuffers == null) {
      mAudioBuffers = new BufferOutputStream();
      // Once the read position passes 2097152 bytes, the consumed bytes are dropped. At 88200
      // bytes per second (44100 samples of 2 bytes), that is about 23.8 seconds of audio.
      mAudioBuffers.reset_length = 2097152;
    }
  }

  /**
   * Empties both buffers and the frame flags and recycles the last bitmap. It is called before
   * each start and after each stop.
   */
  public void release() {
    if (mAudioBuffers != null) {
      mAudioBuffers.reset();
    }

    if (mImageBuffers != null) {
      mImageBuffers.reset();
    }

    mImageWaitFlags.clear();
    if (mLastBitmapData != null && !mLastBitmapData.isRecycled()) {
      mLastBitmapData.recycle();
    }
  }

  public String getSaveVideoDir() {
    return mSaveVideoDir;
  }

  public void setSaveVideoDir(String value) {
    mSaveVideoDir = value;
  }

  public void setRecordLevel(int value) {
    mRecordLevel = value;
  }

  public boolean getIsRecording() {
    return isRecording;
  }

  public boolean getIsStopped() {
    return isStopped;
  }

  public boolean getIsPause() {
    return isPause;
  }

  public void setIsPause(boolean value) {
    isPause = value;
  }

  public int getTimerNum() {
    return mTimerNum;
  }

  public void setTimerNum(int value) {
    mTimerNum = value;
  }

  public long getRecordRefIntervals() {
    return mRecordRefIntervals;
  }

  /**
   * setRecordLevel must come first, because the level selects ppi. The sizes must be set before
   * startRecord, which passes them to the adaptor. For landscape, a width above ppi sets the
   * height to ppi and scales the width: 1920x1080 with ppi 720 becomes 1280x720. For portrait or
   * square input, a width above ppi sets the width to ppi and scales the height.
   */
  public void initVideoSize(int width, int height) {
    int ppi = RecordLevel.getFrameProgressive(mRecordLevel);

    mVideoWidth = width;
    mVideoHeight = height;

    if (width > height) {
      if (width > ppi) {
        mVideoHeight = ppi;
        mVideoWidth = (int) ((float) ppi / height * width);
      }
    } else {
      if (width > ppi) {
        mVideoWidth = ppi;
        mVideoHeight = (int) ((float) ppi / width * height);
      }
    }

    // Odd sizes drop by one, so 721 becomes 720.
    if ((mVideoWidth % 2) != 0)
      mVideoWidth--;

    if ((mVideoHeight % 2) != 0)
      mVideoHeight--;

    Log.v(TAG, "VideoWidth:" + mVideoWidth + ",VideoHeight:" + mVideoHeight);
  }

  /**
   * get Video width
   */
  public int getVideoWidth() {
    return mVideoWidth;
  }

  /**
   * get Video Height
   */
  public int getVideoHeight() {
    return mVideoHeight;
  }

  public String getVideoName() {
    return mVideoName;
  }

  public void setVideoName(String value) {
    mVideoName = value;
  }

  public String getVideoSuffix() {
    return mVideoSuffix;
  }

  /**
   * Returns false once the buffered image bytes reach max_length. Until the first frame has set
   * the block size, max_length stays Integer.MAX_VALUE, so the result is true.
   */
  public boolean isRefreshImage() {
    if (mImageBuffers != null && mImageBuffers.size() >= mImageBuffers.max_length) {
      LogUtil.show(TAG, "isRefreshImage false");
      return false;
    } else
      return true;
  }

  /**
   * start recording
   */
  public int startRecord() {
    // A nonzero tick count means a previous recording is still merging, because only
    // stopRecordHandler resets it.
    if (isRecording) {
      return STATE_RECORD_RECORDING;
    }

    if (mTimerNum > 0) {
      return STATE_RECORD_RECORDING;
    }

    // The order matters: startRecordHandler uses the adaptor that initImageRecord creates.
    release();
    initImageRecord();
    initAudioRecord();

    int state = startRecordHandler();
    // startRecordHandler returns -1 for a null or empty directory and -2 when the path is not a
    // directory. Any other nonzero value from the adaptor maps to STATE_RECORD_START_ERROR.
    if (state == 0) {
      isStopped = false;
      isRecording = true;

      LogUtil.show(TAG, "startRecord");

      if (mGetAudioRunnable == null || !mGetAudioRunnable.isRunning) {
        mGetAudioRunnable = new GetAudioRunnable();
      }

      if (!mGetAudioRunnable.isRunning) {
        new Thread(mGetAudioRunnable).start();
      }

      // The interval uses integer milliseconds: 25 frames per second gives 40 ms and 30 gives 33
      // ms.
      mRecordRefIntervals = 1000 / RecordLevel.getFrameRate(mRecordLevel);

      // With an initial delay of 0, the first tick, and so the first frame, comes at once.
      mTimerThreadExecutor.scheduleAtFixedRate(mRecordTimerTask, 0, mRecordRefIntervals, TimeUnit.MILLISECONDS);
      // new thread to merge audio and video
      new MergeVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return STATE_RECORD_START_SUCCESS;
    } else if (state == -1) {
      return STATE_RECORD_DIR_NULL;
    } else if (state == -2) {
      return STATE_RECORD_DIR_ERROR;
    } else {
      return STATE_RECORD_START_ERROR;
    }
  }

  /**
   * The timer stops here and the cache thread takes no new frames. The audio loop ends when it
   * sees isRecording false, and the merge task drains the buffers, once the frames already queued
   * are converted, and then calls stopRecordHandler.
   */
  public void endRecord() {
    isRecording = false;
    isPause = false;

    // shutdownNow cancels the periodic tick. shutdown on the cache executor lets the conversions
    // already queued finish.
    if (mTimerThreadExecutor != null && !mTimerThreadExecutor.isShutdown()) {
      mTimerThreadExecutor.shutdownNow();
    }
    if (mCacheThreadExecutor != null) {
      mCacheThreadExecutor.shutdown();
    }
  }

  /**
   * A missing trailing slash is appended, so "/sdcard/rec" becomes "/sdcard/rec/". The result of
   * mkdirs is ignored, and isDirectory alone decides between continuing and returning -2.
   */
  private int startRecordHandler() {
    LogUtil.show(TAG, "startRecordHandler");
    int state = -1;

    if (mSaveVideoDir == null || mSaveVideoDir.isEmpty()) {
      return state;
    }

    if (!mSaveVideoDir.endsWith("/")) {
      mSaveVideoDir += "/";
    }

    File file = new File(mSaveVideoDir);
    file.mkdirs();
    if (!file.isDirectory()) {
      state = -2;
      return state;
    }

    // The same video size is passed for both pairs of dimensions.
    mRecordImageAdaptor.setVideoFormat(RecordLevel.getFrameRate(mRecordLevel), getVideoWidth(), getVideoHeight(), getVideoWidth(), getVideoHeight());

    String saveVideoPath;
    if (!TextUtils.isEmpty(mVideoName)) {
      saveVideoPath = mSaveVideoDir + mVideoName;
      file = new File(saveVideoPath);
      if (file.exists()) {
        // Existing file: continue recording into it
        mRecordImageAdaptor.setIsContinue(1);
        return mRecordImageAdaptor.start(saveVideoPath);
      }
    }

    // A name whose file does not exist yet names the new file; without a name, a timestamped one
    // is created.
    if (TextUtils.isEmpty(mVideoName)) {
      // The generated name is kept in mVideoName, so getVideoName returns it until
      // stopRecordHandler clears it.
      mVideoName = FileUtils.getDateFormatName("yyyyMMdd_HHmmss") + mVideoSuffix;
    }
    saveVideoPath = mSaveVideoDir + mVideoName;
    return mRecordImageAdaptor.start(saveVideoPath);
  }

  /**
   * Runs from onPostExecute. It waits up to 10 seconds for the cache thread, finishes the file,
   * clears the counters and buffers and reports 101. That value sits above the 0–100 progress
   * range sent during merging.
   */
  private void stopRecordHandler() {
    if (!mCacheThreadExecutor.isShutdown()) {
      mCacheThreadExecutor.shutdown();
    }
    // Merging ends only after the cache thread has converted its last frame, so this returns at
    // once, and end() and release() free nothing a conversion still uses.
    try {
      mCacheThreadExecutor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    mRecordImageAdaptor.end();

    mTimerNum = 0;
    mCacheWaitNum = 0;
    release();
    mGetImageInterface.onVideoCodeState(101);
    // Clearing the name makes the next start create a new file instead of continuing this one.
    mVideoName = null;

    isStopped = true;
  }

  /**
   * merge video and audio data
   */
  private class MergeVideoTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Stays true until the drain step decides no more audio or frames remain, so the loop outlives
     * isRecording.
     */
    private boolean isContinue = true;

    /**
     * Returns the collected audio data, or silence if not enough is buffered
     */
    private byte[] getAudioData() {
      // Reads 2048 bytes only when a full chunk lies past the read position. Otherwise it returns
      // 2048 zero bytes, which is 1024 samples or about 23 ms of silence.
      byte[] audioData = null;
      if (mAudioBuffers != null && mAudioBuffers.size() >= mAudioBuffers.start + AUDIO_BUFFER_LENGTH) {
        audioData = mAudioBuffers.readBuffer(AUDIO_BUFFER_LENGTH);
      } else {
        audioData = new byte[AUDIO_BUFFER_LENGTH];
      }
      return audioData;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      int progress = 0;
      byte[] y = null;
      byte[] u = null;
      byte[] v = null;

      while (isRecording || isContinue) {
        if (mRecordImageAdaptor.getTimeDifference() <= 0) {
          // Video is not ahead of audio: append the next image frame

          if (mImageWaitFlags.size() > 0 && mImageWaitFlags.get(0) != null) {
            // When the flag is false, or no full block is buffered, y, u and v keep the previous
            // frame's planes. That frame is then appended again, so an unchanged or failed bitmap
            // still fills its time slot.
            boolean flag = mImageWaitFlags.remove(0);
            // The check requires a whole y+u+v block beyond the read position before the three
            // consuming reads.
            if (flag && mImageBuffers.block_length > 0 && mImageBuffers.start + mImageBuffers.block_length <= mImageBuffers.size()) {
              y = mImageBuffers.readY();
              u = mImageBuffers.readU();
              v = mImageBuffers.readV();
            }

            if (y != null && u != null && v != null) {
              mRecordImageAdaptor.appendYUV(y, u, v);
            }
          } else if (!isRecording && mCacheThreadExecutor.isTerminated() && mImageWaitFlags.isEmpty()) {
            // After recording ends with no frames left or converting, the last frame is repeated
            // while a full audio chunk remains. Merging stops when the audio runs out or when no
            // frame was ever read.
            if (mAudioBuffers.start + AUDIO_BUFFER_LENGTH <= (mAudioBuffers.size())) {
              // This step repeats the last frame so that the remaining buffered audio has video to
              // go with it.
              if (y != null && u != null && v != null) {
                mRecordImageAdaptor.appendYUV(y, u, v);
              } else {
                isContinue = false;
              }
            } else {
              isContinue = false;
            }
          }
        } else {
          byte[] audioData = getAudioData();
          if (audioData != null) {
            mRecordImageAdaptor.appendAudio(audioData);
          }
        }

        if (!isRecording) {
          // Progress is the share of ticks whose flags have been consumed. For example, 100 ticks
          // with 20 flags pending gives 80. With mTimerNum 0 the float division yields NaN, and
          // the int cast turns that into 0.
          progress = (int) (((float) (mTimerNum - mImageWaitFlags.size()) / mTimerNum) * 100);
          publishProgress(progress < 100 ? progress : 100);
        }
      }

      Log.v(TAG, "record end mImageBuffers size:" + mImageBuffers.size());
      Log.v(TAG, "record end mAudioBuffers size:" + mAudioBuffers.size());
      Log.v(TAG, "record mCacheWaitNum:" + mCacheWaitNum);
      Log.v(TAG, "MergeVideoTask end");
      return progress;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Runs on the thread AsyncTask delivers progress to. Values are already capped at 100.
      mGetImageInterface.onVideoCodeState(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Finishing the file is left until the merge loop has exited.
      stopRecordHandler();
    }
  }


  /**
   * Reads the microphone on its own thread, but only when not paused and after the first timer
   * tick, so audio begins with the first frame. Otherwise it sleeps 1 ms and polls again.
   */
  private class GetAudioRunnable implements Runnable {

    boolean isRunning = false;

    @Override
    public void run() {
      if (mAudioRecord == null) {
        return;
      }

      mAudioRecord.startRecording();
      isRunning = true;
      byte[] audioBytes = new byte[AUDIO_BUFFER_LENGTH];

      while (isRecording) {

        if (!isPause && mTimerNum > 0) {
          int readSize = mAudioRecord.read(audioBytes, 0, AUDIO_BUFFER_LENGTH);
          // isRecording is checked again after the blocking read, so a chunk read after endRecord
          // is not buffered.
          if (readSize > 0 && isRecording) {
            try {
              mAudioBuffers.writeBuffer(audioBytes);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else {
          try {
            Thread.sleep(1);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      mAudioRecord.stop();
      // Released by the thread that reads it; initAudioRecord creates a new one on the next start.
      mAudioRecord.release();
      mAudioRecord = null;
      isRunning = false;
    }
  }

  /**
   * The constructor runs on the timer thread, and run executes later on the cache thread.
   */
  class WriteImageBufferRunnable implements Runnable {

    private Bitmap bitmapData;
    private boolean isWrite;

    WriteImageBufferRunnable(Bitmap data) {
      bitmapData = data;
      // A bitmap equal to the last one is not encoded again. A new one replaces the previous one,
      // which is recycled on the single cache thread, after its own conversion queued before.
      if (!bitmapData.equals(mLastBitmapData)) {
        Bitmap lastBitmap = mLastBitmapData;
        mLastBitmapData = bitmapData;
        isWrite = true;

        if (lastBitmap != null) {
          mCacheThreadExecutor.execute(lastBitmap::recycle);
        }
      }
    }

    @Override
    public void run() {
      boolean flag = false;
      if (isWrite) {
        // The bitmap must hold exactly width × height × 4 RGBA bytes. For 1280x720 that is
        // 3686400. Bitmaps of any other size are skipped with a false flag.
        int rgbaLength = getVideoWidth() * getVideoHeight() * 4;

        if (bitmapData != null && bitmapData.getByteCount() == rgbaLength) {
          ByteBuffer rgbaBuffer = null;
          try {
            rgbaBuffer = ByteBuffer.allocate(rgbaLength);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }

          if (rgbaBuffer != null) {
            bitmapData.copyPixelsToBuffer(rgbaBuffer);
            // rgba2yuv returns three plane arrays. Each write returns that plane's length, which
            // is stored as the read size for the merge task.
            Object[] data = mRecordImageAdaptor.rgba2yuv(rgbaBuffer.array());
            if (data != null) {
              mImageBuffers.y_length = mImageBuffers.writeBuffer((byte[]) data[0]);
              mImageBuffers.u_length = mImageBuffers.writeBuffer((byte[]) data[1]);
              mImageBuffers.v_length = mImageBuffers.writeBuffer((byte[]) data[2]);

              // Only the first frame after a reset fixes the block size and the limits.
              mImageBuffers.initBlockLength();
              flag = true;
            }
            rgbaBuffer.clear();
          }
          bitmapData = null;
        }
      }

      // Both lines run whether or not a frame was written, so each queued conversion yields one
      // flag for the merge task to consume.
      mCacheWaitNum -= 1;
      mImageWaitFlags.add(flag);
    }
  }

  /**
   * A byte stream with a read cursor. Producers append, the merge task consumes from start, and
   * all access goes through synchronized methods on the same monitor.
   */
  class BufferOutputStream extends ByteArrayOutputStream {
    int start = 0;

    int reset_length = Integer.MAX_VALUE;

    /**
     * Once count reaches this limit, incoming writes are silently dropped.
     */
    int max_length = Integer.MAX_VALUE;

    /**
     * Passing non-null bytes makes readBuffer write them. The length is returned even when the
     * write was dropped.
     */
    int writeBuffer(byte[] bytes) {
      readBuffer(bytes, 0);
      return bytes.length;
    }

    byte[] readBuffer(int length) {
      return readBuffer(null, length);
    }

    synchronized
    byte[] readBuffer(byte[] bytes, int length) {
      return readBuffer(bytes, start, length, true);
    }

    /**
     * Writes bytes when given, otherwise reads length bytes from offset
     */
    synchronized
    byte[] readBuffer(byte[] bytes, int offset, int length, boolean consume) {
      if (bytes != null) {
        if (this.count < max_length) {
          try {
            this.write(bytes);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } else if (length > 0) {
        LogUtil.show(TAG, "readBuffer count:" + count + ",start:" + offset + ",len:" + length);
        // The caller is expected to have checked that offset + length is within count.
        bytes = Arrays.copyOfRange(this.buf, offset, offset + length);

        if (consume) {
          start += length;
          if (start >= reset_length) {
            reset(start);
          }
        }
      }
      return bytes;
    }

    @Override
    public synchronized void reset() {
      super.reset();
      start = 0;
    }

    // Drops the already read bytes before size
    synchronized
    private int reset(int size) {
      LogUtil.show(TAG, "audio buffer reset:" + size);
      // If everything has been read, the stream empties. Otherwise the unread tail is kept and
      // start shifts down. For example, with count 3000000 and start 2100000, the 900000 unread
      // bytes remain and start becomes 0.
      if (size >= count) {
        this.reset();
        start = 0;
      } else {
        buf = Arrays.copyOfRange(buf, size, count);
        count = buf.length;
        start = start - size;
      }
      return count;
    }
  }

  /**
   * Holds the three planes. compress and decompress return their input as is, so originY gives
   * back the same array.
   */
  class YUVData {
    private byte[] y;
    private byte[] u;
    private byte[] v;

    public YUVData(Object[] dataObj) {
      y = compress((byte[]) dataObj[0]);
      u = compress((byte[]) dataObj[1]);
      v = compress((byte[]) dataObj[2]);
    }

    public byte[] originY() {
      return decompress(y);
    }

    public byte[] originU() {
      return decompress(u);
    }

    public byte[] originV() {
      return decompress(v);
    }

    private byte[] compress(byte[] data) {

      return data;
    }

    private byte[] decompress(byte[] data) {

      return data;
    }
  }

  /**
   * Stores frames as consecutive Y, U and V planes, with block_length being one frame.
   */
  class YuvBufferOutputStream extends BufferOutputStream {
    int y_length;
    int u_length;
    int v_length;
    int block_length = 0;

    @Override
    public synchronized void reset() {
      super.reset();
      block_length = 0;
    }

    void initBlockLength() {
      // For example, planes of 100, 25 and 25 bytes make a 150-byte block. Compaction then happens
      // at 1500 bytes (10 frames), and writes stop at 3000 (20 frames).
      if (block_length == 0) {
        block_length = (y_length + u_length + v_length);
        this.reset_length = block_length * (10);
        this.max_length = reset_length * 2;
      }
    }

    /**
     * The readLast methods do not consume. They read the newest block's planes at offsets measured
     * back from count.
     */
    byte[] readLastY() {
      return readBuffer(null, this.count - this.block_length, this.y_length, false);
    }

    byte[] readLastU() {
      return readBuffer(null, this.count - this.block_length + y_length, this.u_length, false);
    }

    byte[] readLastV() {
      return readBuffer(null, this.count - this.v_length, this.v_length, false);
    }

    /**
     * These reads consume in place, so they must be called in Y, U, V order to stay aligned with
     * the writes.
     */
    byte[] readY() {
      return readBuffer(this.y_length);
    }

    byte[] readU() {
      return readBuffer(this.u_length);
    }

    byte[] readV() {
      return readBuffer(this.v_length);
    }
  }
}
