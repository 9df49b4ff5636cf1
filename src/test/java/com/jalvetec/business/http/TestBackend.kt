package com.jalvetec.business.http

import android.app.Application
import com.jalvetec.framework.inject.IAppInject
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import server.BackendServer
import java.lang.reflect.Proxy

/**
 * One replacement server per test sandbox, and the app pointed at it the way a run does: the
 * develop_* preferences that UrlHelper reads (DEV server type with the server's address).
 */
object TestBackend {

    val server: BackendServer by lazy { BackendServer(0).start() }

    fun start(): BackendServer {
        ensureAppInject()
        val s = server
        SPUtils.putBoolean("develop_status", true)
        SPUtils.putInt("develop_server_type", 1)
        SPUtils.putString("develop_server_url", s.baseUrl)
        SPUtils.putString("develop_resource_url", s.baseUrl + "files/appfile")
        SPUtils.putString("develop_localapp_url", s.baseUrl + "files/localapp")
        return s
    }

    /** The app's Application sets Injection.appInject; when the test host runs without it, a minimal one. */
    private fun ensureAppInject() {
        try {
            Injection.appInject
        } catch (e: UninitializedPropertyAccessException) {
            val app: Application = RuntimeEnvironment.getApplication()
            Injection.appInject = Proxy.newProxyInstance(IAppInject::class.java.classLoader, arrayOf(IAppInject::class.java)) { _, m, _ ->
                when {
                    m.name == "getApplication" -> app
                    m.returnType == Boolean::class.javaPrimitiveType -> false
                    m.returnType == Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            } as IAppInject
        }
    }

    /** Runs [block], expecting it to fail with the server's [code]. */
    fun expectCode(code: Int, block: () -> Unit) {
        try {
            block()
            fail("expected code $code")
        } catch (e: ApiException) {
            assertEquals(code, e.code)
        }
    }

    /** A fresh registered account (phone, password) logged in through the app's Retrofit stack. */
    fun newAccount(): Pair<String, String> {
        val phone = "139" + (10000000 + (Math.random() * 89999999).toInt())
        val api = com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit.create(JalveTecApi.AccountApi::class.java)
        api.requestRegister(phone, "pw-$phone", "test", "anon").blockingGet()
        api.requestLogin(phone, "pw-$phone").blockingGet()
        return Pair(phone, "pw-$phone")
    }
}
