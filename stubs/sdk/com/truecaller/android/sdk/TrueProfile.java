// Stand-in for the Truecaller SDK's TrueProfile, which no registry serves. Called members only: the name and email
// fields the sign-up screen reads, and Parcelable, as it travels in an intent extra. The stand-in SDK never makes one.
package com.truecaller.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class TrueProfile implements Parcelable {
    public String firstName;
    public String lastName;
    public String email;

    protected TrueProfile(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrueProfile> CREATOR = new Creator<TrueProfile>() {
        @Override
        public TrueProfile createFromParcel(Parcel in) {
            return new TrueProfile(in);
        }

        @Override
        public TrueProfile[] newArray(int size) {
            return new TrueProfile[size];
        }
    };
}
