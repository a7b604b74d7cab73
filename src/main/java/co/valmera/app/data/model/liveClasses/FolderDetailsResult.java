package co.valmera.app.data.model.liveClasses;

/** A study-material folder a class recording can be saved in. */
public class FolderDetailsResult {

    private int folderId;
    private String folderName;
    private int foldersCount;

    public int getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getFoldersCount() {
        return foldersCount;
    }
}
