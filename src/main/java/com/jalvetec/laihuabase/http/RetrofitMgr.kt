/*
 * Holds lazily created Retrofit instances for four base URLs, each built on first access. Every
 * instance gets its own OkHttpClient, because newBuilder's default argument builds a fresh client
 * on each call, with the same interceptor chain and timeouts.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object RetrofitMgr {


    /**
     * 本系统Api
     */
    val jalvetecRetrofit: Retrofit by lazy {
        val builder =
            newBuilder().baseUrl(UrlHelper.getBaseUrl())
        builder.build()
    }

    val commonRetrofit: Retrofit by lazy {
        val builder =
            newBuilder().baseUrl(UrlHelper.getCommonBaseUrl())
        builder.build()
    }

    @JvmName("commonRetrofitOf")
    fun getCommonRetrofit(): Retrofit = commonRetrofit

    val mockRetrofit: Retrofit by lazy {
        val builder =
            newBuilder().baseUrl(UrlHelper.getMockBaseUrl())
        builder.build()
    }


    val mockCommonRetrofit: Retrofit by lazy {
        val builder =
            newBuilder().baseUrl(UrlHelper.getMockCommonBaseUrl())
        builder.build()
    }


    /**
     * The base URL set here is a default; each caller's later baseUrl call replaces it.
     */
    private fun newBuilder(client: OkHttpClient = clientBuilder().build()) : Retrofit.Builder{
        return Retrofit.Builder()
            .baseUrl(UrlHelper.getBaseUrl())
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    private fun clientBuilder() : OkHttpClient.Builder{
        val builder = OkHttpClient.Builder()
        val commonParamsInterceptorBuilder: CommonParamsInterceptor.Builder =
            CommonParamsInterceptor.Builder()

        // Application interceptors see requests in this order and responses in reverse, so
        // CookieJudgeInterceptor inspects responses before the others.
        val client = builder
            .addInterceptor(ReceiveCookieInterceptor())
            .addInterceptor(AddBaseParamsInterceptor())
            .addInterceptor(commonParamsInterceptorBuilder.bulid())
            .addInterceptor(LogInterceptor())
            .addInterceptor(CookieJudgeInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)

        return client
    }
}
