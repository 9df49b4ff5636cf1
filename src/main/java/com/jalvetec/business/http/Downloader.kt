package com.jalvetec.business.http

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Plain file download; the body is streamed, not buffered.
 */
interface Downloader {

    @Streaming
    @GET
    fun download(@Url url: String): Observable<ResponseBody>
}
