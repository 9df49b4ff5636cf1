package com.jalvetec.business.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A local file queued for upload to the user's cloud materials. duration is in milliseconds (0
 * when unknown); audio files carry a name, a music type (0 music, 1 recording) and an author.
 */
class UploadCloudData(
    var url: String?,
    var duration: Long = 0,
    var width: Int = 0,
    var height: Int = 0,
    audioName: String? = null,
    materialType: Int? = null,
    audioAuthor: String? = null
) : Parcelable {

    var name: String? = audioName
    var musicType: Int? = materialType
    var author: String? = audioAuthor

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeLong(duration)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(name)
        parcel.writeValue(musicType)
        parcel.writeString(author)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UploadCloudData> {
        override fun createFromParcel(parcel: Parcel): UploadCloudData = UploadCloudData(parcel)

        override fun newArray(size: Int): Array<UploadCloudData?> = arrayOfNulls(size)
    }
}
