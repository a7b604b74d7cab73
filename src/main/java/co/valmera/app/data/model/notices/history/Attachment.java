package co.valmera.app.data.model.notices.history;

/** A file attached to a notice or test: its uploaded url, name and format. */
public class Attachment {

    private String url;
    private String fileName;
    private String format;

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }
}
