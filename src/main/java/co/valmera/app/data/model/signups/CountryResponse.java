/*
 * Carries one country entry between screens as a Parcelable. writeToParcel writes the five fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. The public no-arg constructor and the setters let code build entries by hand, such
 * as the letter header rows.
 */
package co.valmera.app.data.model.signups;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country the sign-in and sign-up screens offer: its name, flag, dial code (countryISO, e.g. "+91") and ISO code
 * (courtryCode, e.g. "IN"). A header row of the picker holds only the initial letter as its name.
 */
public class CountryResponse implements Parcelable {
    private String countryname;
    private String countryFlag;
    private String countryISO;
    private String courtryCode;
    private boolean header;

    public CountryResponse() {
    }

    /**
     * Reads must follow writeToParcel exactly: swapping two readString calls would silently put,
     * say, the dial code into countryFlag.
     */
    protected CountryResponse(Parcel in) {
        countryname = in.readString();
        countryFlag = in.readString();
        countryISO = in.readString();
        courtryCode = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        header = in.readByte() != 0;
    }

    /**
     * CREATOR is the hook Android uses to rebuild an instance from a Parcel; newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<CountryResponse> CREATOR = new Creator<CountryResponse>() {
        @Override
        public CountryResponse createFromParcel(Parcel in) {
            return new CountryResponse(in);
        }

        @Override
        public CountryResponse[] newArray(int size) {
            return new CountryResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryname);
        dest.writeString(countryFlag);
        dest.writeString(countryISO);
        dest.writeString(courtryCode);
        dest.writeByte((byte) (header ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCountryname() { return countryname; }
    public void setCountryname(String countryname) { this.countryname = countryname; }
    public String getCountryFlag() { return countryFlag; }
    public void setCountryFlag(String countryFlag) { this.countryFlag = countryFlag; }
    public String getCountryISO() { return countryISO; }
    public void setCountryISO(String countryISO) { this.countryISO = countryISO; }
    public String getCourtryCode() { return courtryCode; }
    public void setCourtryCode(String courtryCode) { this.courtryCode = courtryCode; }
    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }
}
