/*
 * Plain mutable record of one downloaded item: every field has a getter and a setter with no
 * checks, so callers decide which combinations of values are valid. It holds no logic of its own.
 */
package co.valmera.app.data.model.offline;

/**
 * One downloaded item of a course as the app keeps it on the device: the file, where it came from and its
 * download status (-1 pending, 0 queued, 2 downloading, 3 downloaded, 4 failed).
 */
public class OfflineContent {
    /**
     * id, dataId and assetId are separate strings; nothing in this class links them, so each has
     * to be set on its own.
     */
    private String id;
    private String title;
    private String description;
    private String filePath;
    private String mimeType;
    /**
     * Defaults to the string "0", not a number or a boolean; the setter accepts any string,
     * including null.
     */
    private String isEncrypted = "0";
    /**
     * Integer with no default, so a new instance has a null status until setStatus is called;
     * unboxing it into an int before then throws a NullPointerException.
     */
    private Integer status;
    private String path;
    /**
     * Also starts as the string "0" rather than null.
     */
    private String host = "0";
    private String courseId;
    private String courseName;
    private String type;
    private String dataId;
    private String assetId;
    /**
     * A boxed Long, so it can be null when unset, unlike size and createdAt, which are primitive
     * longs and start at 0.
     */
    private Long expiryDateCourse;
    private long size;
    private long createdAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getIsEncrypted() { return isEncrypted; }
    public void setIsEncrypted(String isEncrypted) { this.isEncrypted = isEncrypted; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getCourseId() { return courseId; }
    public void setCourseId(String courseId) { this.courseId = courseId; }
    public String getCourseName() { return courseName; }
    public void setCourseName(String courseName) { this.courseName = courseName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public String getAssetId() { return assetId; }
    public void setAssetId(String assetId) { this.assetId = assetId; }
    public Long getExpiryDateCourse() { return expiryDateCourse; }
    public void setExpiryDateCourse(Long expiryDateCourse) { this.expiryDateCourse = expiryDateCourse; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
