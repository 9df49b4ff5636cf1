/*
 * Caches audio of media materials on disk and tracks downloads in flight. While a download runs,
 * cacheMusic keeps a progress stream that replays its latest value in a shared map keyed by
 * material id, and removes it when the download ends or is disposed. isDownloading and progress
 * read that map. isCached trusts a file only when no download for the id is active, since a
 * partial file exists mid-download.
 */
package com.jalvetec.video.media

import com.jalvetec.business.http.ProgressInfo
import com.jalvetec.business.http.download
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.fullUrl
import com.jalvetec.video.creation.video.music.BaseMusicFragment
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.util.HashMap

// Download progress of materials currently being cached, keyed by material id
private val materialCache by lazy { HashMap<String, Observable<ProgressInfo>>() }
fun MediaMaterial.cacheFile() = File(CacheMgr.getAudioFilePath(url))

@JvmOverloads
fun MediaMaterial.isCached(musicType: Int = BaseMusicFragment.MusicType.MUSIC.value) =
    !isDownloading() && cacheFile().exists()


fun MediaMaterial.isDownloading() = materialCache[id] != null
fun MediaMaterial.progress() = materialCache[id]

fun MediaMaterial.cacheMusic(): Observable<ProgressInfo> {
    val subject = BehaviorSubject.create<ProgressInfo>()
    // Nothing runs until the returned stream is subscribed, and a failed or disposed download
    // deletes its partial file.
    return download(this.fullUrl(), cacheFile())
        .doOnSubscribe {
            materialCache[id] = subject
        }
        .doOnNext {
            subject.onNext(it)
        }
        .doOnError { t: Throwable ->
            with(cacheFile()) {
                if (exists()) {
                    delete()
                }
            }
            subject.onError(t)
        }
        .doOnComplete {
            subject.onComplete()
        }
        .doFinally {
            materialCache.remove(id)
        }
        .doOnDispose {
            println("cacheMusic on dispose")
            with(cacheFile()) {
                if (exists()) {
                    delete()
                }
            }
        }
}
