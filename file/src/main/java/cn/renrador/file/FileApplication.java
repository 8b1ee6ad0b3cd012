/*
 * Keeps one FileManageService running and bound for the whole app and hands out the bound
 * instance. bindFileService first starts the service if it is not among the running services, then
 * binds through a lazily built ServiceConnection. That connection's onServiceConnected fills
 * mFileService, so getFileService returns null until the callback has run. unBindFileService and
 * the disconnect callback clear the cached instance, and stopFileService ends the started service.
 */
package cn.renrador.file;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.renrador.file.services.FileManageService;

/**
 * Application File Service
 */
public class FileApplication extends Application {
    public static final String TAG = FileApplication.class.getSimpleName();

    /**
     * Compares the exact class name against every running service the ActivityManager reports,
     * with no cap on how many are listed.
     */
    protected boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().compareTo(className) == 0)
                return true;
        }
        return false;
    }

    public FileManageService getFileService() {
        return mFileService;
    }

    /**
     * True once bindService reports success; bindFileService checks it so a second call does not
     * bind again, and unBindFileService resets it.
     */
    public boolean isBindFileService = false;
    private Intent mFileServiceIntent;
    private ServiceConnection mFileServiceConnection;

    public Intent getFileServiceIntent() {
        if (mFileServiceIntent == null)
            mFileServiceIntent = new Intent(this, FileManageService.class);
        return mFileServiceIntent;
    }

    private ServiceConnection getFileServiceConnection() {
        if (mFileServiceConnection == null) {
            mFileServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mFileService = ((FileManageService.LocalBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName classname) {
                    // The service's process went away; dropping the connection makes the next
                    // getFileServiceConnection build a fresh one.
                    Log.v(TAG, "onServiceDisconnected");
                    mFileService = null;
                    mFileServiceConnection = null;
                }
            };
        }
        return mFileServiceConnection;
    }

    private FileManageService mFileService;

    protected void startFileService() {
        Log.v(TAG, "startFileService");
        startService(getFileServiceIntent());
    }

    public void stopFileService() {
        Log.v(TAG, "stopFileService");
        stopService(getFileServiceIntent());
    }

    public void bindFileService() {
        // A started service keeps running after unbinding, so it is started explicitly first; the
        // flag is reset because no earlier binding can be live while the service is not running.
        if (!isServiceRunning("cn.renrador.file.services.FileManageService")) {
            isBindFileService = false;
            startFileService();
        }
        if (!isBindFileService) {
            // Cleared so callers see null until onServiceConnected delivers the new instance.
            mFileService = null;
            isBindFileService = bindService(getFileServiceIntent(), getFileServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }

    public void unBindFileService() {
        if (isBindFileService) {
            if (mFileServiceConnection != null) {
                Log.v(TAG, "unBindFileService");
                unbindService(mFileServiceConnection);
                mFileService = null;
                // The intent is dropped too, so the next start, stop or bind builds a new one; the
                // connection object is kept for reuse.
                mFileServiceIntent = null;
            }
            isBindFileService = false;
        }
    }


}
