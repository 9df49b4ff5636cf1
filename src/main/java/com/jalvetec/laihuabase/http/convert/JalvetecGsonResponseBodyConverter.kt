/*
 * Decodes a Retrofit response body whose JSON is wrapped in a ResultData envelope and returns only
 * its data payload.
 */
package com.jalvetec.laihuabase.http.convert

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

internal class JalvetecGsonResponseBodyConverter<T>(private val gson: Gson, private val type: Type) : Converter<ResponseBody, T> {

    /**
     * Built once per converter on first use, by wrapping the requested type as ResultData<type>
     * through TypeImpl.
     */
    private val adapter: TypeAdapter<ResultData<T>> by lazy {
        val type = TypeImpl(ResultData::class.java, arrayOf(type))
        gson.getAdapter(TypeToken.get(type)) as TypeAdapter<ResultData<T>>
    }

    override fun convert(value: ResponseBody) =
            value.use {
                val jsonReader = gson.newJsonReader(it.charStream())
                val result = adapter.read(jsonReader)
                // A non-success envelope throws ApiException carrying its code and msg; use still
                // closes the body.
                if (!result.isSuccess()) throw ApiException(result.code, result.msg)
                result.data
            }
}
