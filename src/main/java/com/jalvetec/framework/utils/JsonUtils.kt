/*
 * Converts JSON text to objects, maps and lists, and back, through one shared Gson instance. The
 * parseJson variants return null for empty input and log parse failures under TAG instead of
 * throwing. fromJson and parseJsonArray let Gson's exceptions reach the caller.
 */
package com.jalvetec.framework.utils

import android.util.ArrayMap

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.jalvetec.xlog.JalvetecLogger

import java.lang.reflect.Type

import org.json.JSONArray

object JsonUtils {

    private val TAG = JsonUtils::class.java.simpleName
    private var sGson: Gson = Gson()

    fun <T> fromJson(dataJsonStr: String, dataType: Type): T {
        return sGson.fromJson<T>(dataJsonStr, dataType)
    }

    /**
     * Only JsonSyntaxException is caught here, so other Gson failures still propagate.
     */
    fun <T> parseJson(jsonData: String, clazz: Type): T? {
        var result: T? = null
        if (LhStringUtils.isEmpty(jsonData)) {
            return null
        }
        try {
            result = sGson.fromJson<T>(jsonData, clazz)
        } catch (e: JsonSyntaxException) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(e.toString())
        }
        return result
    }

    fun parseJson(jsonData: String): ArrayMap<String, Any>? {
        var result: ArrayMap<String, Any>? = null
        if (LhStringUtils.isEmpty(jsonData)) {
            return null
        }
        try {
            // The anonymous TypeToken subclass keeps the generic arguments at runtime. Values
            // still get Gson's default types, so {"a":1} maps "a" to 1.0.
            result = sGson.fromJson<ArrayMap<String, Any>>(jsonData, object : TypeToken<ArrayMap<String, Any>>() {}.type)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(e.toString())
        }
        return result
    }

    fun <T> parseJson1(jsonData: String, valueType: Type): ArrayMap<String, T>? {
        var result: ArrayMap<String, T>? = null
        if (LhStringUtils.isEmpty(jsonData)) {
            return null
        }
        try {
            // getParameterized builds ArrayMap<String, valueType> at runtime, so each value is
            // deserialized as valueType.
            result = sGson.fromJson<ArrayMap<String, T>>(jsonData, TypeToken.getParameterized(ArrayMap::class.java, String::class.java, valueType).type)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(e.toString())
        }
        return result
    }

    /**
     * The input must be a JSON array, and there is no empty check. Malformed or non-array text
     * throws, while each element is converted separately.
     */
    fun <T> parseJsonArray(jsonData: String, clazz: Type): List<T> {
        val parser = JsonParser()
        val jsonObjects = parser.parse(jsonData).asJsonArray
        return jsonObjects.map { sGson.fromJson<T>(it,clazz) }
    }

    fun toJson(src: Any): String {
        return sGson.toJson(src)
    }

    fun getJsonArrayStr(vararg item: String): String {
        val array = JSONArray()
        for (one in item)
            array.put(one)
        // No items yields "" rather than "[]". ("a","b") yields ["a","b"].
        return if (array.length() > 0) {
            array.toString()
        } else {
            ""
        }
    }


    interface IFieldExtractor<E> {
        fun extract(item: E): String
    }
}
