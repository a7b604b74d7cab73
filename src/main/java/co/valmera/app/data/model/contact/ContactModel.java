package co.valmera.app.data.model.contact;

/** A person typed in or picked from the phone's contacts, to be added to a batch. */
public class ContactModel implements android.os.Parcelable, Comparable<ContactModel> {

    private String name;
    private String mobile;
    private String email;

    public ContactModel() {
    }

    public ContactModel(String name, String mobile) {
        this.name = name;
        this.mobile = mobile;
    }

    /** A copy, so a picked contact can be changed (e.g. its number formatted) without touching the list's. */
    public ContactModel(ContactModel other) {
        this(other.name, other.mobile);
        this.email = other.email;
    }

    protected ContactModel(android.os.Parcel in) {
        name = in.readString();
        mobile = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        public ContactModel createFromParcel(android.os.Parcel in) {
            return new ContactModel(in);
        }

        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /** Contacts sort by name, ignoring case. */
    @Override
    public int compareTo(ContactModel other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name, other.name == null ? "" : other.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
