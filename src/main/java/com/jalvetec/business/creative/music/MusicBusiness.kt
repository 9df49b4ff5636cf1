/*
 * Reads audio entries from the device's MediaStore and turns each one into a MediaMaterial, and
 * also fetches a paged list of shared music from the server. The three local loaders work the same
 * way: a ContentResolver query filtered by file extension and sorted by TITLE_KEY, then a cursor
 * walk that keeps only rows whose path passes isFileExists and whose duration is at least one
 * second. They differ only in the extensions they match and in whether they copy the artist. Each
 * returns a Single whose query runs when it is subscribed, and that Single emits either the
 * collected list or the caught exception.
 */
package com.jalvetec.business.creative.music

import android.content.Context
import android.provider.MediaStore

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IMusicBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.isFileExists

import io.reactivex.Single

class MusicBusiness: BaseBusiness(), IMusicBusiness {

    /**
     * Retrofit service created from the shared commonRetrofit for each MusicBusiness instance;
     * only loadShareAudio uses it.
     */
    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.MusicApi::class.java)

    /**
     * Matches both .wav and .mp3 paths; unlike the other two loaders it passes no artist, and it
     * builds the string id before the constructor call.
     */
    override fun loadLocalAudio(context: Context): Single<List<MediaMaterial>> {
        // The lambda parameter it is the emitter; nothing runs until subscription, and each
        // subscription queries the MediaStore again.
        return Single.create {
            val list = mutableListOf<MediaMaterial>()
            val cr = context.contentResolver
            try {

                // The LIKE patterns are anchored only at the end, so a path must end in the
                // extension to match; a path such as a/b.mp3.bak is left out.
                val cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    "(" + MediaStore.Audio.Media.DATA + " LIKE '%.wav' or " + MediaStore.Audio.Media.DATA + " LIKE '%.mp3')",
                    null, MediaStore.Audio.Media.TITLE_KEY)

                // If the query returns a null cursor, the loop is skipped and the Single still
                // succeeds, with an empty list.
                cursor?.let { c ->
                    while (c.moveToNext()) {
                        val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                        // Rows whose DATA path is rejected by isFileExists are dropped before
                        // their other columns are read.
                        if (isFileExists(path)){
                            val duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                            // Clips shorter than 1000 ms are dropped, so every kept item reports
                            // at least 1 second after truncation.
                            if (duration >= 1000){
                                val displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                                val title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                                val id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)).toString()
                                // Uses TITLE when present; a null or empty title falls back to
                                // DISPLAY_NAME, so title "" with display name "clip.wav" gives
                                // "clip.wav".
                                val name = title.takeIf { t -> !t.isNullOrEmpty() }?:displayName

                                // duration is in milliseconds, truncated to whole seconds
                                val materialAudio = MediaMaterial(
                                    id,
                                    path,
                                    null,
                                    name,
                                    (duration / 1000).toFloat()
                                )
                                list.add(materialAudio)
                            }
                        }
                    }
                    // The cursor is closed after the last row has been read, before the list is
                    // emitted.
                    c.close()
                }
                // Emits the list in TITLE_KEY order, even when no row passed the filters.
                it.onSuccess(list)
            } catch (e: Exception) {
               // An exception from the query or from getColumnIndexOrThrow (a missing column)
               // reaches subscribers as an error rather than as a partial list.
               it.onError(e)
            }
        }
    }

    /**
     * Same pass as loadLocalAudio, but it matches only .wav paths and also copies ARTIST into each
     * material.
     */
    override fun loadLocalRecord(context: Context): Single<List<MediaMaterial>> {
        return Single.create {
            val list = mutableListOf<MediaMaterial>()
            val cr = context.contentResolver
            try {

                val cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    "(" + MediaStore.Audio.Media.DATA + " LIKE '%.wav')",
                    null, MediaStore.Audio.Media.TITLE_KEY)

                cursor?.let { c ->
                    while (c.moveToNext()) {
                        val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                        if (isFileExists(path)){
                            val duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                            if (duration >= 1000){
                                val displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                                val title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                                val id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                                val artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                                val name = title.takeIf { t -> !t.isNullOrEmpty() }?:displayName

                                // Integer division truncates before the float conversion, so a
                                // 61,999 ms row gives 61.0f seconds.
                                val materialAudio = MediaMaterial(
                                    id.toString(),
                                    path,
                                    null,
                                    name,
                                    (duration / 1000).toFloat(),
                                    artist = artist
                                )
                                list.add(materialAudio)
                            }
                        }
                    }
                    c.close()
                }

                it.onSuccess(list)
            } catch (e: Exception) {
                it.onError(e)
            }
        }
    }

    /**
     * Same pass as loadLocalRecord, but it matches only .mp3 paths.
     */
    override fun loadLocalMusic(context: Context): Single<List<MediaMaterial>> {
        return Single.create {
            val list = mutableListOf<MediaMaterial>()
            val cr = context.contentResolver
            try {
                val cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    "(" + MediaStore.Audio.Media.DATA + " LIKE '%.mp3')",
                    null, MediaStore.Audio.Media.TITLE_KEY)

                cursor?.let { c ->
                    while (c.moveToNext()) {
                        val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                        if (isFileExists(path)){
                            val duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                            if (duration >= 1000){
                                val displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                                val title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                                val id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                                val artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                                val name = title.takeIf { t -> !t.isNullOrEmpty() }?:displayName

                                val materialAudio = MediaMaterial(
                                    id.toString(),
                                    path,
                                    null,
                                    name,
                                    (duration / 1000).toFloat(),
                                    artist = artist
                                )
                                list.add(materialAudio)
                            }
                        }
                    }
                    c.close()
                }

                it.onSuccess(list)
            } catch (e: Exception) {
                it.onError(e)
            }
        }
    }

    /**
     * Passes the page index and music type to the music API, then applies jalveTecApiTransformer
     * and schedule; the results are not filtered here.
     */
    override fun loadShareAudio(pageIndex: Int, musicType: Int): Single<ResultData<MutableList<MediaMaterial>>> {
        return api.loadShareMusic(pageIndex, musicType = musicType)
            .compose(jalveTecApiTransformer())
            .schedule()
    }
}
