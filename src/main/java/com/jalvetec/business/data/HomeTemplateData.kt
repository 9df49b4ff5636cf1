/*
 * Holds one home template section (id, name, two int flags and three TemplateData lists) that can
 * travel through a Parcel.
 */
package com.jalvetec.business.data

import android.os.Parcel
import android.os.Parcelable

data class HomeTemplateData(
    var id: Int,
    var name: String,
    var hotSearch: Int,
    var isShowMore: Int,
    var acrossTemplates: List<TemplateData>,
    var verticalTemplates: List<TemplateData>,
    var data: List<TemplateData>
) : Parcelable {

    /**
     * Reads fields in writeToParcel's order; the lists are never written, so they come back empty,
     * and a null name throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        emptyList(),
        emptyList(),
        emptyList()
    )

    /**
     * Writes only the four scalar fields, in the order the Parcel constructor reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(hotSearch)
        parcel.writeInt(isShowMore)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HomeTemplateData> {
        override fun createFromParcel(parcel: Parcel): HomeTemplateData {
            return HomeTemplateData(parcel)
        }

        override fun newArray(size: Int): Array<HomeTemplateData?> {
            return arrayOfNulls(size)
        }
    }
}
