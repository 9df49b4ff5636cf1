/*
 * Holds the state of one video editing session in a singleton. It covers the session id,
 * recordings, background music, crop info, playback speed, output ratio, fill and volume. Speed
 * changes are staged: setSpeed stores a pending value and applySpeedSet commits it. getInfoModel
 * packs the id, the committed speed and the crop list with a resolution into an EditInfoModel.
 * reset starts a new session but keeps the video list, originRatio, isBothSides and
 * originVideoTime. The list getters except getCuteInfoList return shallow copies, so the Sound and
 * VideoInfoModel objects inside are shared.
 */
package com.jalvetec.laihuabase.creative

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.getPath
import com.jalvetec.laihuabase.render.util.CutInfoModel
import com.jalvetec.laihuabase.render.util.EditInfoModel
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import java.util.ArrayList
import java.util.UUID

object EditVideoInfoMgr {

    /**
     * Only the starting value of mVideoId; the init block replaces it when the object is created.
     */
    private const val DEBUG_ID = "F2658617026A611A"
    /**
     * 拉伸填充
     */
    const val FIT_XY = 1

    /**
     * 边缘延伸填充
     */
    const val EDGE_ALIGNMENT = 2

    //用户原始视频是否上下留黑的情况
    var isBothSides = false

    //原视频时间
    var originVideoTime = 0L

    /**
     * 视频ID
     */
    private var mVideoId:String = DEBUG_ID
    /**
     * 此次编辑视频的录音
     */
    private val mRecordList = ArrayList<Sound>()

    /**
     * 此次编辑视频所选背景音乐
     */
    private val mBgSoundList = ArrayList<Sound>()

    /**
     * 此次编辑视频的裁剪区域到输出素材区域的信息
     */
    private val mCuteInfoList = ArrayList<CutInfoModel>()

    /**
     * 变速相关，当前视频设置的播放速度
     */
    private var mCurrSpeed = 1f
    /**
     * Pending speed: after setSpeed(2f), getCurrSpeed and getInfoModel still use 1f until
     * applySpeedSet.
     */
    private var mTempSpeed = mCurrSpeed

    /**
     * 视频输出比例
     */
    var ratio = Pair(16, 9)
    var originRatio = Pair(16, 9)
    private var DEFAULT_BG_COLOR = "#000000"
    var bgColor = DEFAULT_BG_COLOR
    var fillType = EDGE_ALIGNMENT

    /**
     * 视频列表
     */
    private val mVideoInfoList = ArrayList<VideoInfoModel>()

    init {
        // Seeds one default crop entry so getCuteInfo has an index 0 before any addCutInfo call.
        mCuteInfoList.add(CutInfoModel(0f, 1f, 1))
        generatorVideoID()
    }

    fun reset() {
        generatorVideoID()
        mRecordList.clear()
        mBgSoundList.clear()
        mCuteInfoList.clear()
        mCurrSpeed = 1f
        mTempSpeed = mCurrSpeed
        ratio = Pair(16, 9)
        bgColor = DEFAULT_BG_COLOR
        fillType = EDGE_ALIGNMENT
        // Re-adds the default entry after the clear above, as init does.
        mCuteInfoList.add(CutInfoModel(0f, 1f, 1))
    }

    fun clearVideoList() {
        mVideoInfoList.clear()
    }

    fun addVideoList(list: ArrayList<VideoInfoModel>) {
        clearVideoList();
        mVideoInfoList.addAll(list)
    }

    fun getVideoList() = mVideoInfoList.clone() as ArrayList<VideoInfoModel>

    fun getCoverPath():String{
        return StorageConstants.getVideoEditCoverPath(mVideoId)
    }

    fun getVideoId() = mVideoId

    private fun generatorVideoID() {
        // Each call feeds a fresh random UUID in, so every reset gives a new id and a new cover
        // path.
        mVideoId = CacheMgr.getFileLocalId(UUID.randomUUID().toString(), "")
    }


    fun hasRecord() = mRecordList.isNotEmpty()

    fun deleteRecord() {
        mRecordList.clear()
    }

    fun addRecord(sound: Sound) {
        mRecordList.add(sound)
    }

    fun getRecordList() = mRecordList.clone() as ArrayList<Sound>

    fun getBackgroundMusicList() = mBgSoundList.clone() as ArrayList<Sound>

    fun addBackgroundMusic(sound: Sound) {
        mBgSoundList.add(sound)
    }

    fun deleteBackgroundMusic() {
        mBgSoundList.clear()
    }

    /**
     * 默认只有一个背景音乐
     */
    fun hasBackgroundMusic():String?{
        // Only the first sound's path is reported, even if more were added; null means none.
        return if(mBgSoundList.isEmpty()){
            null
        }else{
            mBgSoundList[0].getPath()
        }
    }

    /**
     * 编辑变速相关
     */
    fun getCurrSpeed(): Float = mCurrSpeed

    fun setSpeed(speed: Float) {
        mTempSpeed = speed
    }

    fun getTempSpeed(): Float = mTempSpeed

    fun applySpeedSet() {
        mCurrSpeed = mTempSpeed
    }

    /**
     * 裁剪区域
     */
    fun getCuteInfoList() = mCuteInfoList
    /**
     * Throws if the live list returned above has been emptied by a caller.
     */
    fun getCuteInfo() = mCuteInfoList[0]

    fun addCutInfo(cutInfoModel: CutInfoModel) {
        mCuteInfoList.clear()
        // Set true only when the new model is clipped and not center-cut; the new entry replaces
        // any earlier one.
        isBothSides = cutInfoModel.isClip && !cutInfoModel.isCenterCute
        mCuteInfoList.add(cutInfoModel)
    }


    /**
     * Passes mCuteInfoList itself, not a copy, and uses the committed speed, not the pending one.
     */
    fun getInfoModel(resolution: Resolution) = EditInfoModel(
        mVideoId,
        resolution.width.toInt(),
        resolution.height.toInt(),
        0,
        false,
        mCurrSpeed,
        false,
        mCuteInfoList
    )


    /**
     * 视频音量
     */
    fun getVideoVolume(): Float {
        // The first video's volume stands for the whole list; 1f when no videos are set.
        return if (mVideoInfoList.isEmpty()) 1f else mVideoInfoList[0].volume
    }

    fun setVideoVolume(volume: Float) {
        // On an empty list nothing changes, so getVideoVolume still returns 1f.
        mVideoInfoList.forEach {
            it.volume = volume
        }
    }


}
