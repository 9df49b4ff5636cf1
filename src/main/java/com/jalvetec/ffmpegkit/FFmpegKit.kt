/*
 * Loads the ffmpeg native libraries and forwards audio mixing and command execution to native
 * functions, with progress reported through a listener. Call load first, since the external
 * functions only bind once both libraries load; isLoad reports whether that worked. mixAudio
 * clamps volumes before the native call, and exitCommand asks native code to stop a running
 * command.
 */
package com.jalvetec.ffmpegkit

import android.content.Context

object FFmpegKit {
    private var loaded = false
    val isLoad get() = loaded
    interface OnCommandExecListener {
        fun onStart()
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onFailure()
    }

    enum class FFMPEG_CODE(val code: Int) {
        FFMPEG_START(0),
        FFMPEG_PROCESS(1),
        FFMPEG_COMPLETE(2),
        FFMPEG_FAIL(3)
    }

    fun load(appContext: Context) {
        try {
            System.loadLibrary("ffmpeg")
            System.loadLibrary("ffmpegkit")
            loaded = true
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            loaded = false
        }
    }

    fun mixAudio(input: Array<String>, tmpDir: String, startTimes: IntArray, endTimes: IntArray, volumes: FloatArray, output: String): Int {
        // Clamps each volume into 0..1, for example 1.5, -0.2 and 0.7 become 1.0, 0.0 and 0.7.
        val actualVol = volumes.map { if(it> 1f) 1f  else if (it < 0f) 0f else it }.toFloatArray()
        return nativeMixAudio(input, tmpDir, startTimes, endTimes, actualVol, output)
    }

    private external fun nativeMixAudio(input: Array<String>, tmpDir: String, startTimes: IntArray, endTimes: IntArray, volumes: FloatArray, output: String): Int

    fun execCommand(command: Array<String>, commandExecListener: OnCommandExecListener) {
        // The argument count is passed alongside the array, in argc/argv form.
        nativeExec(command.size, command, commandExecListener)
    }

    fun exitCommand() {
        nativeExit()
    }

    fun unload() {

    }

    private external fun nativeExec(argc: Int, argv: Array<String>, commandExecListener: OnCommandExecListener): Int

    private external fun nativeExit()

}
