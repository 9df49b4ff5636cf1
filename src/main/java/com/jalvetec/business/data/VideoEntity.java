package com.jalvetec.business.data;

/**
 * A local video row of the fourth greenDAO table. Nothing reads it beyond the DAO, so it holds
 * only its key and the file path.
 */
public class VideoEntity {
    private String id;
    private String path;

    public VideoEntity(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public VideoEntity() {
    }

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getPath() {
        return this.path;
    }
    public void setPath(String path) {
        this.path = path;
    }
}
