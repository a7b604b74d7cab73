/*
 * Describes one attached file, which moves between screens as a Parcelable or as a Serializable.
 * Before upload, localPath and pathUri point at the picked file on the device; after upload, url
 * and isUploaded record the result. The Parcel round trip carries six fields in a fixed order.
 * pathUri is in neither the Parcel nor the serialized form, so it is lost across both.
 */
package co.valmera.app.data.model.notices.history;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A file attached to a notice or test: its uploaded url, name and format. */
public class Attachment implements Parcelable, Serializable {

    private int id;
    /**
     * Starts non-null, so a new attachment's url can be read before upload. setUrl and a Parcel
     * round trip can still make it null.
     */
    private String url = "";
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

    public Attachment() {
    }

    /**
     * Must read id, url, fileName, format, localPath and isUploaded in the same order
     * writeToParcel writes them. pathUri is not read, so it is null on the rebuilt copy.
     */
    protected Attachment(Parcel in) {
        id = in.readInt();
        url = in.readString();
        fileName = in.readString();
        format = in.readString();
        localPath = in.readString();
        isUploaded = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(format);
        dest.writeString(localPath);
        dest.writeInt(isUploaded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
    /**
     * id has no setter; only parsing or the Parcel constructor fills it.
     */
    public int getId() {
        return id;
    }

    /** The picked file's uri, to match it against a picker's selection; not sent or stored. */
    private transient Uri pathUri;

    /**
     * Null on any copy made by parcelling or by Java serialization, since neither carries the
     * field.
     */
    public Uri getPathUri() {
        return pathUri;
    }

    public void setPathUri(Uri pathUri) {
        this.pathUri = pathUri;
    }
}
