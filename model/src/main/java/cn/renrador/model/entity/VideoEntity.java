/*
 * Holds one recorded video's row: file name and path, size, frame width and height, length and
 * creation time. VideoEntityDao reads and writes these accessors column by column.
 */
package cn.renrador.model.entity;

/**
 * 录制视频 (table VIDEO_ENTITY). Length and creation time are in seconds.
 */
public class VideoEntity {
    /**
     * A null id tells VideoEntityDao to let SQLite assign one on insert, after which it is set
     * here.
     */
    private Long id;
    /**
     * Name and path are the only fields the table lets be NULL.
     */
    private String name;
    private String path;
    private long size;
    private int width;
    private int height;
    private long length;
    private long createdTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
