/*
 * Holds one presentation draft as plain fields with getters and setters, filled either through the
 * ten-argument constructor or field by field after the no-argument one. Sorting relies on
 * compareTo, which reads only date, so lists sort newest first and modifyDate plays no part in the
 * order.
 */
package com.jalvetec.business.data.illustrate;

/**
 * An illustrate (presentation) draft. Local rows keep date and modifyDate in milliseconds; the
 * cloud list and the merged list carry date in seconds.
 */
public class IllustrateDraftEntity implements Comparable<IllustrateDraftEntity> {
    private String id;
    private String templateId;
    private long userId;
    private String title;
    private String thumbnailUrl;
    private long date;
    private long modifyDate;
    // Path of the local draft json file
    private String draftJsonPath;
    /**
     * from and platform start at 0, which is also what the no-argument constructor leaves them at.
     */
    private int from = 0;
    private int platform = 0;

    /**
     * Arguments are assigned in field order. date and modifyDate are both long and sit next to
     * each other, so swapping them still compiles.
     */
    public IllustrateDraftEntity(String id, String templateId, long userId, String title, String thumbnailUrl, long date, long modifyDate, String draftJsonPath, int from, int platform) {
        this.id = id;
        this.templateId = templateId;
        this.userId = userId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.date = date;
        this.modifyDate = modifyDate;
        this.draftJsonPath = draftJsonPath;
        this.from = from;
        this.platform = platform;
    }

    /**
     * Leaves every String null and every number 0, for callers that fill the draft through
     * setters.
     */
    public IllustrateDraftEntity() {
    }

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTemplateId() {
        return this.templateId;
    }
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    public long getUserId() {
        return this.userId;
    }
    public void setUserId(long userId) {
        this.userId = userId;
    }
    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public long getDate() {
        return this.date;
    }
    public void setDate(long date) {
        this.date = date;
    }
    public long getModifyDate() {
        return this.modifyDate;
    }
    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }
    public String getDraftJsonPath() {
        return this.draftJsonPath;
    }
    public void setDraftJsonPath(String draftJsonPath) {
        this.draftJsonPath = draftJsonPath;
    }
    public int getFrom() {
        return this.from;
    }
    public void setFrom(int from) {
        this.from = from;
    }
    public int getPlatform() {
        return this.platform;
    }
    public void setPlatform(int platform) {
        this.platform = platform;
    }

    /**
     * Newest date first; equal dates keep their order.
     */
    @Override
    public int compareTo(IllustrateDraftEntity other) {
        // Arguments are reversed for descending order: with this.date 100 and other.date 200,
        // Long.compare(200, 100) is 1, so this draft sorts after the newer one. Only compare
        // drafts whose date is in the same unit, since raw numbers are compared.
        return Long.compare(other.date, this.date);
    }
}
