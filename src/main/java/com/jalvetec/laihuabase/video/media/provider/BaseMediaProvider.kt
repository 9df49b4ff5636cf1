package com.jalvetec.laihuabase.video.media.provider

/**
 * A source of frames for the presentation recorder (camera, file). prepare opens it and reports
 * through the listener; stop closes it.
 */
abstract class BaseMediaProvider(protected val listener: IMediaProviderListener?) {

    enum class Status {
        IDLE, PREPARING, RUNNING, STOPPED, FAILURE
    }

    interface IMediaProviderListener {
        fun onProviderReady()
        fun onProviderFailure()
    }

    @Volatile
    private var status = Status.IDLE

    fun getStatus(): Status = status

    protected fun setStatus(status: Status) {
        this.status = status
    }

    abstract fun prepare()

    abstract fun stop()
}
