/*
 * Loads audio material lists through MusicBusiness and publishes them through LiveData. Local
 * audio, music and recordings each fill their own observer. Shared audio for a page and type also
 * fills mAudioListObserver, replacing any local result. Each subscription goes into
 * mCompositeDisposable, and errors pass their message to setDismissLoadingState. Assigning value
 * requires the main thread, so each stream must deliver there.
 */
package com.jalvetec.video.creation.music

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.creative.music.MusicBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.model.MediaMaterial

import io.reactivex.functions.Consumer

class AudioViewModel(private val mBusiness: MusicBusiness) : BaseViewModel() {

    val mAudioListObserver = MutableLiveData<List<MediaMaterial>>()
    fun loadLocalAudio(context: Context) {
        mCompositeDisposable.add(mBusiness.loadLocalAudio(context)
            .subscribe(Consumer {
                mAudioListObserver.value = it
            }, Consumer {
                setDismissLoadingState(it.message)
            }))
    }

    val mMusicListObserver = MutableLiveData<List<MediaMaterial>>()
    fun loadLocalMusic(context: Context) {
        mCompositeDisposable.add(mBusiness.loadLocalMusic(context)
            .subscribe(Consumer {
                mMusicListObserver.value = it
            }, Consumer {
                setDismissLoadingState(it.message)
            }))
    }

    val mRecordListObserver = MutableLiveData<List<MediaMaterial>>()
    fun loadLocalRecord(context: Context) {
        mCompositeDisposable.add(mBusiness.loadLocalRecord(context)
            .subscribe(Consumer {
                mRecordListObserver.value = it
            }, Consumer {
                setDismissLoadingState(it.message)
            }))
    }

    fun loadShareAudio(pageIndex: Int, musicType: Int) {
        mCompositeDisposable.add(mBusiness.loadShareAudio(pageIndex = pageIndex, musicType = musicType)
            .subscribe(Consumer {
                // Unwraps data from the paged response; loadLocalAudio uses the same observer, so
                // whichever load finishes last is what observers see.
                mAudioListObserver.value = it.data
            }, Consumer {
                setDismissLoadingState(it.message)
            }))
    }
}
