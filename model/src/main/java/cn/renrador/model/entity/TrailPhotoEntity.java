/*
 * Extends a point with height, rotation and bucket. Gson writes the inherited fields too, so one
 * JSON object holds position, width and these extras, and getTrails decodes this class for the
 * photo types.
 */
package cn.renrador.model.entity;

/**
 * 图片记录: the single trail of a photo, background or photo-removal record (TrailType 1, 3, 21).
 * The key is the photo's file name; x, y, width and height are in scene units.
 */
public class TrailPhotoEntity extends TrailEntity {
    private float height;
    private int rotate;
    private String bucket;

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
