/*
 * Abstract so that subclasses supply only UpCompletionHandler's complete;
 * FileManageService.uploadPhoto passes one instance in all three roles.
 */
package cn.renrador.filepersistent;

import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;

/**
 * Callback of IFileManager.uploadPhoto: Qiniu's completion, progress (percent 0..1) and
 * cancellation signal in one object. Progress does nothing and nothing is cancelled unless
 * overridden.
 */
public abstract class UpLoadCallback implements UpCompletionHandler, UpProgressHandler, UpCancellationSignal {

    @Override
    public void progress(String key, double percent) {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
