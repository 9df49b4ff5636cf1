/*
 * Plain bean holding one row of locally saved video data: a string id key, creation time, save and
 * thumbnail paths, title, duration, owner id and a free-form extra-info string. VideoEditEntityDao
 * builds it through the all-fields constructor or the setters and writes it back through the
 * getters. The order of that constructor's parameters is the table's column order.
 */
package com.jalvetec.business.data;

/**
 * A video made or exported on this device (illustrate recordings, exports, published videos),
 * kept in the local database. Times are in milliseconds.
 */
public class VideoEditEntity {
    private String id;
    private long create_time;
    private String save_path;
    private String thumb_path;
    private String title;
    private long video_duration;
    private long userId;
    // Extra information about the video, e.g. "videoType = 1"
    private String append_info = "";

    /**
     * Takes values in table column order. A null append_info is stored as null here, but
     * getAppend_info reads it back as an empty string.
     */
    public VideoEditEntity(String id, long create_time, String save_path, String thumb_path, String title, long video_duration, long userId, String append_info) {
        this.id = id;
        this.create_time = create_time;
        this.save_path = save_path;
        this.thumb_path = thumb_path;
        this.title = title;
        this.video_duration = video_duration;
        this.userId = userId;
        this.append_info = append_info;
    }

    public VideoEditEntity() {
    }

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public long getCreate_time() {
        return this.create_time;
    }
    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }
    public String getSave_path() {
        return this.save_path;
    }
    public void setSave_path(String save_path) {
        this.save_path = save_path;
    }
    public String getThumb_path() {
        return this.thumb_path;
    }
    public void setThumb_path(String thumb_path) {
        this.thumb_path = thumb_path;
    }
    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public long getVideo_duration() {
        return this.video_duration;
    }
    public void setVideo_duration(long video_duration) {
        this.video_duration = video_duration;
    }
    public long getUserId() {
        return this.userId;
    }
    public void setUserId(long userId) {
        this.userId = userId;
    }
    public String getAppend_info() {
        // Maps null to an empty string. So a row whose APPEND_INFO is NULL, or an entity built
        // with null, reports "" and the DAO always has a string to bind for this column.
        return this.append_info == null ? "" : this.append_info;
    }
    public void setAppend_info(String append_info) {
        this.append_info = append_info;
    }
}
