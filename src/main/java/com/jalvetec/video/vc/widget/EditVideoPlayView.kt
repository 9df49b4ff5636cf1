/*
 * Shows a video playlist and plays background music and voice recordings against it, as one
 * editing preview. Video paths collected by addVideoSource are turned by setDataSource into
 * clipped media items, and each item's span on the cut timeline is stored in mVideoDataRange.
 * seekTo uses those spans to turn a timeline position into an item index and offset, and the 100
 * ms progress ticker uses them the other way to report a timeline position. setTimestampUtils must
 * be called before start, startMute, pause, addMusic or addRecord, because they all read the
 * lateinit mTimestampUtils. changeRatio and changeScaleType resize the background and the video
 * surface, and cache the applied ratio strings in view tags.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.exoplayer2.MediaItem
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.TimestampUtils
import com.jalvetec.laihuabase.utils.player.AudioPlayer
import com.jalvetec.video.R
import com.jalvetec.video.media.MusicPlayer
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.layout_edit_video_player.view.*
import java.util.concurrent.TimeUnit
import kotlin.math.min

class EditVideoPlayView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Total video duration at the current speed, recomputed on start, pause and play events;
     * seekTo compares against it to decide whether the seek landed at the end.
     */
    var vDuration: Long = 0
    private var rangeStart: Long = 0
    private var rangeEnd: Long = 0
    private var mIsPlayEnd = false
    private var mIsSeekTo = false
    private val mDispose = CompositeDisposable()
    /**
     * Players keyed by sound URL, so adding the same URL twice reuses the existing player instead
     * of creating a second one.
     */
    private val mMusicPlayer = hashMapOf<String, MusicPlayer>()
    private val mRecordPlayer = hashMapOf<String, MusicPlayer>()
    private var mProgressDisposable: Disposable? = null
    private var mProgressCallback: ((Long) -> Unit)? = null
    private var mPlayEventCallback: ((Boolean) -> Unit)? = null
    private var mVideoList = arrayListOf<String>()
    /**
     * Start and end of each built media item on the cut timeline, in ms at speed 1, in playlist
     * order; index i matches the player's item index i.
     */
    private val mVideoDataRange = arrayListOf<Pair<Long, Long>>()
    private var mFlag = false
    /**
     * lateinit, so any duration-dependent call made before setTimestampUtils throws.
     */
    private lateinit var mTimestampUtils: TimestampUtils

    private var mIsReady: Boolean = false
    /**
     * When true, setDataSource adds every video whole and ignores the cut range.
     */
    var isCutMode: Boolean = false

    init {
        initView()
    }

    /**
     * Inflates the layout and wires the player events: completion runs onStop, start runs onStart,
     * and a media change re-fits the surface to the new item's width and height. All subscriptions
     * go into mDispose, which onDestroy disposes.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_edit_video_player, this, true)
        exo_view.setPlayWhenReady(false)
        mDispose += exo_view.onComplete()
            .subscribe {
                onStop()
            }
        mDispose += exo_view.onReady()
            .subscribe {
                mIsReady = true
            }
        mDispose += exo_view.onStarted()
            .subscribe {
                onStart()
            }
        mDispose += exo_view.onMediaChange()
            .subscribe {
                JalvetecLogger.d("onMediaChange $it")
                // The media id is the file path set in getMediaItemBuilder, which is why it can be
                // passed straight to the demuxer.
                val (w, h) = VideoDemuxer.getVideoRatio(it!!)
                changeVideoRatio(w, h)
            }
        exo_view.setVolume(0.5f)
    }

    fun setVideoVolume(volume: Float) {
        exo_view.setVolume(volume)
    }

    /**
     * A new URL gets a prepared player; a known URL only has its volume refreshed.
     */
    fun addMusic(sound: Sound) {
        val key = sound.url
        if (!mMusicPlayer.containsKey(key)) {
            val player = getPlayer(sound)
            player.prepare().subscribe()
            mMusicPlayer[key] = player
        } else {
            mMusicPlayer[key]?.updateVolume()
        }
    }

    /**
     * Caps the sound's end time, in seconds, at the shorter of the video and audio lengths.
     * Example: 30000 ms of video at the current speed and a 20000 ms track give playEndTime 20.0.
     */
    private fun getPlayer(sound: Sound): MusicPlayer {
        val player = MusicPlayer()
        val totalVideoDurationS = min(
            mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true) / 1000f,
            MusicPlayer.getAudioDurationMs(sound.url) / 1000f
        )
        sound.playEndTime = totalVideoDurationS
        player.setDataSource(sound)
        player.isLoop = false
        player.setVolume(sound.volume)
        return player
    }

    /**
     * Same rules as addMusic, but kept in the separate recording map, so removeRecord can drop one
     * URL without touching music.
     */
    fun addRecord(sound: Sound) {
        val key = sound.url
        if (!mRecordPlayer.containsKey(key)) {
            val player = getPlayer(sound)
            player.prepare().subscribe()
            mRecordPlayer[key] = player
        } else {
            mRecordPlayer[key]?.updateVolume()
        }
    }

    fun getMusic(): HashMap<String, MusicPlayer> {
        return mMusicPlayer
    }

    fun containsMusic(url: String): Boolean {
        return mMusicPlayer.containsKey(url)
    }

    /**
     * filter is used only to visit every entry; each player is stopped and released before the map
     * is emptied.
     */
    fun clearMusic() {
        mMusicPlayer.filter {
            it.value.let {
                it.stop()
                it.release()
            }
            true
        }
        mMusicPlayer.clear()
    }

    /**
     * Stops and releases the player only if the URL was present; an unknown URL does nothing.
     */
    fun removeRecord(url: String) {
        mRecordPlayer.remove(url)?.let {
            it.stop()
            it.release()
        }
    }

    fun isPlaying() = exo_view.isPlaying

    fun setTimestampUtils(utils: TimestampUtils) {
        mTimestampUtils = utils
    }

    /**
     * Plays the video with the stored edit volume and resumes or restarts all sound players.
     */
    fun start() {
        vDuration = mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true)
        exo_view.setPlayWhenReady(true)
        exo_view.setVolume(EditVideoInfoMgr.getVideoVolume())
        // After playback completed, restarts from position 0 of item 0 instead of the end.
        if (mIsPlayEnd) {
            exo_view.seekTo(0, 0)
        }
        exo_view.start()
        startSound()
    }

    /**
     * Same as start but silent, and the music and recording players are left untouched.
     */
    fun startMute() {
        vDuration = mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true)
        exo_view.setPlayWhenReady(true)
        exo_view.setVolume(0f)
        if (mIsPlayEnd) {
            exo_view.seekTo(0, 0)
        }
        exo_view.start()
    }

    /**
     * Each music and recording player follows the same rules: a paused one resumes where it
     * stopped.
     */
    private fun startSound() {
        mMusicPlayer.filter {
            it.value.also {
                when {
                    it.mState == AudioPlayer.State.Paused -> {
                        it.resume()
                    }
                    // A stopped player is left silent when the video is mid-way (not at the end
                    // and current time not 0); it restarts from the top only when playback begins
                    // from 0 or after the end.
                    !mIsPlayEnd && exo_view.getCurrentTime() != 0 && it.mState == AudioPlayer.State.Stopped -> {
                    }
                    else -> {
                        // Reset and re-prepare before starting, since start runs only once
                        // preparation completes.
                        it.reset()
                        it.prepare().subscribe {
                            it.start()
                        }
                    }
                }
            }
            true
        }
        mRecordPlayer.filter {
            it.value.also {
                when {
                    it.mState == AudioPlayer.State.Paused -> {
                        it.resume()
                    }
                    !mIsPlayEnd && exo_view.getCurrentTime() != 0 && it.mState == AudioPlayer.State.Stopped -> {
                    }
                    else -> {
                        it.reset()
                        it.prepare().subscribe {
                            it.start()
                        }
                    }
                }
            }
            true
        }
    }

    /**
     * Pauses video and sound, then stops progress ticks and reports "not playing".
     */
    fun pause() {
        vDuration = mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true)
        exo_view.pause()
        pauseSound()
        onPause()
    }

    private fun pauseSound() {
        mMusicPlayer.filter {
            it.value.pause()
            true
        }
        mRecordPlayer.filter {
            it.value.pause()
            true
        }
    }

    /**
     * Pauses and clears play-when-ready first, so the seek never resumes playback by itself; only
     * start does that.
     */
    fun seekTo(timeMs: Long) {
        val start = System.currentTimeMillis()
        val speed = exo_view.getSpeed()
        exo_view.pause()
        exo_view.setPlayWhenReady(false)
        // Timeline positions are scaled by speed to reach the speed-1 spans in mVideoDataRange.
        // Example: 3000 ms at speed 2 seeks to 6000.
        val seekTime = (timeMs * speed).toLong()
        val (index, offset) = getRealTimeMs(seekTime)
        JalvetecLogger.d("seek time ${offset} - $index timeMs $seekTime end $vDuration")
        exo_view.seekTo(offset, index)
        // Sounds are sought with the unscaled time.
        seekSoundTo(timeMs)
        // Counts as at the end within 500 ms of vDuration, e.g. 9600 with vDuration 10000, so the
        // next start rewinds.
        mIsPlayEnd = timeMs >= vDuration - 500
        JalvetecLogger.d("seek耗时" + (System.currentTimeMillis() - start))
    }

    /**
     * Finds the first span containing the time and returns its index and the time minus the span
     * start. With spans (0,5000) and (5000,12000), 7000 gives (1, 2000). A shared edge like 5000
     * matches the earlier span, giving (0, 5000). A time in no span falls back to (0, time).
     */
    private fun getRealTimeMs(timeMs: Long): Pair<Int, Long> {
        val index = mVideoDataRange.size
        var mediaIndex = 0
        var offset = 0L
        for (i in 0 until index) {
            val pair = mVideoDataRange[i]
            val start = pair.first
            val end = pair.second
            if (start <= timeMs && end >= timeMs) {
                mediaIndex = i
                offset = pair.first
                break
            }
        }
        // Item 0 starts at 0, so its offset equals the time itself.
        val offsetMs = if (mediaIndex >= 1) {
            timeMs - offset
        } else {
            timeMs
        }
        return Pair(mediaIndex, offsetMs)
    }

    private fun seekSoundTo(timeMs: Long) {
        mMusicPlayer.filter {
            it.value.seekTo(timeMs.toInt()).subscribe()
            true
        }
        mRecordPlayer.filter {
            it.value.seekTo(timeMs.toInt()).subscribe()
            true
        }
    }

    fun prepare() {
        setDataSource()
    }

    /**
     * Emits every 100 ms the current time plus the start of the current item's span, divided by
     * speed. Example: item 1 whose span starts at 5000, at speed 2, adds 2500.
     */
    private fun startProgressUpdateListener() {
        stopProgressUpdateListener()
        mProgressDisposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS).schedule().subscribe {
            val index = exo_view.getCurrPlayIndex()
            val speed = exo_view.getSpeed()
            val time = exo_view.getCurrentTime()
            val offset = if (index >= 1) {
                (mVideoDataRange[index].first * 1f / speed).toLong()
            } else {
                0L
            }
            JalvetecLogger.d("onUpdate progress time $time real ${time + offset} offset $offset index $index")
            mProgressCallback?.invoke(time + offset)
        }
    }

    private fun stopProgressUpdateListener() {
        mProgressDisposable?.dispose()
    }

    /**
     * Runs on completion: flags the end so the next start rewinds, stops progress, reports "not
     * playing", and stops, without releasing, every sound player.
     */
    private fun onStop() {
        mIsPlayEnd = true
        mFlag = false
        exo_view.pause()
        stopProgressUpdateListener()
        mPlayEventCallback?.invoke(false)
        mMusicPlayer.filter {
            it.value.stop()
            true
        }
        mRecordPlayer.filter {
            it.value.stop()
            true
        }
    }

    private fun onPause() {
        vDuration = mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true)
        mProgressDisposable?.dispose()
        mPlayEventCallback?.invoke(false)
    }

    /**
     * Clears the end flag, so a later start does not rewind.
     */
    private fun onStart() {
        vDuration = mTimestampUtils.getTotalVideoDurationMs(exo_view.getSpeed(), true)
        startProgressUpdateListener()
        mPlayEventCallback?.invoke(true)
        mIsSeekTo = false
        mIsPlayEnd = false
    }

    private fun getMediaItemBuilder(path: String): MediaItem.Builder {
        val builder = MediaItem.Builder()
        builder.setUri(parseUri(path))
        builder.setMediaId(path)
        return builder
    }

    /**
     * Rebuilds the playlist from every added path in order, clipping each against the cut range,
     * and rebuilds the span list alongside it.
     */
    fun setDataSource() {
        mVideoDataRange.clear()
        val editCmd = EditVideoInfoMgr.getCuteInfo()
        // Uses the speed-1 total, because the cut fractions apply to the unscaled timeline.
        val duration = mTimestampUtils.getTotalVideoDurationMs(1f, false)
        // editCmd.start and end are multiplied by the total, so they act as fractions. Example: a
        // 20000 ms total with 0.25 and 0.5 gives startMs 5000 and endMs 10000.
        val startMs = (duration * editCmd.start).toLong()
        val endMs = (duration * editCmd.end).toLong()
        val array = arrayListOf<MediaItem>()
        rangeStart = 0
        rangeEnd = 0
        var timelineOffset = 0L
        // start and end are this video's place on the uncut timeline; timelineOffset advances even
        // for videos that are dropped.
        mVideoList.forEach {
            val builder = getMediaItemBuilder(it)
            val vDuration = VideoDemuxer.getVideoDurationMs(it)
            val start = timelineOffset
            timelineOffset += vDuration
            if (isCutMode) {
                val item = builder.build()
                calcItemTime(item, vDuration)
                array.add(item)
                return@forEach
            }
            val end = timelineOffset
            var addFlag = false
            // Keeps only the part between startMs and endMs. Example with cut 5000–10000: video A
            // at 0–8000 is clipped to 5000 through its end (3000 ms kept), and video B at
            // 8000–20000 is clipped to 0–2000. The spans are (0,3000) and (3000,5000), 5000 ms in
            // total.
            if (editCmd.isCenterCute) {
                //裁剪中间
                if (start <= startMs && end <= startMs) {
                    //都小于start，忽略
                } else if (start > endMs) {
                    //开始位置大于结束位置，忽略
                } else if (start <= startMs && end >= endMs) {
                    //完美位置在中间
                    builder.setClipStartPositionMs(startMs - start)
                    builder.setClipEndPositionMs(endMs - start)
                    addFlag = true
                } else if (start <= startMs && end <= endMs || start <= endMs && end >= endMs) {
                    //开始点在裁剪开始点的左侧，结束点在裁剪结束点的中间位置
                    //开始点在裁剪开始点和结束点的中间位置，结束点在裁剪结束点位置的右侧
                    if (start <= startMs && end <= endMs) {
                        builder.setClipStartPositionMs(startMs - start)
                        // Long.MIN_VALUE is ExoPlayer's end-of-source marker; calcItemTime reads
                        // it as the whole video duration.
                        builder.setClipEndPositionMs(Long.MIN_VALUE)
                    } else {
                        builder.setClipStartPositionMs(0)
                        // Trims what lies past endMs. For B above: 20000 − 10000 = 10000 over,
                        // 12000 − 10000 leaves 2000.
                        val offsetTime = end - endMs
                        var newDuration = vDuration - offsetTime
                        if (newDuration <= 0) newDuration = Long.MIN_VALUE
                        builder.setClipEndPositionMs(newDuration)
                    }
                    addFlag = true
                } else {
                    //视频中间一段
                    builder.setClipStartPositionMs(0)
                    builder.setClipEndPositionMs(vDuration)
                    addFlag = true
                }
                if (addFlag) {
                    val item = builder.build()
                    calcItemTime(item, vDuration)
                    array.add(item)
                }
                JalvetecLogger.d("设置数据源，裁剪时间[$startMs-$endMs],视频时间[$start-$end],是否添加？$addFlag")
            } else {
                //裁剪两段视频中间
                if (start <= startMs && end >= endMs) {
                    //开始点在裁剪开始点的左侧，结束点在裁剪结束点的右侧
                    //分两段
                    val leftBuilder = getMediaItemBuilder(it)
                    val rightBuilder = getMediaItemBuilder(it)
                    // The video spans the whole cut, so it becomes two items: from its start up to
                    // startMs, and from endMs to its end.
                    leftBuilder.setClipStartPositionMs(0)
                    leftBuilder.setClipEndPositionMs(startMs - start)
                    val startPosition = vDuration - (end - endMs)
                    rightBuilder.setClipStartPositionMs(startPosition)
                    rightBuilder.setClipEndPositionMs(vDuration)
                    val leftItem = leftBuilder.build()
                    val rightItem = rightBuilder.build()
                    array.add(leftItem)
                    array.add(rightItem)
                    calcItemTime(leftItem, vDuration)
                    calcItemTime(rightItem, vDuration)
                } else if (start >= startMs && end <= endMs) {
                    //整段处于裁剪区间内，忽略
                } else if (start <= startMs && end <= endMs || start <= endMs && end >= endMs) {
                    //开始点在裁剪开始点的左侧，结束点在裁剪结束点的中间位置
                    //开始点在裁剪开始点和结束点的中间位置，结束点在裁剪结束点位置的右侧
                    if (start <= startMs && end <= endMs) {
                        builder.setClipStartPositionMs(0)
                        // Same example in this mode: A keeps 0–min(5000, 8000) = 5000, and B keeps
                        // from 2000 to its end, 10000 ms. The spans are (0,5000) and (5000,15000),
                        // with the 5000 ms cut removed.
                        builder.setClipEndPositionMs(min(startMs - start, vDuration))
                    } else {
                        val offsetTime = end - endMs
                        var newDuration = vDuration - offsetTime
                        // Clamped so the clip start is never negative.
                        if (newDuration <= 0) newDuration = 0
                        builder.setClipStartPositionMs(newDuration)
                        builder.setClipEndPositionMs(Long.MIN_VALUE)
                    }
                    val item = builder.build()
                    array.add(item)
                    calcItemTime(item, vDuration)
                } else {
                    //整段处于裁剪区间外，完整保留
                    val item = builder.build()
                    array.add(item)
                    calcItemTime(item, vDuration)
                }
            }
        }

        exo_view.setDataSources(array)
    }

    /**
     * Appends the item's kept length after the previous span, so spans are contiguous from 0.
     * Example: clip 2000–end of a 12000 ms video after a span ending at 5000 adds (5000, 15000).
     */
    private fun calcItemTime(item: MediaItem, videoDuration: Long) {
        // Long.MIN_VALUE is the end-of-source marker, so the full video duration stands in for it
        // here.
        val end = item.clippingProperties.endPositionMs.let {
            if (it != Long.MIN_VALUE) it else videoDuration
        }
        rangeEnd = rangeStart + (end - item.clippingProperties.startPositionMs)
        val pair = Pair(rangeStart, rangeEnd)
        mVideoDataRange.add(pair)
        rangeStart = rangeEnd
        JalvetecLogger.d("add item ${pair.first} - ${pair.second}")
    }

    fun addVideoSource(path: String) {
        mVideoList.add(path)
    }

    fun changeSpeed(speed: Float) {
        exo_view.changeSpeed(speed)
    }

    fun getPlaySpeed(): Float = exo_view.getSpeed()

    /**
     * Sets the background's dimension ratio from w:h in ConstraintLayout syntax. The side set to 0
     * is the one that "W," or "H," makes the layout compute, then the video surface is re-fitted.
     */
    fun changeRatio(w: Int, h: Int, videoW: Int, videoH: Int, layoutCallback: (w: Int, h: Int) -> Unit) {
        val rawRatio = iv_video_background.tag as String? ?: ""
        val ratio = iv_video_background.layoutParams as ConstraintLayout.LayoutParams
        val newRatio = when {
            w == h -> {
                ratio.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                ratio.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                "H,$w:$h"
            }
            w < h -> {
                ratio.width = 0
                ratio.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                "W,$w:$h"
            }
            else -> {
                ratio.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                ratio.height = 0
                "H,$w:$h"
            }
        }
        // The tag holds the last applied ratio string, so an unchanged ratio skips relayout and
        // reports the current measured size at once.
        if (rawRatio != newRatio) {
            ratio.dimensionRatio = newRatio
            iv_video_background.layoutParams = ratio
            JalvetecLogger.d("设置比例 $w - $h 视频比例$videoW - $videoH")
            iv_video_background.tag = newRatio
            // The new size is known only after layout, so a one-shot listener reports it and then
            // removes itself.
            iv_video_background.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    JalvetecLogger.d("onGlobalLayout ${iv_video_background.measuredWidth} - ${iv_video_background.measuredHeight}")
                    layoutCallback(iv_video_background.measuredWidth, iv_video_background.measuredHeight)
                    iv_video_background.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } else {
            JalvetecLogger.d("画布比例一致，不用再修改")
            layoutCallback(iv_video_background.measuredWidth, iv_video_background.measuredHeight)
        }
        changeVideoRatio(videoW, videoH)
    }

    /**
     * Pins the surface to all four edges of the background with a width-from-height ratio; the
     * ratio string cached in the tag skips re-applying an identical set of constraints.
     */
    private fun changeVideoRatio(w: Int, h: Int) {
        val rawRatio = exo_view.tag as String? ?: ""
        val newRatio = "W,$w:$h"
        if (newRatio != rawRatio) {
            val params = ConstraintSet()
            params.connect(exo_view.id, ConstraintSet.START, iv_video_background.id, ConstraintSet.START)
            params.connect(exo_view.id, ConstraintSet.END, iv_video_background.id, ConstraintSet.END)
            params.connect(exo_view.id, ConstraintSet.TOP, iv_video_background.id, ConstraintSet.TOP)
            params.connect(exo_view.id, ConstraintSet.BOTTOM, iv_video_background.id, ConstraintSet.BOTTOM)
            params.setDimensionRatio(exo_view.id, newRatio)
            params.applyTo(view_parent)
            exo_view.tag = newRatio
        } else {
            JalvetecLogger.d("比例一致，不用修改")
        }
    }

    /**
     * Type 2 shows the video unscaled at wrap-content size; any other type scales it to the
     * canvas.
     */
    fun changeScaleType(type: Int, canvasW: Float, canvasH: Float) {
        val mid = exo_view.getCurrMediaId()
        val (vW, vH) = VideoDemuxer.getVideoRatio(mid!!)
        val matrix = Matrix()
        val layoutParams = exo_view.layoutParams
        if (type == 2) {
            matrix.postScale(1f, 1f)
            layoutParams.width = LayoutParams.WRAP_CONTENT
            layoutParams.height = LayoutParams.WRAP_CONTENT
            // Clearing the tag makes the changeVideoRatio call below re-apply the constraints.
            exo_view.tag = ""
        } else {
            layoutParams.width = iv_video_background.width
            layoutParams.height = iv_video_background.height
            // A wider video is scaled to the canvas height, a taller one to the canvas width.
            // Example: a 1920×1080 video on a 1080×1920 canvas gives ratio 1.78, so a 3413×1920
            // video, scaleX about 3.16 and scaleY 1.
            val ratio = if (vW > vH) {
                canvasH / vH
            } else {
                canvasW / vW
            }
            val newWidth = vW * ratio
            val newHeight = vH * ratio
            val scaleX = newWidth / canvasW
            val scaleY = newHeight / canvasH
            val cx = layoutParams.width / 2f
            val cy = layoutParams.height / 2f
            JalvetecLogger.d("scale ${scaleX} - $scaleY cx $cx - $cy")
            // Scales about the surface's centre, so overflow is split evenly between the two
            // sides.
            matrix.postScale(scaleX, scaleY, cx, cy)
        }
        exo_view.layoutParams = layoutParams
        exo_view.setTransform(matrix)
        changeVideoRatio(vW, vH)
    }

    fun changeBackgroundColor(color: String) {
        iv_video_background.setBackgroundColor(Color.parseColor(color))
    }

    fun getCurrPlayMediaId(): String? = exo_view.getCurrMediaId()

    fun setProgressCallback(cb: (Long) -> Unit) {
        mProgressCallback = cb
    }

    fun setPlayEventCallback(cb: (Boolean) -> Unit) {
        mPlayEventCallback = cb
    }

    /**
     * Releases every sound player, stops progress ticks, disposes all player event subscriptions
     * and releases the video player.
     */
    fun onDestroy() {
        clearMusic()
        mMusicPlayer.forEach {
            it.value.let {
                it.stop()
                it.release()
            }
        }
        mRecordPlayer.forEach {
            it.value.let {
                it.stop()
                it.release()
            }
        }
        stopProgressUpdateListener()
        mDispose.dispose()
        exo_view.release()
    }
}
