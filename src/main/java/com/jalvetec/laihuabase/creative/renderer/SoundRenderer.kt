/*
 * Builds one audio player per sound and drives all of them together. The sounds can come from a
 * scene, a whole template, a single sound or a given list. Each constructor fills soundList and
 * sets duration before initPlayers, because background and common sounds end at duration. Callers
 * then use seekTo, start or startWithIndex, pause, updateVolume and updateTime, and release frees
 * the players and empties both lists.
 */
package com.jalvetec.laihuabase.creative.renderer

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.addSoundToList
import com.jalvetec.laihuabase.model.getCachePath
import com.jalvetec.laihuabase.model.getPath
import com.jalvetec.laihuabase.model.hasAudioTrack
import com.jalvetec.laihuabase.model.secToMills
import com.jalvetec.laihuabase.model.isVideo
import com.jalvetec.laihuabase.utils.player.IAudioPlayer
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SoundRenderer {
    private val players = arrayListOf<IAudioPlayer>()
    private val soundList: ArrayList<Sound>
    private var duration: Int = 0

    constructor(scene: Scene) {
        soundList = arrayListOf()
        addSoundToList(scene, soundList, 0)
        duration = scene.duration.secToMills()
        initPlayers(soundList)
    }

    /**
     * Only this constructor sets mModel. Its declaration below has a null initializer that runs
     * before this body, so the assignment stays. Enabled template-level sounds go first in
     * soundList, then the sounds of each scene.
     */
    constructor(model: TemplateModel) {
        mModel = model
        soundList = arrayListOf()
        duration = 0
        model.sound?.forEach {
            if (it.enableSound) {
                soundList.add(it)
            }
        }

        // Each scene's sounds get the running total as their offset. For example, scenes
        // converting to 3000 and 5000 give offsets 0 and 3000 and a duration of 8000.
        model.scenes.forEach {
            val start = duration
            duration += it.duration.secToMills()
            addSoundToList(it, soundList, start)
        }
        initPlayers(soundList)
    }

    constructor(sound: Sound, duration: Int) {
        soundList = arrayListOf()
        if (sound.enableSound) {
            soundList.add(sound)
        }
        this.duration = duration
        initPlayers(soundList)
    }

    /**
     * Unlike the single-sound constructor, this one keeps every sound without checking
     * enableSound.
     */
    constructor(sounds: List<Sound>, duration: Int) {
        soundList = arrayListOf()
        sounds.forEach {
            soundList.add(it)
        }
        this.duration = duration
        initPlayers(soundList)
    }

    /**
     * duration must already be set, because background and common sounds end at it. A sound whose
     * player fails to build is logged and skipped (retry resubscribes for later
     * items), so players can hold fewer entries than soundList.
     */
    private fun initPlayers(soundList: List<Sound>) {
        val subject = PublishSubject.create<Sound>()
        val observable = subject.map {
            val url = it.getPath()
            val player = IAudioPlayer.create(url, it)
            player.startTime = it.startTime
            player.endTime = if (it.type == ValueOf.SoundType.background || it.type == ValueOf.SoundType.common) {
                duration
            } else {
                it.endTime
            }
            player
        }
        observable.retry { t: Throwable ->
            JalvetecLogger.e("init audio player error ${t.localizedMessage}")
            true
        }.subscribe {
            players.add(it)
        }
        // The subject is fed only after the subscription above exists, because a PublishSubject
        // does not replay items emitted before subscription.
        Observable.fromIterable(soundList).subscribe(subject)
    }

    /**
     * Builds a lazy chain that prepares each player and then seeks it, one player after another.
     * Nothing runs until the returned Completable is subscribed.
     */
    fun seekTo(time: Int): Completable {
        var completable = Completable.complete()
        players.forEach { audioPlayer ->
            completable = completable.andThen(audioPlayer.prepare()).andThen(CompletableSource {
                audioPlayer.seekTo(time).subscribe(it)
            })
        }
        return completable
    }

    fun start() {
        players.forEach { it.start() }
    }

    /**
     * Does nothing unless mModel was set. It starts the enabled template sounds first. It then
     * moves playIndex past earlier scenes by counting their audible video sprites: VideoSprites
     * with an audio track, or photo frames filled with an unmuted video that has one. Finally it
     * starts the matching sprites of the scene at index.
     */
    fun startWithIndex(index: Int) {
        var playIndex = 0
        mModel?.sound?.forEach {
            if (it.enableSound){
                players[playIndex].start()
                playIndex++
            }
        }
        // A negative index starts only the template-level sounds.
        if (index < 0) return
        for (i in 0 until index) {
            mModel?.scenes?.get(i)?.sprites?.forEach {
                if ((it is VideoSprite && it.url.getCachePath()
                        .hasAudioTrack()) || (it is PhotoFrameSprite && with(
                        it.fillContent
                    ) {
                        this?.isVideo() == true && this.isMute == false && this.url.getCachePath()
                            .hasAudioTrack()
                    })
                ) {
                    playIndex++
                }
            }
        }
        mModel?.scenes?.get(index)?.sprites?.forEach {
            if (it is VideoSprite && it.url.getCachePath().hasAudioTrack()) {
                players[playIndex].start()
                playIndex++
            } else if (it is PhotoFrameSprite && with(it.fillContent) {
                    this?.isVideo() == true && this.isMute == false && this.url.getCachePath().hasAudioTrack()
                }) {
                players[playIndex].start()
                playIndex++
            }
        }
    }

    fun pause() {
        players.forEach { it.pause() }
    }

    fun release() {
        players.forEach { it.release() }
        // soundList is cleared too, so the list returned by getSounds is empty afterwards.
        players.clear()
        soundList.clear()
    }

    fun getSounds() = soundList

    fun updateVolume() {
        players.forEach {
            it.updateVolume()
        }
    }

    fun updateTime(time: Int) {
        players.forEach {
            it.updateTime(time)
        }
    }

    private var mModel: TemplateModel? = null
}
