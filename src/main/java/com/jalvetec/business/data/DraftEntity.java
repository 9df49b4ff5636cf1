/*
 * Plain data holder for one saved draft, with an all-field constructor, an empty one and getters
 * and setters. Some information is stored in two forms: a thumbnail URL or a screen value, a float
 * time or an int times, a templateId or an id. The getReal methods choose between each pair.
 * compareTo gives a newest-first order by date.
 */
package com.jalvetec.business.data;

/**
 * 草稿的实体类
 */
public class DraftEntity implements Comparable<DraftEntity>{
    private String templateId;

    //草稿上的userId
    private long userId;

    private String title;

    private String thumbnailUrl;

    //  草稿时间
    private  long date;
    private String templateJsonPath;
    private int styleId;

    /**
     * Public and also reachable through getIsNormalExit and setIsNormalExit, so either path
     * changes the same value.
     */
    public boolean isNormalExit = false;

    //判断是不是模板 默认false 不是模板 true 是模板
    public boolean isFromTemplate = false;

    //草稿时长
    private float time = 0;

    private String id;
    private long collectTime = 0;
    //本地工程或者模板的表示字段
    private int from = 0;
    //草稿json数据
    private String data = "";

    /**
     * Only the value 1 changes behavior in this class: getRealThumbnail then returns screen.
     */
    private int platform = 0;
    /**
     * A whole-number duration that getRealTime compares with time.
     */
    private int times = 0;

    private String screen = "";
    private int direction = 0;

    /**
     * The draft JSON data is not a parameter, so it stays "" until setData is called.
     */
    public DraftEntity(String templateId, long userId, String title, String thumbnailUrl, int styleId, long date, String templateJsonPath, String id, boolean isNormalExit, boolean isFromTemplate, float time, long collectTime, int from, int platform, int times, String screen, int direction) {
        this.templateId = templateId;
        this.userId = userId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.styleId = styleId;
        this.date = date;
        this.templateJsonPath = templateJsonPath;
        this.id = id;
        this.isNormalExit = isNormalExit;
        this.isFromTemplate = isFromTemplate;
        this.time = time;
        this.collectTime = collectTime;
        this.from = from;
        this.platform = platform;
        this.times = times;
        this.screen = screen;
        this.direction = direction;
    }

    public DraftEntity() {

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
    public String getTemplateJsonPath() {
        return this.templateJsonPath;
    }
    public void setTemplateJsonPath(String templateJsonPath) {
        this.templateJsonPath = templateJsonPath;
    }
    public boolean getIsNormalExit() {
        return this.isNormalExit;
    }
    public void setIsNormalExit(boolean isNormalExit) {
        this.isNormalExit = isNormalExit;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public boolean getIsFromTemplate() {
        return isFromTemplate;
    }

    public void setIsFromTemplate(boolean isFromTemplate) {
        this.isFromTemplate = isFromTemplate;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getPlatform() {
        return platform;
    }

    public int getTimes() {
        return times;
    }

    /**
     * Sorts newest date first. Drafts with equal dates compare as 0.
     */
    @Override
    public int compareTo(DraftEntity other) {
        // Same-object check first; other objects fall through to the date comparison.
        if (this == other){
            return 0;
        }else {
            // Passing other first reverses the natural order: with this.date 100 and other.date
            // 200 the result is 1, so the older draft sorts later.
            return Long.compare(other.date, this.date);
        }
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public String getRealThumbnail(){
        // Any platform value other than 1 falls back to thumbnailUrl.
        if(platform == 1){
            return screen;
        }else {
            return thumbnailUrl;
        }
    }

    public int getRealTime(){
        // The float is truncated first: with time 12.7 and times 10 the result is max(12, 10) =
        // 12.
        return Math.max((int)time,times);
    }

    public String getRealId(){
        // Prefers templateId, then id, and returns "" rather than null when both are missing.
        if(templateId != null)
            return templateId;
        else if(id != null)
            return id;
        else
            return "";
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
