package co.valmera.app.data.model.notices.history;

/** A file attached to a notice or test: its uploaded url, name and format. */
public class Attachment implements java.io.Serializable {

    private String url;
    private String fileName;
    private String format;
    /** The picked file on the device, before upload. */
    private String localPath;
    /** 1 once uploaded, 2 when the upload failed. */
    private int isUploaded;

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }
}
