/*
 * Holds one course's listing data, derives seat and opening status from it, and flattens it into
 * an Android Parcel so it can pass between components. The seat helpers build on each other:
 * hasKnownSeats gates isKnownFull, and availableSeats is clamped at zero. writeToParcel and
 * createFromParcel must list the fields in the same order and with the same types, and enums
 * travel by name.
 */
package com.peldalia.qiangke.data.model

import android.os.Parcel
import android.os.Parcelable

data class Course(
    val id: String,
    val name: String,
    val teacher: String,
    val credits: Float,
    val category: String,
    val priority: Priority,
    val campus: String,
    val courseCode: String,
    val capacity: Int,
    val enrolled: Int,
    val rating: Float,
    val ratingCount: Int,
    val schedule: String,
    val location: String,
    val reason: String,
    val isExcluded: Boolean = false,
    val openState: OpenState = OpenState.UNKNOWN
) : Parcelable {

    /**
     * A zero in either count is read as unknown, so capacity 30 with enrolled 0 reports no known
     * seats.
     */
    val hasKnownSeats: Boolean
        get() = capacity > 0 && enrolled > 0

    /**
     * This is never negative: capacity 40 with enrolled 45 gives 0, not -5.
     */
    val availableSeats: Int
        get() = (capacity - enrolled).coerceAtLeast(0)

    val isKnownFull: Boolean
        get() = hasKnownSeats && availableSeats <= 0

    /**
     * This is a ratio, not a percentage, so 45 of 60 gives 0.75, and zero capacity yields 0
     * instead of dividing by zero.
     */
    val capacityPercent: Float
        get() = if (capacity == 0) 0f else enrolled.toFloat() / capacity

    val notOpened: Boolean
        get() = openState == OpenState.POOL_ABSENT || openState == OpenState.NOT_SCHEDULED

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(teacher)
        parcel.writeFloat(credits)
        parcel.writeString(category)
        // Enums are stored by constant name, so renaming a Priority or OpenState constant makes
        // valueOf throw when an older parcel is read back.
        parcel.writeString(priority.name)
        parcel.writeString(campus)
        parcel.writeString(courseCode)
        parcel.writeInt(capacity)
        parcel.writeInt(enrolled)
        parcel.writeFloat(rating)
        parcel.writeInt(ratingCount)
        parcel.writeString(schedule)
        parcel.writeString(location)
        parcel.writeString(reason)
        // The Boolean is written as an int and read back as true for any nonzero value.
        parcel.writeInt(if (isExcluded) 1 else 0)
        parcel.writeString(openState.name)
    }

    companion object CREATOR : Parcelable.Creator<Course> {
        override fun createFromParcel(parcel: Parcel): Course {
            // The reads must follow writeToParcel's exact order, and each !! assumes no string
            // field was written as null.
            return Course(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readFloat(),
                parcel.readString()!!,
                Priority.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                OpenState.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Course?> = arrayOfNulls(size)
    }
}
