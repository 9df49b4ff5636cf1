package com.jalvetec.xlog

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's logger. Every message goes to android.util.Log under the default tag, or under the tag
 * given by [t] for the next message only (one-shot, per thread). `d(tag, message)` / `i(tag, message)`
 * log under the given tag (an empty tag means the default one).
 */
object JalvetecLogger {

    const val DEFAULT_TAG = "Jalvetec"

    private const val JSON_INDENT = 2

    private val oneShotTag = ThreadLocal<String?>()

    /** Logging can be switched off as a whole (e.g. in release). */
    @JvmStatic
    var isLoggable = true

    /** Printer that [t] returns, so that `t(TAG).d(...)` reads naturally; it logs through the same tag rules. */
    class Printer internal constructor() {
        fun d(message: String?, vararg args: Any?) = JalvetecLogger.d(message, *args)
        fun i(message: String?, vararg args: Any?) = JalvetecLogger.i(message, *args)
        fun w(message: String?, vararg args: Any?) = JalvetecLogger.w(message, *args)
        fun v(message: String?, vararg args: Any?) = JalvetecLogger.v(message, *args)
        fun e(message: String?, vararg args: Any?) = JalvetecLogger.e(message, *args)
        fun e(throwable: Throwable?, message: String?) = JalvetecLogger.e(throwable, message)
        fun json(json: String?) = JalvetecLogger.json(json)
    }

    private val printer = Printer()

    /** Sets the tag of the next message logged on this thread. */
    @JvmStatic
    fun t(tag: String?): Printer {
        oneShotTag.set(tag)
        return printer
    }

    @JvmStatic
    fun d(tag: String?, message: String?) = log(Log.DEBUG, tag, message, null)

    @JvmStatic
    fun d(message: String?, vararg args: Any?) = log(Log.DEBUG, null, format(message, args), null)

    @JvmStatic
    fun d(any: Any?) = log(Log.DEBUG, null, any?.toString(), null)

    @JvmStatic
    fun i(tag: String?, message: String?) = log(Log.INFO, tag, message, null)

    @JvmStatic
    fun i(message: String?, vararg args: Any?) = log(Log.INFO, null, format(message, args), null)

    @JvmStatic
    fun v(message: String?, vararg args: Any?) = log(Log.VERBOSE, null, format(message, args), null)

    @JvmStatic
    fun w(message: String?, vararg args: Any?) = log(Log.WARN, null, format(message, args), null)

    @JvmStatic
    fun e(message: String?, vararg args: Any?) = log(Log.ERROR, null, format(message, args), null)

    @JvmStatic
    fun e(throwable: Throwable?, message: String?, vararg args: Any?) =
        log(Log.ERROR, null, format(message, args), throwable)

    /** Logs a JSON object or array pretty-printed (debug level); anything else is reported as invalid. */
    @JvmStatic
    fun json(json: String?) {
        if (json.isNullOrBlank()) {
            d("Empty/Null json content")
            return
        }
        val text = json.trim()
        try {
            when {
                text.startsWith("{") -> d(JSONObject(text).toString(JSON_INDENT))
                text.startsWith("[") -> d(JSONArray(text).toString(JSON_INDENT))
                else -> e("Invalid Json: $text")
            }
        } catch (ex: JSONException) {
            e("Invalid Json: ${ex.message}")
        }
    }

    private fun format(message: String?, args: Array<out Any?>): String? {
        if (message == null || args.isEmpty()) return message
        return try {
            String.format(message, *args)
        } catch (ex: java.util.IllegalFormatException) {
            message + " " + args.joinToString(" ")
        }
    }

    private fun log(priority: Int, tag: String?, message: String?, throwable: Throwable?) {
        val pending = oneShotTag.get()
        oneShotTag.remove()
        if (!isLoggable) return
        val finalTag = when {
            !tag.isNullOrEmpty() -> tag
            !pending.isNullOrEmpty() -> pending
            else -> DEFAULT_TAG
        }
        var text = message ?: "null"
        if (throwable != null) text += "\n" + Log.getStackTraceString(throwable)
        // Log cuts long lines: print them in chunks
        var start = 0
        do {
            val end = minOf(text.length, start + CHUNK)
            Log.println(priority, finalTag, text.substring(start, end))
            start = end
        } while (start < text.length)
    }

    private const val CHUNK = 4000
}
