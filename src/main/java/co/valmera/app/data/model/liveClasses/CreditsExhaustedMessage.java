/*
 * Holds a warning text with its colour and carries the pair between Android components as a
 * Parcelable. writeToParcel writes message and then color, the Parcel constructor reads them back
 * in that same order, and CREATOR rebuilds instances through that constructor.
 */
package co.valmera.app.data.model.liveClasses;

import android.os.Parcel;
import android.os.Parcelable;

/** The warning shown over the live-class form when the organisation's live credits run low or out. */
public class CreditsExhaustedMessage implements Parcelable {

    private String message;
    private String color;

    public CreditsExhaustedMessage(String message, String color) {
        this.message = message;
        this.color = color;
    }

    /**
     * Reads in the exact order writeToParcel writes. Swapping either side would put the colour
     * into message and the text into color.
     */
    protected CreditsExhaustedMessage(Parcel in) {
        message = in.readString();
        color = in.readString();
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(color);
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so no special content flags are reported.
        return 0;
    }

    public static final Creator<CreditsExhaustedMessage> CREATOR = new Creator<CreditsExhaustedMessage>() {
        @Override
        public CreditsExhaustedMessage createFromParcel(Parcel in) {
            return new CreditsExhaustedMessage(in);
        }

        @Override
        public CreditsExhaustedMessage[] newArray(int size) {
            return new CreditsExhaustedMessage[size];
        }
    };
}
