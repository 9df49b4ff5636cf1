/*
 * Runs queued template renders one at a time in the background. onStartCommand reads a template
 * JSON file named by the intent, builds a RenderModel and appends it to renderQueue.
 * startSequenceRender then starts a RenderRunnable thread for the head of the queue, unless a
 * render is already running. When a render ends or fails, the shared listener polls the head and
 * posts a RenderUpdateEvent with a result bundle, which in turn starts the next queued render.
 * renderQueue and isRendering are shared between the caller's thread and the render threads under
 * the renderQueue lock, and a partial wake lock is held while renders remain.
 */
package com.jalvetec.laihuabase.render

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import com.google.gson.GsonBuilder
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.adapterTemplateToiOS
import com.jalvetec.laihuabase.creative.calculateOutward
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.rxbus2.event.RenderStopEvent
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.jalvetec.xlog.JalvetecLogger
import java.util.LinkedList
import java.util.UUID

/**
 * Top-level, and used both as the wake lock tag and as the tag of the render-complete log.
 */
val TAG = RenderingService::class.java.simpleName

class RenderingService : Service() {

    /**
     * A partial wake lock that is not reference counted, so one release drops it however many
     * times it was acquired.
     */
    private var mWakeLock: PowerManager.WakeLock? = null

    /**
     * Pending renders in arrival order; the model being rendered stays at the head until an end, a
     * failure or a stop polls it.
     */
    private var renderQueue = LinkedList<RenderModel>()
    private var mRenderWork: RenderRunnable? = null
    // Guarded by renderQueue; true while a render thread is working on the head of the queue.
    private var isRendering = false

    override fun onCreate() {
        super.onCreate()
        // Registering lets onStopRender receive RenderStopEvent; onDestroy unregisters.
        RxBus.getDefault().register(this)
        initWakeLock()
    }

    private fun initWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        mWakeLock?.setReferenceCounted(false)
    }

    private fun releaseWakeLock() {
        mWakeLock?.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Only intents carrying jsonPath are handled; any other intent is ignored.
            if (it.hasExtra("jsonPath")) {
                val model = parse(it)
                if (model != null) {
                    synchronized(renderQueue) { renderQueue.add(model) }
                    // Returns at once if a render is already running, so the new model waits in
                    // the queue.
                    startSequenceRender()
                } else {
                    // parsing the template failed
                    sendBroadcast(null, false, ValueOf.RENDER_EXCEPTION_ID.E_PREPARE_FAILURE)
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun parse(intent: Intent): RenderModel? {
        try {
            val jsonPath = intent.getStringExtra("jsonPath") ?: ""
            val json = FileTools.getStringFromFile(jsonPath)
            // Any failure in reading, parsing or the path lookups lands in the catch and yields
            // null, which onStartCommand reports as E_PREPARE_FAILURE with no model; the JSON file
            // is deleted only once parsing has succeeded.
            val templateModel = GsonBuilder()
                    .serializeSpecialFloatingPointValues()
                    .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                    .create()
                    .fromJson(json, TemplateModel::class.java)
            //删除文件
            FileTools.delete(jsonPath)
            val title = intent.getStringExtra("title") ?: ""
            // Each request gets a fresh random id as its workId.
            val workId = UUID.randomUUID().toString()
            val renderPath = StorageConstants.getWorkVideoPath(templateModel.id)
            val coverPath = StorageConstants.getWorkVideoCoverPath(templateModel.id)
            val audioTempPath = StorageConstants.getWorkTempPath(templateModel.id) ?: ""
            // showWaterMask is read from the removeWaterMark extra and is false when that extra is
            // absent.
            val showWaterMask = intent.getBooleanExtra("removeWaterMark", false)
            val userName = if (intent.hasExtra("username"))
                intent.getStringExtra("username") ?: "" else ""
            // enableSound defaults to true when the extra is absent.
            val enableSound = if (intent.hasExtra("enableSound"))
                intent.getBooleanExtra("enableSound", true) else true
            return RenderModel(title, renderPath, coverPath, audioTempPath, templateModel, 0, workId, 0f, showWaterMask, userName, false, enableSound)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun startSequenceRender() {
        synchronized(renderQueue) {
            // A render in progress owns the head of the queue; the next render starts only after
            // an end, failure, stop or cancel clears isRendering.
            if (isRendering) return
            if (renderQueue.isNotEmpty()) {
                requestWakeLock()
                isRendering = true
                // peek, not poll: the model stays queued so that the listener can take it with
                // poll when the render finishes.
                val decorator = RenderDecorator(applicationContext, renderQueue.peek(), iRenderingListener)
                mRenderWork = RenderRunnable(decorator, iRenderingListener)
                Thread(mRenderWork).start()
            } else {
                // Nothing is left to render, so the wake lock is dropped.
                releaseWakeLock()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.CURRENT_THREAD)
    fun onStopRender(event: RenderStopEvent) {
        if (event.isStop) {
            mRenderWork?.stopRecord()
            // A stopped render reports nothing: its model leaves the head, so the next request
            // starts a new render of its own model.
            synchronized(renderQueue) { if (isRendering) { isRendering = false; renderQueue.poll() } }
            releaseWakeLock()
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * One listener is shared by the decorator and the runnable of every render; startRenderTime is
     * overwritten each time a render starts.
     */
    private val iRenderingListener: IRenderListener = object : IRenderListener {
        private var startRenderTime = 0L
        override fun onRenderStart() {
            startRenderTime = System.currentTimeMillis()
        }

        override fun onRenderingUpdate(workId: String, progress: Int, type: Int) {
            // Intermediate progress goes out with false; the final event in sendBroadcast uses 100
            // and true.
            RxBus.getDefault().post(RenderUpdateEvent(progress, 0, false))
        }

        override fun onRenderingCancel() {
            // Only clears the flag; the head model stays in the queue.
            synchronized(renderQueue) { isRendering = false }
        }

        override fun onRenderEnd() {
            // Elapsed milliseconds are logged as whole seconds, e.g. 7500 ms logs 7.
            val t = System.currentTimeMillis() - startRenderTime
            t.let {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("渲染完成，耗时${it / 1000} 秒 ")
            }
            // The flag is cleared and the head polled under one lock, so startSequenceRender
            // cannot start a thread on the model being removed.
            val model = synchronized(renderQueue) { isRendering = false; renderQueue.poll() }
            // A null model means the queue was already emptied, e.g. by a stop or by onDestroy,
            // and then no result is posted.
            if (model != null) {
                sendBroadcast(model, true, 0)
            }
        }

        override fun onRenderFailure(failureId: Int) {
            val model = synchronized(renderQueue) { isRendering = false; renderQueue.poll() }
            if (model != null) {
                sendBroadcast(model, false, failureId)
            }
        }
    }

    private fun requestWakeLock() {
        mWakeLock?.let {
            // Acquired with a ten-minute timeout, so the lock lapses on its own after ten minutes
            // even while renders continue.
            if (!it.isHeld) {
                it.acquire(60 * 10 * 1000L /*10 minutes*/)
            }
        }
    }

    /**
     * Posts the final RenderUpdateEvent carrying the result bundle, then starts the next queued
     * render; with a null model the bundle holds only renderRes and failureId.
     */
    private fun sendBroadcast(model: RenderModel?, renderRes: Boolean, failureId: Int = 0) {
        val bundle = Bundle().apply {
            model?.let {
                putString("id", model.model.id)
                putString("title", it.title)
                putString("cover", it.coverPath)
                putString("videoFilePath", it.renderPath)
                // Divided by 1000 and truncated, e.g. 12500 becomes 12.
                putInt("videoDuration", (it.videoDuration / 1000).toInt())
                putString("videoId", it.videoId)
                // The template JSON is the rendered model's. Both conversions are applied to the clone.
                val convertModel = model.model.clone()
                calculateOutward(convertModel)
                adapterTemplateToiOS(convertModel)
                putString("TemplateJson", SceneEntitySetMgr.getTemplateModelJson(convertModel, true))
            }
            putBoolean("renderRes", renderRes)
            putInt("failureId", failureId)
        }
        val renderUpdateEvent = RenderUpdateEvent(100, 0, true)
        renderUpdateEvent.bundle = bundle
        RxBus.getDefault().post(renderUpdateEvent)

        // Chained here so that each finished, failed or rejected request moves the queue along.
        continueRender()
    }

    private fun continueRender() {
        startSequenceRender()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getDefault().unregister(this)
        // The running render is stopped, pending renders are dropped and the wake lock is released.
        mRenderWork?.stopRecord()
        synchronized(renderQueue) { renderQueue.clear() }
        releaseWakeLock()
    }

}
