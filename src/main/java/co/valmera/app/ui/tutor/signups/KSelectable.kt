/*
 * Holds an item id, an optional title and a selected flag, and can be written to and rebuilt from
 * an Android Parcel.
 */
package co.valmera.app.ui.tutor.signups

import android.os.Parcel
import android.os.Parcelable

class KSelectable() : Parcelable {

    var itemId: Int = 0
    var title: String? = null
    var selected: Boolean = false

    /**
     * Reads fields in the same order writeToParcel writes them: an int, a nullable string, then a
     * byte where any nonzero value means selected.
     */
    constructor(parcel: Parcel) : this() {
        itemId = parcel.readInt()
        title = parcel.readString()
        selected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(itemId)
        parcel.writeString(title)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KSelectable> {
            override fun createFromParcel(parcel: Parcel): KSelectable {
                return KSelectable(parcel)
            }

            override fun newArray(size: Int): Array<KSelectable?> {
                return arrayOfNulls(size)
            }
        }
    }
}
