/*
 * Tracks a folder navigation trail: a list of path segments, a list of saved Parcelable states,
 * and a current depth index. navigateTo pushes a segment and saves the state of the level being
 * left. navigateBack cuts the segments after a chosen position. getFilePath joins the segments,
 * and getState returns the state saved at the current depth.
 */
package com.jalvetec.video.creation.file.entity

import android.os.Parcelable

class TrailData(var mFilePathList: java.util.ArrayList<String>, var mStates: java.util.ArrayList<Parcelable>, var mCurrentIndex: Int) {

    val path = StringBuilder()

    /**
     * 文件导航
     */
    fun navigateTo(filePath: String, state: Parcelable) {
        mFilePathList.add(filePath)
        // Overwrites the slot left from earlier navigation at this depth, otherwise appends,
        // keeping state index equal to depth.
        if (mStates.size > mCurrentIndex) {
            mStates[mCurrentIndex] = state
        } else {
            mStates.add(state)
        }
        mCurrentIndex++
    }

    /**
     * 回退到某目录
     */
    fun navigateBack(position: Int = mCurrentIndex - 1): Boolean {
        // Acts only with more than one segment and a target other than the current index; the
        // default target is one level up.
        if (mFilePathList.size > 1 && position != mCurrentIndex) {
            var i = 0
            mFilePathList.run {
                val iterator = iterator()
                while (iterator.hasNext()) {
                    iterator.next()
                    // Drops entries whose index exceeds position, e.g. [a,b,c] with position 1
                    // becomes [a,b].
                    if (position < i) {
                        iterator.remove()
                    }
                    i++
                }
            }
            mStates.run {
                val iterator = iterator()
                while (iterator.hasNext()) {
                    iterator.next()
                    // States are removed only for a negative position, so a level returned to
                    // still finds its saved state through getState.
                    if (position < 0) {
                        iterator.remove()
                    }
                }
            }
            mCurrentIndex = position
            return true
        }
        return false
    }

    /**
     * 获取目录
     */
    fun getFilePath(): String {
        // The shared builder is cleared first. Segments are then joined with "/" and no leading
        // slash is added, e.g. [root,dir] gives "root/dir".
        path.clear()
        mFilePathList.forEach {
            val path = path.toString()
            if (path.isEmpty()){
                this.path.append(it)
            }else{
                this.path.append("/").append(it)
            }
        }
        return path.toString()
    }

    fun getState(): Parcelable? {
        // Null when no state exists at this depth, such as a level never navigated away from.
        return if (mCurrentIndex < mStates.size) mStates[mCurrentIndex] else null
    }

}
