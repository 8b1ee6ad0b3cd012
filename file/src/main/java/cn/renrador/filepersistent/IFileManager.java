package cn.renrador.filepersistent;

import java.io.File;

/**
 * File storage as the boards use it: photo upload and the access URLs of stored keys.
 */
public interface IFileManager {
    /**
     * Uploads a photo; callback.complete gets the stored key.
     *
     * @param overwrite true lets the upload replace a stored file of the same key
     */
    void uploadPhoto(File file, boolean overwrite, UpLoadCallback callback);

    /**
     * URL that downloads key from bucket.
     */
    String getAccessUrl(String bucket, String key);

    /**
     * The key of a URL made by getAccessUrl, or null when the URL is not one of these.
     */
    String accessUrl2FileKey(String url);
}
