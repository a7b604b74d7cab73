/*
 * Carries a link target between screens as an Android Parcelable: the screen, the tap source and
 * six free string values, all nullable and set through plain setters. writeToParcel and the Parcel
 * constructor must handle the eight strings in the same order, because a Parcel keeps no field
 * names; CREATOR is how Android rebuilds the object from that stream.
 */
package co.valmera.app.data.model.common.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a link inside the app leads: the screen to open, the place the link was tapped in, and up to five values the
 * screen reads (paramOne..paramFive, paramSource).
 */
public class DeeplinkModel implements Parcelable {

    private String screen;
    private String clickSource;

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getClickSource() {
        return clickSource;
    }

    public void setClickSource(String clickSource) {
        this.clickSource = clickSource;
    }

    private String paramOne;
    private String paramTwo;
    private String paramThree;
    private String paramFour;
    private String paramFive;
    private String paramSource;

    /**
     * Leaves every field null; callers fill only the values the target screen needs.
     */
    public DeeplinkModel() {
    }

    /**
     * Reads the eight strings in the exact order writeToParcel writes them; swapping two lines
     * here would put, for example, the click source into screen.
     */
    protected DeeplinkModel(Parcel in) {
        screen = in.readString();
        clickSource = in.readString();
        paramOne = in.readString();
        paramTwo = in.readString();
        paramThree = in.readString();
        paramFour = in.readString();
        paramFive = in.readString();
        paramSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all eight values in one loop; a field added to the class must go into this array
        // and into the Parcel constructor at the same position. Null strings are written as null
        // and read back as null.
        for (String value : new String[]{screen, clickSource, paramOne, paramTwo, paramThree, paramFour, paramFive, paramSource}) {
            dest.writeString(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeeplinkModel> CREATOR = new Creator<DeeplinkModel>() {
        @Override
        public DeeplinkModel createFromParcel(Parcel in) {
            return new DeeplinkModel(in);
        }

        @Override
        public DeeplinkModel[] newArray(int size) {
            return new DeeplinkModel[size];
        }
    };

    public String getParamOne() {
        return paramOne;
    }

    public void setParamOne(String paramOne) {
        this.paramOne = paramOne;
    }

    public String getParamTwo() {
        return paramTwo;
    }

    public void setParamTwo(String paramTwo) {
        this.paramTwo = paramTwo;
    }

    public String getParamThree() {
        return paramThree;
    }

    public void setParamThree(String paramThree) {
        this.paramThree = paramThree;
    }

    public String getParamFour() {
        return paramFour;
    }

    public void setParamFour(String paramFour) {
        this.paramFour = paramFour;
    }

    public String getParamFive() {
        return paramFive;
    }

    public void setParamFive(String paramFive) {
        this.paramFive = paramFive;
    }

    public String getParamSource() {
        return paramSource;
    }

    public void setParamSource(String paramSource) {
        this.paramSource = paramSource;
    }
}
