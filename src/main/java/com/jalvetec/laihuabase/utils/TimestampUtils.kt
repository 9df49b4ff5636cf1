/*
 * Maps a list of video clips onto one continuous timeline in milliseconds. setData must run first.
 * It resets state, lays the clips end to end, stores each path's start and end range and sums
 * mTotalDuration. Durations come from a per-path cache filled by VideoDemuxer. getPath turns a
 * timeline position into a clip, getTimeOffset turns a clip into its start offset, and
 * getTotalVideoDurationMs scales the total by trim and speed.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.linx.mediakit.VideoDemuxer
import com.linx.mediakit.VideoKit

class TimestampUtils{
    private var mTotalDuration: Long = 0
    private val mPaths = arrayListOf<VideoInfoModel>()
    private val mVideoKits = hashMapOf<String,VideoKit>()
    /**
     * Keyed by path, so a path listed twice keeps only the range of its last occurrence.
     */
    private val mTimeRangeMap = hashMapOf<String,Pair<Long,Long>>()
    /**
     * clearDatas does not clear this cache, so it survives setData calls and a path is demuxed
     * only once.
     */
    private val mVideoDurationCache = hashMapOf<String,Long>()
    private val mTimeOffsetCache = hashMapOf<String,Long>()

    fun setData(data: ArrayList<VideoInfoModel>){
        clearDatas()
        mPaths.addAll(data)
        var offset = 0L
        mPaths.forEach {
            val duration = getVideoDurationWithCache(it.path)
            // Example: clips of 3000 and 2000 ms get the ranges (0,3000) and (3000,5000), and a
            // total of 5000.
            mTimeRangeMap[it.path] = Pair(offset,offset + duration)
            offset += duration
            mTotalDuration += duration
        }
    }

    fun getVideoDurationWithCache(path:String):Long{
        return if(mVideoDurationCache.containsKey(path)){
            mVideoDurationCache[path]!!
        }else{
            val duration = VideoDemuxer.getVideoDurationMs(path)
            mVideoDurationCache[path] = duration
            duration
        }
    }

    private fun clearDatas(){
        mTotalDuration = 0L
        mPaths.clear()
        mTimeRangeMap.clear()
        mTimeOffsetCache.clear()
        mVideoKits.forEach { _, u -> u.release() }
        mVideoKits.clear()
    }

    fun getPath(timeMs:Long):String{
        mTimeRangeMap.forEach { (s, u) ->
            val start = (u.first  / EditVideoInfoMgr.getCurrSpeed()).toLong()
            val end = (u.second  / EditVideoInfoMgr.getCurrSpeed()).toLong()
            if(start <= timeMs && end >= timeMs){
                return s
            }
        }
        // A time outside every range falls back to the first clip, which needs a non-empty list
        // from setData.
        return mPaths[0].path
    }

    /**
     * Sums the durations of clips before the first match, so a path not in the list gets the total
     * of all clips; the result is cached until the next setData.
     */
    fun getTimeOffset(path:String):Long{
        if(mTimeOffsetCache.containsKey(path)){
            return mTimeOffsetCache[path]!!
        }
        var offset = 0L
        for(data in mPaths){
            if(data.path==path){
                break
            }
            offset += getVideoDurationWithCache(data.path)
        }
        mTimeOffsetCache[path] = offset
        return offset
    }

    fun getTotalVideoDurationMs(speed:Float, calcCute:Boolean):Long{
        if(mPaths.isEmpty()){
            // -1 signals that no clips are loaded.
            return -1
        }

        var validDuration = mTotalDuration

        if (calcCute) {
            val cuteInfo = EditVideoInfoMgr.getCuteInfo()
            // start and end are fractions of the total, and a span of exactly 1.0 means nothing is
            // trimmed.
            if (cuteInfo.end - cuteInfo.start != 1.0f) {
                val start = (mTotalDuration * cuteInfo.start).toLong()
                val end = (mTotalDuration * cuteInfo.end).toLong()
                // With a total of 10000, start 0.1 and end 0.7, a center cut keeps 6000; otherwise
                // the middle is dropped and 1000 + 3000 = 4000 remain.
                validDuration = if (cuteInfo.isCenterCute) {
                    end - start
                } else {
                    start + (mTotalDuration - end)
                }
            }
        }
        // Speed divides the trimmed length, so speed 2 halves it.
        return (validDuration/speed).toLong()
    }
}
