/*
 * Holds one note's row: the key that ties it to its trails records, plus title, owner, device
 * type, times and count. It also keeps a page range only in memory. Gson skips the transient page
 * fields, and getPageCount is derived from them, so the range must be set before it is asked for.
 */
package cn.renrador.model.entity;

import java.util.UUID;

/**
 * 笔记 (table NOTE_ENTITY). Times are epoch seconds; count is the byte length of a note synced
 * from the pen. Start and end page are not stored: TrailsManageModule sets them from the note's
 * trails and the board widens them.
 */
public class NoteEntity {
    private Long noteID;
    private String noteKey;
    private String title;
    private long userId;
    /**
     * Holds a DeviceType value; DeviceType.toDeviceType turns it back, and an unknown value gives
     * TOUCH.
     */
    private int deviceType;
    private int createTime;
    private int updateTime;
    private int count;
    private transient int startPage;
    private transient int endPage;

    /**
     * A new unique note key.
     */
    public static String newNoteKey() {
        // A random UUID with its dashes removed, 32 hexadecimal characters; uniqueness rests on
        // UUID's randomness.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public Long getNoteID() {
        return noteID;
    }

    public void setNoteID(Long noteID) {
        this.noteID = noteID;
    }

    public String getNoteKey() {
        return noteKey;
    }

    public void setNoteKey(String noteKey) {
        this.noteKey = noteKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public int getPageCount() {
        // Counts both ends: pages 2 to 5 give 4, and with neither end set, 0 to 0, it gives 1.
        return endPage - startPage + 1;
    }

    /**
     * Holds nothing to release. The page range is kept: the session hands this same instance back
     * when the note is opened again, and the board's current page rests on it.
     */
    public void dispose() {
    }
}
