/*
 * Holds one content item's fields, with getters over all nineteen of them and setters only for
 * status and pdfEncrypted, the two values callers can change after the item is built.
 */
package co.valmera.app.data.model.videostore.content;

/**
 * One item of a store course's content as its web page hands it to the app: a video, a document or a test, with what
 * downloading, playing or attempting it needs. Flags are 1 (yes) or 0 (no).
 */
public class ContentBaseModel {

    private int id;
    private String name;
    private String url;
    /**
     * Apart from id and testId, numeric fields are boxed Integers, so a missing value stays null
     * and the 1/0 flags need a null check before unboxing; for example isTestNative == 1 throws
     * when it is null.
     */
    private Integer type;
    private Integer courseId;
    private Integer host;
    private Integer status;
    private Integer pdfEncrypted;
    private Integer securedDownloads;
    private Integer isAllowOutSideAppPdfDownload;
    private Integer isSamplingEnabled;
    private Integer samplingDuration;
    private Integer isTestNative;
    /**
     * A primitive int, so a missing testId reads as 0 rather than null and cannot be told apart
     * from an explicit 0.
     */
    private int testId;
    private String cmsAccessToken;
    private Integer typeOfTest;
    private Integer numberOfAttemptsRemaining;
    private String testUrl;
    private String solutionUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getType() {
        return type;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public Integer getHost() {
        return host;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getPdfEncrypted() {
        return pdfEncrypted;
    }

    /**
     * Overwrites the encryption flag in place; every holder of this same instance sees the new
     * value.
     */
    public void setPdfEncrypted(Integer pdfEncrypted) {
        this.pdfEncrypted = pdfEncrypted;
    }

    public Integer getSecuredDownloads() {
        return securedDownloads;
    }

    public Integer getIsAllowOutSideAppPdfDownload() {
        return isAllowOutSideAppPdfDownload;
    }

    public Integer getIsSamplingEnabled() {
        return isSamplingEnabled;
    }

    public Integer getSamplingDuration() {
        return samplingDuration;
    }

    public Integer getIsTestNative() {
        return isTestNative;
    }

    public int getTestId() {
        return testId;
    }

    public String getCmsAccessToken() {
        return cmsAccessToken;
    }

    public Integer getTypeOfTest() {
        return typeOfTest;
    }

    public Integer getNumberOfAttemptsRemaining() {
        return numberOfAttemptsRemaining;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public String getSolutionUrl() {
        return solutionUrl;
    }
}
