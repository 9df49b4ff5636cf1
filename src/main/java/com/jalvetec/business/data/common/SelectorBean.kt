/*
 * Selectable item with an id and a name that Android can pass through a Parcel; the Parcel
 * constructor must read fields in the order writeToParcel writes them: id, name, then isSelected
 * as an int.
 */
package com.jalvetec.business.data.common

import android.os.Parcel
import android.os.Parcelable

data class SelectorBean(val id: Int, val name: String, var isSelected: Boolean = false) : Parcelable {
    /**
     * Name is read with !!, so a parcel holding a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        // Stored as 1 or 0; the reader treats any nonzero value as true.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectorBean> {
            override fun createFromParcel(parcel: Parcel): SelectorBean {
                return SelectorBean(parcel)
            }

            override fun newArray(size: Int): Array<SelectorBean?> = arrayOfNulls(size)
        }
    }
}
