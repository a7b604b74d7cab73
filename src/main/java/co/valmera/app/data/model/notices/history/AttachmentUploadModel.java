package co.valmera.app.data.model.notices.history;

/** The answer to a file upload: the stored file as an attachment (url, name, format). */
public class AttachmentUploadModel {

    private Attachment data;

    public Attachment getData() {
        return data;
    }
}
