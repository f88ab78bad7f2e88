/*
 * Holds one planned course selection with its seat threshold and flags, and implements Parcelable
 * by hand: writeToParcel writes the eight fields in a fixed order and CREATOR reads them back in
 * that same order.
 */
package com.peldalia.qiangke.data.model

import android.os.Parcel
import android.os.Parcelable

data class GrabPlanItem(
    val courseId: String,
    val courseCode: String,
    val name: String,
    val teacher: String = "",
    val schedule: String = "",
    val minSeats: Int = 1,
    val waitForSeats: Boolean = false,
    val enabled: Boolean = true
) : Parcelable {
    // Part of the course id after the last '_', once the "jwc_" prefix is removed; empty if there is none
    val seq: String get() = courseId.removePrefix("jwc_").substringAfterLast('_', "")

    override fun describeContents(): Int = 0

    /**
     * Field order here must match the reads in createFromParcel exactly; reordering one side alone
     * shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(courseId)
        parcel.writeString(courseCode)
        parcel.writeString(name)
        parcel.writeString(teacher)
        parcel.writeString(schedule)
        parcel.writeInt(minSeats)
        // Booleans are written as 1 or 0 and read back as true for any nonzero int.
        parcel.writeInt(if (waitForSeats) 1 else 0)
        parcel.writeInt(if (enabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<GrabPlanItem> {
        override fun createFromParcel(parcel: Parcel) = GrabPlanItem(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0
        )
        override fun newArray(size: Int) = arrayOfNulls<GrabPlanItem>(size)
    }
}
