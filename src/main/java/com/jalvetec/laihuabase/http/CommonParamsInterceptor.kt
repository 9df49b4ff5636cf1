/*
 * Adds a shared set of headers and parameters to each outgoing request before passing it down the
 * chain. Headers from the builder's headerMap are copied first. Parameters from paramMap then go
 * into the body for POST requests, by rebuilding a form or multipart body with the old entries
 * first, and into the URL query for any other method. The nested Builder collects both maps and
 * creates the interceptor, which keeps that builder, so later additions apply to later requests.
 */
package com.jalvetec.laihuabase.http

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response

class CommonParamsInterceptor(var builder: Builder) : Interceptor {
    val POST = "POST"
    val GET = "GET"


    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()
        // addHeader appends, so a header the request already carries is sent twice.
        for ((key, value) in builder.headerMap) {
            requestBuilder.addHeader(key, value)
        }
        var request = requestBuilder.build()

        if (request.method() == POST) {   //表单形式

            // A POST whose body is neither form nor multipart, such as raw JSON, passes through
            // with no parameters added.
            if (request.body() is FormBody) {
                val formBody = request.body() as FormBody?
                val newFormBody = FormBody.Builder()
                val size = formBody!!.size()
                for (i in 0 until size) {
                    newFormBody.add(formBody.name(i), formBody.value(i))
                }

                for ((key, value) in builder.paramMap) {
                    newFormBody.add(key, value)
                }

                request = request.newBuilder().post(newFormBody.build()).build()

            } else if (request.body() is MultipartBody) {

                val multipartBody = request.body() as MultipartBody?
                val builder = MultipartBody.Builder()
                val parts = multipartBody!!.parts()
                builder.setType(MultipartBody.FORM)
                for (i in parts.indices) {
                    builder.addPart(parts[i])
                }
                // this.builder is required here because the local multipart builder shadows the
                // field.
                for ((key, value) in this.builder.paramMap) {
                    builder.addFormDataPart(key, value)
                }
                request = request.newBuilder().post(builder.build()).build()
            }

        } else {  //url形式

            val httpUrl = request.url()
                .newBuilder()
            for ((key, value) in builder.paramMap) {
                httpUrl.addQueryParameter(key, value)
            }
            request =
                    request.newBuilder()
                        .url(httpUrl.build())
                        .build()
        }

        return chain.proceed(request)
    }

    class Builder {
        val headerMap: MutableMap<String, String> = LinkedHashMap()
        val paramMap: MutableMap<String, String> = LinkedHashMap()

        fun addParam(key: String, value: String): Builder {
            paramMap[key] = value
            return this
        }

        fun addHeader(key: String, value: String): Builder {
            headerMap[key] = value
            return this
        }

        fun bulid(): CommonParamsInterceptor {
            return CommonParamsInterceptor(this)
        }
    }

}
