/*
 * Wraps one private SharedPreferences file with typed put and get calls keyed by string. The file
 * is opened once, from the injected application, when the object is first touched. Each put or
 * remove opens a new editor and ends with apply, so the disk write happens later while reads see
 * the new value at once.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.content.SharedPreferences

import com.jalvetec.framework.inject.Injection

object SPUtils {

    /**
     * Must stay above sPre, because initializers run in order and sPre reads this name while being
     * built; changing it later does not switch the already opened file.
     */
    private var prefName = "jalvetec_kt_pref"

    /**
     * 当前存储文件
     */
    private val sPre: SharedPreferences =
        Injection.getAppInject().application.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun remove(key: String) = sPre.edit().remove(key).apply()

    /**
     * Int 类型存储
     */
    fun putInt(key: String, value: Int) = sPre.edit().putInt(key, value).apply()
    /**
     * Reading a key through a getter of another type than the one it was stored with throws
     * ClassCastException inside SharedPreferences.
     */
    fun getInt(key: String, defValue: Int): Int = sPre.getInt(key, defValue)
    /**
     * Boolean 类型存储
     */
    fun putBoolean(key: String, value: Boolean) = sPre.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, defValue: Boolean): Boolean = sPre.getBoolean(key, defValue)
    /**
     * String 类型存储
     */
    fun putString(key: String, value: String) = sPre.edit().putString(key, value).apply()
    /**
     * The platform getString may return null, so the elvis falls back to defValue; JvmOverloads
     * gives Java callers a one-argument form defaulting to FkConstants.EMPTY.
     */
    @JvmOverloads
    fun getString(key: String, defValue: String = FkConstants.EMPTY): String = sPre.getString(key, defValue) ?: defValue
    /**
     * long 类型存储
     */
    fun putLong(key: String, value: Long) = sPre.edit().putLong(key, value).apply()
    fun getLong(key: String, defValue: Long): Long = sPre.getLong(key, defValue)

    /**
     * float 类型存储
     */
    fun putFloat(key: String, value: Float) = sPre.edit().putFloat(key, value).apply()
    fun getFloat(key: String, defValue: Float): Float = sPre.getFloat(key, defValue)

}
