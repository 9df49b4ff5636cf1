/*
 * Holds the signed-in account's cookies and user id in memory and copies them to SPUtils storage.
 * init loads both from storage. saveCookie and saveUserId update memory and storage, hasLogined
 * checks them, and clearAccountInfo erases them. getCookieString, getCookieMap2 and saveCookie
 * hold the object's lock while they touch the cookie map.
 */
package com.jalvetec.laihuabase.http

import android.text.TextUtils
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.xlog.JalvetecLogger

object AccountUtils {
    private const val KEY_COOKIE = "key_cookie"
    private const val KEY_USER_ID = "key_user_id"
    const val SP_KEY_WATERMARK_URL = "SP_KEY_WATERMARK_URL"
    const val SP_KEY_ILLUSTRATE_PREVIEW_SETTING = "SP_KEY_ILLUSTRATE_PREVIEW_SETTING"

    private const val TAG = "AccountUtils"


    /**
     * 0 means no user; the value changes only through init, saveUserId and clearAccountInfo.
     */
    var userId = 0L
        private set

    /**
     * Renamed on the JVM because the property's getter already uses the name getUserId.
     */
    @JvmName("userIdOf")
    fun getUserId() = userId

    private var cookie: HashMap<String, String> = hashMapOf()

    fun init() {
        cookie = getCookieMap(SPUtils.getString(KEY_COOKIE, FkConstants.EMPTY))
        userId = SPUtils.getLong(KEY_USER_ID, 0L)
    }

    @Synchronized
    fun getCookieString(): String {
        val buffer = StringBuffer()
        for (entry in cookie.entries) {
            buffer.append(entry.key + "=" + entry.value + ";")
        }
        // Entries {a=1, b=2} give "a=1;b=2", in HashMap order; the trailing ";" is dropped, and an
        // empty map gives "".
        return if (buffer.endsWith(";")) {
            buffer.substring(0, buffer.length - 1)
        } else buffer.toString()
    }

    /**
     * Parses into the existing map and returns it, so new pairs are merged with earlier ones.
     * "a=1; b = 2;c" adds a to "1" and b to "2", and skips c. The split is at the first "=", so
     * "k=x=y" maps k to "x=y".
     */
    private fun getCookieMap(cookieStr: String): HashMap<String, String> {
        for (first in cookieStr.split(";")) {
            val splitIndex = first.indexOf("=")
            if (splitIndex != -1) {
                val cookieKey = first.substring(0, splitIndex)
                val cookieValue = first.substring(splitIndex + 1, first.length)
                cookie[cookieKey.trim()] = cookieValue.trim()
            }
        }
        return cookie
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getCookieMap2(): HashMap<String, String> {
        // Returns a shallow copy, so callers can iterate without holding the lock.
        return cookie.clone() as HashMap<String, String>
    }

    @Synchronized
    fun saveCookie(ck: String) {
        // An identical string is ignored, so storage is not rewritten.
        if (TextUtils.equals(ck, getCookieString())) return
        cookie = getCookieMap(ck)
        SPUtils.putString(KEY_COOKIE, getCookieString())
    }


    fun saveUserId(userId: Long) {
        if (userId == this.userId) return
        this.userId = userId
        SPUtils.putLong(KEY_USER_ID, userId)
    }

    fun hasLogined(): Boolean {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("hasCookie => ${getCookieString().isNotEmpty()} userID => $userId")
        // Being logged in needs both a non-blank EGG_SESS cookie and a nonzero user id.
        val eggSess = if (cookie.containsKey("EGG_SESS")) cookie["EGG_SESS"] else ""
        return !LhStringUtils.isBlank(eggSess) && userId != 0L
    }

    fun clearAccountInfo() {
        Injection.getAppInject().notifyMineVideoUpdate()
        synchronized(this) { cookie.clear() }
        userId = 0
        SPUtils.remove(KEY_COOKIE)
        SPUtils.remove(KEY_USER_ID)
        SPUtils.remove(SP_KEY_WATERMARK_URL)
        SPUtils.remove(SP_KEY_ILLUSTRATE_PREVIEW_SETTING)
        SPUtils.remove("mine_is_show_bind_phone")

    }

    fun isDeveloper(): Boolean {
        if (userId == 0L) return false
        return ValueOf.DebugCode.dev_IDS.contains(userId)
    }

}
