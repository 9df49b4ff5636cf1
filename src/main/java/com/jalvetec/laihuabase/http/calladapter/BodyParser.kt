package com.jalvetec.laihuabase.http.calladapter

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.convert.TypeImpl
import com.jalvetec.laihuabase.model.ResultData
import okhttp3.ResponseBody
import retrofit2.Response
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Turns the raw answer of the server into the type a service method declares:
 * - ResponseBody: the body itself;
 * - ResultData<X>: the whole envelope, whatever its code (callers filter it with ResultFilter);
 * - any other X: the envelope's data when code is 200, else ApiException(code, msg).
 */
internal class BodyParser(private val gson: Gson, private val type: Type) {

    private val rawType: Class<*> = rawTypeOf(type)

    fun parse(response: Response<ResponseBody>): Any? {
        if (!response.isSuccessful) {
            throw errorOf(response)
        }
        return parseBody(response.body())
    }

    fun parseBody(body: ResponseBody?): Any? {
        if (rawType == ResponseBody::class.java) return body
        if (rawType == Void::class.java || rawType == Unit::class.java) {
            body?.close()
            return if (rawType == Unit::class.java) Unit else null
        }
        val text = body?.use { it.string() } ?: ""
        if (rawType == ResultData::class.java) {
            return gson.fromJson<Any>(text, type) ?: throw JsonParseException("empty answer")
        }
        val result: ResultData<Any?> = gson.fromJson(text, TypeToken.get(TypeImpl(ResultData::class.java, arrayOf(type))).type)
                ?: throw JsonParseException("empty answer")
        if (result.code != SUCCESS) throw ApiException(result.code, result.msg)
        return result.data ?: emptyValue()
    }

    /** Data absent from a success answer: an empty list or an empty object of the declared type. */
    private fun emptyValue(): Any {
        val json = if (Collection::class.java.isAssignableFrom(rawType) || rawType.isArray) "[]" else "{}"
        return try {
            gson.fromJson<Any>(json, type) ?: throw ApiException.empty()
        } catch (e: JsonParseException) {
            throw ApiException.empty()
        }
    }

    /** An HTTP error: the envelope's code and msg when the body holds one, else the HTTP status. */
    private fun errorOf(response: Response<ResponseBody>): Throwable {
        val text = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        if (!text.isNullOrBlank()) {
            try {
                val result = gson.fromJson(text, ResultData::class.java)
                if (result != null && result.code != 0) return ApiException(result.code, result.msg)
            } catch (ignored: Exception) {
            }
        }
        return ApiException(response.code(), response.message())
    }

    companion object {
        const val SUCCESS = 200

        fun rawTypeOf(type: Type): Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            else -> Any::class.java
        }
    }
}
