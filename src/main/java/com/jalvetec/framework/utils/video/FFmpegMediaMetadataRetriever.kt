/*
 * Wraps a native FFmpeg-based retriever behind IMediaMetadataRetriever. A caller sets a source
 * through one of the setDataSource overloads, then reads metadata strings, embedded pictures or
 * single frames. Frame requests run as an RxJava Single on a dedicated background HandlerThread
 * while the calling thread blocks for the result; the native side returns encoded bytes that are
 * decoded into a Bitmap. Metadata lookups turn the interface's integer keys into FFmpeg string
 * keys through typeMap. Native state is set up by nativeInit at construction and torn down by
 * nativeRelease in release() or finalize(), and release() also stops the decode thread.
 */
package com.jalvetec.framework.utils.video

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.HandlerThread
import android.os.Process
import android.view.Surface
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException

class FFmpegMediaMetadataRetriever : IMediaMetadataRetriever {

    companion object {

        val METADATA_KEY_FILENAME = "filename"
        val METADATA_KEY_TITLE = "title"
        val METADATA_CHAPTER_COUNT = "chapter_count"
        val METADATA_KEY_DURATION = "duration"
        val METADATA_KEY_FILESIZE = "filesize"
        val METADATA_KEY_NUM_TRACKS = "track"
        val METADATA_KEY_BITRATE = "bitrate"
        val METADATA_KEY_COMMENT = "comment"
        val METADATA_KEY_ENCODED_BY = "encoded_by"
        val METADATA_KEY_ALBUM = "album"
        val METADATA_KEY_ALBUMARTIST = "album_artist"
        val METADATA_KEY_ARTIST = "artist"
        val METADATA_KEY_PERFORMER = "performer"
        val METADATA_KEY_CHAPTER_START_TIME = "chapter_start_time"
        val METADATA_KEY_CHAPTER_END_TIME = "chapter_end_time"
        val METADATA_KEY_DISC_NUMBER = "disc"
        val METADATA_KEY_COMPOSER = "composer"
        val METADATA_KEY_GENRE = "genre"
        val METADATA_KEY_DATE = "date"
        val METADATA_KEY_COPYRIGHT = "copyright"
        val METADATA_KEY_PUBLISHER = "publisher"
        val METADATA_KEY_TIMED_TEXT_LANGUAGES = "language"

        val METADATA_KEY_AUDIO_CODEC = "audio_codec"  // "yes" or "no"
        val METADATA_KEY_VIDEO_CODEC = "video_codec"  // "yes" or "no"
        val METADATA_KEY_VIDEO_WIDTH = "video_width"
        val METADATA_KEY_VIDEO_HEIGHT = "video_height"
        val METADATA_KEY_VIDEO_ROTATION = "rotate"

        val METADATA_KEY_ICY_ARTIST = "icy_artist"
        val METADATA_KEY_ICY_TITLE = "icy_title"
        val METADATA_KEY_ICY_METADATA = "icy_metadata"

        val METADATA_KEY_SERVICE_PROVIDER = "service_provider"
        val METADATA_KEY_SERVICE_NAME = "service_name"
        val METADATA_KEY_CREATION_TIME = "creation_time"
        val METADATA_KEY_ENCODER = "encoder"
        val METADATA_KEY_CAPTURE_FRAMERATE = "framerate"

        /**
         * Only the interface keys listed here can be read; extractMetadata returns "" for any
         * other key. Some pairs are not name-for-name: METADATA_KEY_AUTHOR reads "publisher" and
         * METADATA_KEY_WRITER reads "icy_metadata".
         */
        val typeMap = mapOf(
            IMediaMetadataRetriever.METADATA_KEY_ALBUM to METADATA_KEY_ALBUM,
            IMediaMetadataRetriever.METADATA_KEY_ARTIST to METADATA_KEY_ARTIST,
            IMediaMetadataRetriever.METADATA_KEY_AUTHOR to METADATA_KEY_PUBLISHER,
            IMediaMetadataRetriever.METADATA_KEY_COMPOSER to METADATA_KEY_COMPOSER,
            IMediaMetadataRetriever.METADATA_KEY_DATE to METADATA_KEY_DATE,
            IMediaMetadataRetriever.METADATA_KEY_GENRE to METADATA_KEY_GENRE,
            IMediaMetadataRetriever.METADATA_KEY_TITLE to METADATA_KEY_TITLE,
            IMediaMetadataRetriever.METADATA_KEY_DURATION to METADATA_KEY_DURATION,
            IMediaMetadataRetriever.METADATA_KEY_NUM_TRACKS to METADATA_KEY_NUM_TRACKS,
            IMediaMetadataRetriever.METADATA_KEY_WRITER to METADATA_KEY_ICY_METADATA,
            IMediaMetadataRetriever.METADATA_KEY_ALBUMARTIST to METADATA_KEY_ALBUMARTIST,
            IMediaMetadataRetriever.METADATA_KEY_DISC_NUMBER to METADATA_KEY_DISC_NUMBER,
            IMediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to METADATA_KEY_AUDIO_CODEC,
            IMediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to METADATA_KEY_VIDEO_CODEC,
            IMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to METADATA_KEY_VIDEO_WIDTH,
            IMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to METADATA_KEY_VIDEO_HEIGHT,
            IMediaMetadataRetriever.METADATA_KEY_BITRATE to METADATA_KEY_BITRATE,
            IMediaMetadataRetriever.METADATA_KEY_TIMED_TEXT_LANGUAGES to METADATA_KEY_TIMED_TEXT_LANGUAGES,
            IMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to METADATA_KEY_VIDEO_ROTATION,
            IMediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE to METADATA_KEY_CAPTURE_FRAMERATE
        )

    }


    private val TAG = javaClass.simpleName
    /**
     * Started as soon as the object is built. Its looper is the scheduler for every frame request,
     * so frame decodes from all callers run one at a time on this single thread.
     */
    private val decodeThread = HandlerThread("ExactMediaMetadataRetriever").also {
        it.priority = Process.THREAD_PRIORITY_BACKGROUND
        it.start()
    }
    //记录获取frame的信息
    private val compositeDisposable = CompositeDisposable()
    /**
     * Overwritten by each frame request with that request's emitter, so it only refers to the most
     * recent request.
     */
    private var emitter: SingleEmitter<Bitmap>? = null

    init {
        // Touches FFmpegKit before nativeInit so that FFmpegKit is set up before any native call
        // here.
        FFmpegKit.isLoad
        nativeInit() }

    protected fun finalize() {

        nativeRelease()  // in case release() is not called
        nativeObject = 0L
    }

    override fun setDataSource(path: String) {
        setDataSourcePath(path)
    }

    override fun setDataSource(uri: String, headers: Map<String, String>) {
        // Keys and values of the same Map iterate in matching order, so index i of both arrays
        // forms one header pair.
        val keys = headers.keys.toTypedArray()
        val values = headers.values.toTypedArray()
        setDataSourceURI(uri, keys, values)
    }

    override fun setDataSource(fd: FileDescriptor) {
        // Starts at offset 0 with a length near Long.MAX_VALUE. setDataSource(context, uri)
        // reaches this overload when the declared length is negative.
        setDataSourceFileDescriptor(fd, 0, 0x7ffffffffffffffeL)
    }

    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        setDataSourceFileDescriptor(fd, offset, length)
    }

    override fun setDataSource(context: Context, uri: Uri) {
        val scheme = uri.scheme
        // A URI with no scheme or a file scheme is read directly from its path. Any other scheme
        // is opened through the ContentResolver.
        if (scheme == null || scheme == ContentResolver.SCHEME_FILE) {
            setDataSource(uri.path!!)
            return
        }

        var fd: AssetFileDescriptor? = null
        try {
            val resolver = context.contentResolver
            try {
                fd = resolver.openAssetFileDescriptor(uri, "r")
            } catch (e: FileNotFoundException) {
                // A missing or unopenable content URI is reported as IllegalArgumentException, the
                // same as a null or invalid descriptor below.
                throw IllegalArgumentException()
            }

            if (fd == null) {
                throw IllegalArgumentException()
            }

            val descriptor = fd.fileDescriptor
            if (!descriptor.valid()) {
                throw IllegalArgumentException()
            }
            // A negative declared length means the whole file
            if (fd.declaredLength < 0) {
                setDataSource(descriptor)
            } else {
                // An asset inside a larger file, such as one with startOffset 4096 and
                // declaredLength 10000, passes only that byte range to the native reader.
                setDataSourceFileDescriptor(descriptor, fd.startOffset, fd.declaredLength)
            }
            // The finally block still runs after this return, so the AssetFileDescriptor is closed
            // on success as well as on failure.
            return
        } catch (ex: SecurityException) {
        } finally {
            try {
                fd?.close()
            } catch (ex: IOException) {
            }

        }

        // Reached only when opening through the resolver throws SecurityException. In that case
        // the full URI string is passed to the path-based setter.
        setDataSource(uri.toString())
    }


    override fun getFrameAtTime(): Bitmap? {
        // Uses a time of -1 with OPTION_CLOSEST_SYNC and leaves the meaning of -1 to the native
        // side.
        return getFrameAtTime(-1, IMediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }

    /**
     * 允许时间误差
     * more详细的使用自己参考ffmpeg
     */
    override fun getFrameAtTime(
        timeUs: Long,
        @IMediaMetadataRetriever.Option
        option: Int
    ): Bitmap? {
        // The block runs on decodeThread when blockingGet subscribes, and the caller waits there.
        // Every failure, including an unsupported option or no frame bytes from the native side,
        // ends in an error that the catch below turns into a null result.
        return try {
             getFrameAtTimeRxJava { singleEmitter ->
                emitter = singleEmitter
                // Options outside OPTION_PREVIOUS_SYNC..OPTION_CLOSEST never reach the native
                // call.
                if(option in IMediaMetadataRetriever.OPTION_PREVIOUS_SYNC..IMediaMetadataRetriever.OPTION_CLOSEST) {
                    nativeGetFrameAtTime(timeUs, option)?.also {
                        // The native call returns compressed image bytes, which BitmapFactory
                        // decodes in full on the decode thread.
                        emitter?.onSuccess(BitmapFactory.decodeByteArray(it, 0, it.size))
                    } ?: singleEmitter.onError(Throwable("decodeFrame do not get frame"))
                }else{  //nativeGetFrameAtTime内部会崩溃
                    singleEmitter.onError(Throwable("decodeFrame do not get frame"))
                }
            }.blockingGet()
        }catch (e: Exception){
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
            null
        }

    }


    /**
     * Builds a cold Single, so block runs once for each subscription and never before blockingGet.
     * subscribeOn moves that run onto decodeThread's looper.
     */
    private fun getFrameAtTimeRxJava(block: (singleEmitter: SingleEmitter<Bitmap>) -> Unit): Single<Bitmap> {
        var subscription: Disposable? = null
        return Single.create(SingleOnSubscribe<Bitmap> { block(it) })
            .doOnSubscribe {
                // Each subscription is added to compositeDisposable until it finishes.
                subscription = it
                compositeDisposable.add(it)
            }
            .doFinally {
                // delete takes the finished subscription out of the set without disposing it, so
                // compositeDisposable only holds requests that are still running.
                subscription?.let { compositeDisposable.delete(it) }
            }
            .doOnError {
                it.printStackTrace()
            }
            .subscribeOn(AndroidSchedulers.from(decodeThread.looper))
    }


    /**
     * Defaults to OPTION_CLOSEST_SYNC, like getFrameAtTime().
     */
    override fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap? {
        return getScaledFrameAtTime(timeUs, IMediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
    }

    /**
     * Follows the same path as getFrameAtTime(timeUs, option), with the target width and height
     * passed to the native scaler.
     */
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? {
        return try {
                getFrameAtTimeRxJava { singleEmitter ->
                emitter = singleEmitter
                if(option in IMediaMetadataRetriever.OPTION_PREVIOUS_SYNC..IMediaMetadataRetriever.OPTION_CLOSEST) {
                    nativeGetScaledFrameAtTime(timeUs, option, width, height)?.also {
                        emitter?.onSuccess(BitmapFactory.decodeByteArray(it, 0, it.size))
                    } ?: singleEmitter.onError(Throwable("decodeFrame do not get frame"))
                }else{  //nativeGetFrameAtTime内部会崩溃
                    singleEmitter.onError(Throwable("decodeFrame do not get frame"))
                }
            }.blockingGet()
        }catch (e: Exception){
            // Unlike getFrameAtTime, failures here return null without logging.
            null
        }
    }

    override fun setSurface(surface: Surface) {
        nativeSetSurface(surface)
    }

    override fun getEmbeddedPicture(): ByteArray? {
        return nativeGetEmbeddedPicture()
    }

    private var nativeObject: Long = 0L


    /**
     * The integer key is mapped first and the native side is queried by name. For HAS_AUDIO and
     * HAS_VIDEO, any non-null native value becomes "yes" and null becomes "no". Example:
     * METADATA_KEY_HAS_VIDEO maps to "video_codec", and a non-null result is reported as "yes".
     */
    override fun extractMetadata(key: Int): String? {
        val name = typeMap[key] ?: return ""
        val value = nativeExtractMetadata(name)
        return when (name) {
            METADATA_KEY_AUDIO_CODEC -> if (value == null) "no" else "yes"
            METADATA_KEY_VIDEO_CODEC -> if (value == null) "no" else "yes"
            else -> value
        }
    }

    override fun release() {
        nativeRelease()
        // Native state is released before the decode thread stops. quitSafely lets messages
        // already queued on the thread finish, then ends its loop.
        decodeThread.quitSafely() }

    /**
     * These external functions are bound through JNI to a native library that must be loaded
     * before the constructor calls nativeInit.
     */
    private external fun nativeInit()
    private external fun nativeRelease()

    private external fun nativeGetFrameAtTime(timeUs: Long, option: Int): ByteArray?

    private external fun setDataSourceFileDescriptor(fd: FileDescriptor, offset: Long, length: Long)

    private external fun setDataSourcePath(path: String)

    private external fun setDataSourceURI(
        uri: String?,
        keys: Array<String>?,
        values: Array<String>?
    )

    private external fun nativeGetScaledFrameAtTime(
        timeUs: Long, option: Int,
        scaledWidth: Int, scaledHeight: Int
    ): ByteArray?

    private external fun nativeSetSurface(surface: Surface)

    private external fun nativeGetEmbeddedPicture(): ByteArray?

    private external fun nativeExtractMetadata(key: String): String?

}
