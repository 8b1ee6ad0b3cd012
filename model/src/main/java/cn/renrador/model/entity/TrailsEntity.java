/*
 * Keeps a record's points in two forms, a decoded list and its JSON text, each built lazily from
 * the other. Setting either form discards the other, so the two cannot disagree. The DAO sees only
 * getTrailsData and setTrailsData, while other callers use getTrails, setTrails and addTrail.
 */
package cn.renrador.model.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔迹记录 (table TRAILS_ENTITY): one stroke (TrailType 0), photo (1), background (3), photo
 * removal (21) or command (2, 10-13, ...) on a page of a note. The points are persisted as JSON in
 * the one column TRAILS and decoded on first use by getTrails(), as TrailPhotoEntity for the photo
 * types. clearTrails() drops only the decoded list: a stored record keeps its JSON, so the session's
 * cached instance still gives its points back.
 */
public class TrailsEntity {
    private static final Gson GSON = new Gson();

    private Long trailID;
    private String noteKey;
    private long userId;
    private int page;
    private int color;
    private int trailType;
    private long startTime;
    private long endTime;
    private String extInfo;
    /**
     * transient keeps the JSON text out of Gson's encoding of this record, so a record written as
     * JSON carries its points only once, as the list.
     */
    private transient String trailsData;
    private List<TrailEntity> trails;

    public Long getTrailID() {
        return trailID;
    }

    public void setTrailID(Long trailID) {
        this.trailID = trailID;
    }

    public String getNoteKey() {
        return noteKey;
    }

    public void setNoteKey(String noteKey) {
        this.noteKey = noteKey;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTrailType() {
        return trailType;
    }

    public void setTrailType(int trailType) {
        this.trailType = trailType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    /**
     * The persisted JSON of the points; encoded from the list when it is first asked for.
     */
    public String getTrailsData() {
        if (trailsData == null && trails != null) {
            // The string is cached after the first encode, so later changes made inside the
            // returned list without setTrails do not show in it.
            trailsData = GSON.toJson(trails);
        }
        return trailsData;
    }

    public void setTrailsData(String trailsData) {
        this.trailsData = trailsData;
        this.trails = null;
    }

    public List<TrailEntity> getTrails() {
        if (trails == null && trailsData != null) {
            // These are the photo, background and photo-removal types; their JSON holds height,
            // rotate and bucket, which decoding as plain TrailEntity would drop.
            if (trailType == 1 || trailType == 3 || trailType == 21) {
                List<TrailPhotoEntity> photos = GSON.fromJson(trailsData, new TypeToken<List<TrailPhotoEntity>>() {
                }.getType());
                // A List<TrailPhotoEntity> is not a List<TrailEntity>, so the photos are copied
                // into a new list of the base type; JSON "null" decodes to null.
                trails = photos == null ? null : new ArrayList<TrailEntity>(photos);
            } else {
                trails = GSON.fromJson(trailsData, new TypeToken<List<TrailEntity>>() {
                }.getType());
            }
        }
        return trails;
    }

    public void setTrails(List<TrailEntity> trails) {
        this.trails = trails;
        this.trailsData = null;
    }

    public void addTrail(TrailEntity trail) {
        List<TrailEntity> list = getTrails();
        // Gson decodes lists as ArrayList, which is extended in place; any other list, or no list,
        // is copied first so add cannot fail on a fixed-size or read-only list.
        if (!(list instanceof ArrayList)) {
            list = list == null ? new ArrayList<TrailEntity>() : new ArrayList<>(list);
        }
        list.add(trail);
        // Going through setTrails clears the cached JSON, so the next save re-encodes the list
        // with the new point.
        setTrails(list);
    }

    public void clearTrails() {
        // If no JSON was ever built, clearing the list leaves the record with no points.
        trails = null;
    }
}
