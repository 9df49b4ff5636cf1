/*
 * Implements the framework's IAppInject hooks for this app. It supplies the Application instance,
 * a main-thread Handler, fixed flags and resource ids, a blocking HTTP file download and a default
 * error observer that toasts messages. Many hooks are empty, return 0, null or constants, or defer
 * to the interface defaults through super.
 */
package com.jalvetec.video.application

import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.jalvetec.framework.inject.IAppInject
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.toastS

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.io.File

import okhttp3.OkHttpClient
import okhttp3.Request

class AppInject : IAppInject {

    override val application: Application
        get() = JalveTecApplication.instance

    override fun handleNeedReLogin(e: Throwable) {

    }

    override val hasNotch: Boolean
        get() = false

    /**
     * Downloads url into out synchronously with a new OkHttpClient on each call. execute() blocks,
     * so this must run off the Android main thread. A non-success status or a missing body returns
     * false, and I/O exceptions propagate to the caller.
     */
    override fun getFile(
        url: String,
        out: File,
        progress: ((min: Float, max: Float) -> Unit)
    ): Boolean {
        val absolutePath = out.absolutePath
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        // use closes the response on every path, including the early returns inside.
        response.use {
            if (response.isSuccessful) {
                val body = response.body() ?: return false
                // contentLength is -1 when the server sends no length, and saveToFile receives
                // that value for its progress reporting.
                body.byteStream().use { ips ->
                    return FileTools.saveToFile(ips, absolutePath, body.contentLength(), progress)
                }
            }
        }
        return false
    }

    override fun addCloudUpload(path: String, duration: Long, direction: Int) {
        super.addCloudUpload(path, duration, direction)
    }

    override val defaultCancelDrawRes: Int
        get() = 0
    override val defaultCompleteDrawRes: Int
        get() = 0
    override val defaultSureDrawRes: Int
        get() = 0
    /**
     * Each access creates a new Handler bound to the main looper.
     */
    override val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())

    override fun notifyMineVideoUpdate() {
    }

    override fun openVideo(activity: AppCompatActivity, path: String) {
        super.openVideo(activity, path)
    }

    override fun loadImgFile(url: String): File? {
        return null
    }

    override val defaultShareIcon: Int
        get() = 0

    override val isVIP: Boolean
        get() = true
    override val isArtist: Boolean
        get() = false

    /**
     * Each access builds a new observer; the error arrives as the onSuccess value, and throwables
     * whose message is null are dropped without a toast.
     */
    override val defErrorHandler: SingleObserver<Throwable>
        get() = object : SingleObserver<Throwable> {

            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(t: Throwable) {
                val message = t.message
                if (message != null) {
                    toastS(message)
                }
            }

            override fun onError(e: Throwable) {
            }
        }
}
