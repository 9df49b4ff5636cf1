// Stands in for the app's backend server (not available here): a small working replacement that
// listens on 127.0.0.1, keeps accounts, sessions, drafts, works, materials, uploads and orders in
// memory (files in a data directory) and answers the endpoints of business/http/JalveTecApi.kt in
// the ResultData envelope. Orders are created unpaid and stay unpaid.
package server

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

class BackendServer @JvmOverloads constructor(
    private val requestedPort: Int = 0,
    dataDir: File? = null
) {
    val dataDir: File = dataDir ?: Files.createTempDirectory("backend-server").toFile()
    private val filesDir = File(this.dataDir, "files")
    private val store = Store(Store.loadSeed())
    private val seed: JsonObject get() = store.seed
    private val lock = Any()
    private var http: HttpServer? = null
    private val routes = ArrayList<Route>()
    /** Paths answered so far, in order (runs and tests wait on them). */
    val served: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** e.g. http://127.0.0.1:45123/ (with the trailing slash Retrofit needs) */
    lateinit var baseUrl: String
        private set

    val port: Int get() = http?.address?.port ?: -1

    private class Route(val method: String, val pattern: Regex, val handler: (Request, List<String>) -> Reply)

    private fun route(method: String, path: String, handler: (Request, List<String>) -> Reply) {
        val regex = Regex("^/" + path.trim('/').replace(Regex("\\{[^/]+}"), "([^/]+)") + "/?$")
        routes.add(Route(method, regex, handler))
    }

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        buildSeedFiles()
        registerRoutes()
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    // ------------------------------------------------------------------ test hooks

    /** The last verify code the server issued for [phone] (what an SMS would carry), or null. */
    fun lastCode(phone: String): String? = synchronized(lock) { store.codes[phone]?.code }

    /** A carrier token the one-click login accepts for [phone] (the carrier's side of JVerification). */
    fun oneKeyToken(phone: String): String = synchronized(lock) {
        val token = UUID.randomUUID().toString()
        store.oneKeyTokens[token] = phone
        token
    }

    /** Coin balance of the account with [phone]; -1 when there is none. */
    fun coinBalance(phone: String): Int = synchronized(lock) { store.userByPhone(phone)?.coin ?: -1 }

    /** Sets the coin balance of the account with [phone] (what recharges would have brought). */
    fun setCoinBalance(phone: String, coins: Int) = synchronized(lock) { store.userByPhone(phone)?.coin = coins }

    /** Status of an order (0 unpaid, 1 paid), or null. */
    fun orderStatus(tradeNo: String): Int? = synchronized(lock) { store.orders.firstOrNull { it.tradeNo == tradeNo }?.status }

    // ------------------------------------------------------------------ plumbing

    private fun handle(ex: HttpExchange) {
        val reply: Reply = try {
            val req = Request(ex)
            if (req.method == "GET" && req.path.startsWith("/files/")) {
                serveFile(req.path.removePrefix("/files/"))
            } else {
                var found: Reply? = null
                var pathMatched = false
                for (r in routes) {
                    val m = r.pattern.find(req.path) ?: continue
                    pathMatched = true
                    if (r.method != req.method) continue
                    found = try {
                        synchronized(lock) { r.handler(req, m.groupValues.drop(1)) }
                    } catch (e: ApiError) {
                        fail(e.code, e.msg)
                    }
                    break
                }
                found ?: Reply(status = if (pathMatched) 405 else 404, json = mapOf("code" to (if (pathMatched) 405 else 404), "msg" to "no such endpoint: ${req.method} ${req.path}", "data" to null))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(status = 500, json = mapOf("code" to 500, "msg" to (e.message ?: e.toString()), "data" to null))
        }
        val bytes = reply.bytes ?: gson.toJson(reply.json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.contentType)
        reply.setCookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        served.add(ex.requestURI.path)
    }

    private fun serveFile(name: String): Reply {
        val file = File(filesDir, java.net.URLDecoder.decode(name, "UTF-8")).canonicalFile
        if (!file.path.startsWith(filesDir.canonicalPath + File.separator) || !file.isFile) {
            return Reply(status = 404, json = mapOf("code" to 404, "msg" to "no such file", "data" to null))
        }
        val type = when (file.extension.toLowerCase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "zip" -> "application/zip"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return Reply(bytes = file.readBytes(), contentType = type)
    }

    /** Full URL of a stored file name (what the server hands out; names stay relative in requests). */
    private fun url(name: String?): String? = when {
        name.isNullOrEmpty() -> name
        name.startsWith("http://") || name.startsWith("https://") -> name
        else -> baseUrl + "files/" + name.trimStart('/')
    }

    private fun save(dir: String, fileName: String?, bytes: ByteArray): String {
        val ext = fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 } ?: "bin"
        val name = "$dir/${UUID.randomUUID().toString().replace("-", "")}.$ext"
        SeedFiles.writeTo(filesDir, name, bytes)
        return name
    }

    private fun newSession(user: User, req: Request, reply: Reply): Reply {
        // One device per account: a login ends the account's other sessions, which then answer
        // 4001 (logged in elsewhere).
        val own = req.cookies[COOKIE]
        store.sessions.entries.filter { it.value == user.id }.forEach {
            store.sessions.remove(it.key)
            if (it.key != own) store.kicked.add(it.key)
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        store.sessions[token] = user.id
        reply.setCookies.add("$COOKIE=$token; Path=/; HttpOnly")
        return reply
    }

    private fun user(req: Request): User {
        val token = req.cookies[COOKIE]
        if (token != null && store.kicked.contains(token)) throw ApiError(Codes.KICKED_OUT, "账号已在其他设备登录")
        val id = token?.let { store.sessions[it] } ?: throw ApiError(Codes.NEED_LOGIN, "未登录")
        return store.users.firstOrNull { it.id == id } ?: throw ApiError(Codes.EXPIRED, "账号过期重新登录")
    }

    private fun optUser(req: Request): User? = try { user(req) } catch (e: ApiError) { null }

    private fun need(req: Request, name: String): String =
        req.param(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError(Codes.BAD_DATA, "缺少参数 $name")

    private fun checkCode(phone: String, code: String?) {
        val issued = store.codes[phone]
        if (code.isNullOrEmpty() || issued == null || issued.code != code
            || System.currentTimeMillis() - issued.issuedAt > CODE_LIFETIME_MS) {
            throw ApiError(Codes.BAD_DATA, "验证码错误或已过期")
        }
    }

    private fun <T> page(list: List<T>, req: Request, defSize: Int = 20): List<T> {
        val index = maxOf(1, req.int("pIndex", 1))
        val size = maxOf(1, req.int("sOfPage", defSize))
        val from = (index - 1) * size
        return if (from >= list.size) emptyList() else list.subList(from, minOf(list.size, from + size))
    }

    private fun listReply(all: List<Any?>, req: Request, defSize: Int = 20) = ok(page(all, req, defSize), all.size)

    private fun userJson(u: User): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val vip = if (u.videoEndDay > now) u.videoLevel else 0
        return linkedMapOf(
            "id" to u.id, "acc" to (u.phone ?: u.email ?: "u${u.id}"), "state" to 0, "regType" to 0, "mailValidate" to 0,
            "phone" to u.phone, "type" to 1, "regSource" to 0, "yourType" to 0,
            "nickname" to u.nickname, "headImgUrl" to url(u.headImgUrl), "sex" to u.sex,
            "levelType" to vip, "appStartDay" to 0, "appEndDay" to (if (vip > 0) u.videoEndDay else 0L),
            "appNonWatermark" to 0, "continuous" to 0, "saveVideo" to 0, "appNewVipTime" to -1L,
            "isFirstLogin" to u.firstLogin, "loginType" to u.loginType, "lifetimeVip" to 0,
            "birth" to u.birth, "professionName" to u.professionName, "videoUsageName" to u.videoUsage,
            "soomVideoRecording" to 300, "isEdu" to 0,
            "wechatId" to u.wechatId, "qqId" to u.qqId, "weiboId" to u.weiboId,
            "videoLevel" to vip, "videoStartDay" to 0L, "videoEndDay" to (if (vip > 0) u.videoEndDay else 0L)
        )
    }

    private fun mine(list: List<MutableMap<String, Any?>>, u: User) = list.filter { it["userId"] == u.id }

    private fun findMine(list: MutableList<MutableMap<String, Any?>>, u: User, id: String): MutableMap<String, Any?> =
        list.firstOrNull { it["userId"] == u.id && it["id"] == id } ?: throw ApiError(Codes.NOT_FOUND, "不存在或已删除")

    /** A stored record as the app reads it: owner key dropped, file names turned into URLs. */
    private fun out(rec: Map<String, Any?>): Map<String, Any?> {
        val m = LinkedHashMap(rec)
        m.remove("userId")
        for (k in URL_KEYS) if (m[k] is String) m[k] = url(m[k] as String)
        return m
    }

    // ------------------------------------------------------------------ seed files

    private fun color(hex: String?): Int = hex?.toIntOrNull(16) ?: 0x336699

    private fun buildSeedFiles() {
        filesDir.mkdirs()
        seed.getAsJsonObject("banners").entrySet().forEach { (_, arr) ->
            arr.asJsonArray.forEach { b ->
                val o = b.asJsonObject
                SeedFiles.writeTo(filesDir, "res/banner/${o.get("id").asString}.png", SeedFiles.png(750, 300, color(o.get("color")?.asString)))
            }
        }
        SeedFiles.writeTo(filesDir, "res/splash/splash.png", SeedFiles.png(360, 640, color(seed.getAsJsonObject("splash").get("color").asString)))
        seed.getAsJsonArray("illustrateTemplates").forEach { t ->
            val o = t.asJsonObject
            val id = o.get("id").asString
            val c = color(o.get("color").asString)
            SeedFiles.writeTo(filesDir, "res/template/$id.png", SeedFiles.png(320, 180, c))
            SeedFiles.writeTo(filesDir, "res/template/$id/$id.zip",
                SeedFiles.templateZip(id, id, o.get("title").asString, o.getAsJsonArray("slides").map { it.asString }, c))
        }
        seed.getAsJsonArray("music").forEach { m ->
            val o = m.asJsonObject
            SeedFiles.writeTo(filesDir, "res/music/${o.get("id").asString}.wav", SeedFiles.wav(o.get("seconds").asInt, o.get("hz").asInt))
        }
        seed.getAsJsonArray("virtualBackgrounds").forEach { v ->
            val o = v.asJsonObject
            val png = SeedFiles.png(640, 360, color(o.get("color").asString))
            SeedFiles.writeTo(filesDir, "res/virtualbg/${o.get("id").asString}.png", png)
            SeedFiles.writeTo(filesDir, "res/virtualbg/${o.get("id").asString}_s.png", SeedFiles.png(160, 90, color(o.get("color").asString)))
        }
        seed.getAsJsonArray("finder").forEach { f ->
            val o = f.asJsonObject
            SeedFiles.writeTo(filesDir, "res/finder/${o.get("id").asString}.png", SeedFiles.png(320, 180, color(o.get("color").asString)))
        }
        val effect = seed.getAsJsonObject("effectResource")
        val effectName = effect.get("name").asString
        // The effect SDK's resource zip, under the name the app asks for (its folder unzips as the app's resource folder).
        SeedFiles.writeTo(filesDir, "appfile/" + effect.get("file").asString, SeedFiles.zip(
            effect.getAsJsonArray("files").associate { "$effectName/${it.asString}" to "resource ${it.asString}".toByteArray() }))
        // The Create tab's intro video and its thumbnail, under the names the app asks for.
        SeedFiles.writeTo(filesDir, "localapp/soomdemo.mp4", SeedFiles.mp4(256, 144, 0x32A5FF, 20, 10))
        SeedFiles.writeTo(filesDir, "localapp/soomdemo.png", SeedFiles.png(320, 180, 0x32A5FF))
        SeedFiles.writeTo(filesDir, "res/upgrade/app-release.apk",
            SeedFiles.zip(mapOf("AndroidManifest.xml" to ByteArray(0), "classes.dex" to ByteArray(0))))
    }

    // ------------------------------------------------------------------ routes

    private fun registerRoutes() {
        accountRoutes()
        profileRoutes()
        commonRoutes()
        finderRoutes()
        illustrateRoutes()
        draftRoutes()
        workRoutes()
        materialRoutes()
        fileRoutes()
        payRoutes()
    }

    private fun accountRoutes() {
        route("POST", "register") { req, _ ->
            val phone = need(req, "phone")
            if (store.userByPhone(phone) != null) throw ApiError(Codes.ACCOUNT_EXISTS, "账号已经存在")
            store.newUser(phone, need(req, "psw"))
            ok()
        }
        route("GET", "register/account") { req, _ ->
            val acc = need(req, "acc")
            if (store.userByPhone(acc) != null || store.users.any { it.email == acc }) fail(Codes.ACCOUNT_EXISTS, "账号已经存在")
            else ok()
        }
        route("GET", "register/nickname") { req, _ ->
            if (store.users.any { it.nickname == req.param("nickname") }) fail(Codes.ACCOUNT_EXISTS, "昵称已存在") else ok()
        }
        route("POST", "login") { req, _ ->
            val acc = need(req, "account")
            val u = store.userByPhone(acc) ?: store.users.firstOrNull { it.email == acc }
                ?: throw ApiError(Codes.ACCOUNT_MISSING, "账号不存在")
            if (u.password == null || u.password != req.param("psw")) throw ApiError(Codes.WRONG_PASSWORD, "密码错误")
            u.loginType = "password"
            val reply = newSession(u, req, ok(userJson(u)))
            u.firstLogin = false
            reply
        }
        route("GET", "verify/new") { req, _ ->
            val target = req.param("phone")?.takeIf { it.isNotEmpty() } ?: req.param("email")?.takeIf { it.isNotEmpty() }
                ?: throw ApiError(Codes.BAD_DATA, "请输入手机号")
            val code = (1000 + random.nextInt(9000)).toString()
            store.codes[target] = VerifyCode(code, System.currentTimeMillis())
            // It stands in for the SMS gateway too: the code goes to standard output.
            println("verify code for $target: $code")
            ok()
        }
        route("PUT", "verify/phoneCode") { req, _ ->
            checkCode(need(req, "phone"), req.param("code"))
            ok()
        }
        route("POST", "login/phone") { req, _ ->
            val phone = need(req, "phone")
            checkCode(phone, req.param("code"))
            store.codes.remove(phone)
            // The code proves the phone; an unknown phone gets a new account (first login).
            val u = store.userByPhone(phone) ?: store.newUser(phone, null)
            u.loginType = "phone"
            val reply = newSession(u, req, ok(userJson(u)))
            u.firstLogin = false
            reply
        }
        route("POST", "login/jiguang") { req, _ ->
            val phone = store.oneKeyTokens.remove(need(req, "loginToken"))
                ?: throw ApiError(Codes.BAD_DATA, "一键登录校验失败，请使用验证码登录")
            val u = store.userByPhone(phone) ?: store.newUser(phone, null)
            u.loginType = "jiguang"
            val reply = newSession(u, req, ok(userJson(u)))
            u.firstLogin = false
            reply
        }
        route("POST", "login/platform") { req, _ ->
            val platform = need(req, "platform").toLowerCase()
            val usid = need(req, "usid")
            val key = "$platform:$usid"
            val u = store.users.firstOrNull { it.wechatId == key || it.qqId == key || it.weiboId == key }
                ?: store.newUser(null, null).also {
                    it.nickname = req.param("name") ?: it.nickname
                    it.headImgUrl = req.param("iconurl")
                    when (platform) { "qq" -> it.qqId = key; "weibo" -> it.weiboId = key; else -> it.wechatId = key }
                }
            u.loginType = platform
            val base = userJson(u)
            val data = LinkedHashMap<String, Any?>(base)
            data.putAll(mapOf("level" to 0, "startDay" to 0, "endDay" to 0, "transformRemain" to 0, "userClass" to 0,
                "mailAddr" to (u.email ?: ""), "money" to u.coin.toString(), "age" to 0, "userType" to 0, "sign" to "",
                "qqId" to (u.qqId ?: ""), "weiboId" to (u.weiboId ?: ""), "wechatId" to (if (u.wechatId != null) 1 else 0),
                "qqUserInfo" to null, "weiboUserInfo" to null, "wechatUserInfo" to "", "pro" to null,
                "transformRemains" to 0, "nonWatermarkRemain" to 0, "phone" to (u.phone ?: "")))
            val reply = newSession(u, req, ok(data))
            u.firstLogin = false
            reply
        }
        route("GET", "session/new") { req, _ ->
            // The session stays the same: calls the app sent beside the refresh still carry it.
            ok(userJson(user(req)))
        }
        route("PUT", "logout") { req, _ ->
            user(req)
            store.sessions.remove(req.cookies[COOKIE])
            ok().also { it.setCookies.add("$COOKIE=; Path=/; Max-Age=0") }
        }
        route("PUT", "user/password") { req, _ ->
            val phone = need(req, "phone")
            val psw = need(req, "psw")
            when (req.param("action")) {
                "edit" -> {
                    val u = user(req)
                    if (u.password != null && u.password != req.param("oldpsw")) throw ApiError(Codes.WRONG_PASSWORD, "密码错误")
                    u.password = psw
                }
                else -> {
                    // Reset: only after the phone's verify code was checked (PUT verify/phoneCode).
                    val u = store.userByPhone(phone) ?: throw ApiError(Codes.ACCOUNT_MISSING, "账号不存在")
                    if (store.codes[phone]?.let { System.currentTimeMillis() - it.issuedAt <= CODE_LIFETIME_MS } != true) {
                        throw ApiError(Codes.BAD_DATA, "请先获取并校验验证码")
                    }
                    store.codes.remove(phone)
                    u.password = psw
                }
            }
            ok()
        }
        route("PUT", "user/phone") { req, _ ->
            val u = user(req)
            val phone = need(req, "phone")
            checkCode(phone, req.param("code"))
            store.codes.remove(phone)
            if (req.param("action") == "unbind") {
                if (u.phone != phone) throw ApiError(Codes.BAD_DATA, "手机号不一致")
                u.phone = null
            } else {
                val other = store.userByPhone(phone)
                if (other != null && other.id != u.id) throw ApiError(Codes.ACCOUNT_EXISTS, "该手机号已绑定其他账号")
                u.phone = phone
            }
            ok()
        }
        route("PUT", "user/info/platform") { req, _ ->
            val u = user(req)
            when (need(req, "platform").toLowerCase()) { "qq" -> u.qqId = null; "weibo" -> u.weiboId = null; else -> u.wechatId = null }
            ok()
        }
        route("POST", "user/account/info/deleteUser") { req, _ ->
            val u = user(req)
            val phone = u.phone
            if (phone != null) checkCode(phone, req.param("code"))
            store.removeUser(u)
            ok()
        }
        route("GET", "user/info/applyInfo") { req, _ ->
            user(req)
            ok(mapOf("type" to 0))
        }
    }

    private fun profileRoutes() {
        route("GET", "user/info") { req, _ -> ok(userJson(user(req))) }
        route("PUT", "user/info") { req, _ ->
            val u = user(req)
            req.param("nickname")?.let { if (it.isBlank()) throw ApiError(Codes.BAD_DATA, "昵称不能为空"); u.nickname = it }
            req.param("headImgUrl")?.let { u.headImgUrl = it }
            req.param("sex")?.toIntOrNull()?.let { u.sex = it }
            req.param("birth")?.let { u.birth = it }
            (req.param("profession") ?: req.param("professionId"))?.toIntOrNull()?.let { id ->
                selector("professions", id)?.let { u.professionName = it["name"] as String }
            }
            req.param("professionName")?.let { u.professionName = it }
            (req.param("videoUsage") ?: req.param("videoUsageId"))?.let { ids ->
                u.videoUsage = ArrayList(ids.split(",").mapNotNull { it.trim().toIntOrNull() }.mapNotNull { selector("videoUsages", it) })
            }
            ok()
        }
        route("GET", "user/info/getEditList") { req, _ ->
            ok(mapOf("professionList" to selectors("professions"), "videoUsageList" to selectors("videoUsages")))
        }
        route("GET", "user/info/soomRights") { req, _ ->
            val u = user(req)
            ok(mapOf("soomVideoRecording" to 300, "isVip" to (u.videoLevel > 0)))
        }
    }

    private fun webPage(page: String): String = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>$page</title></head><body>
<h1>$page</h1>
<button onclick="android.showLogin(location.href)">登录</button>
<button onclick="android.showPurchase('vip')">开通会员</button>
<button onclick="android.shareUrl(location.href, '', document.title, '$page')">分享</button>
<button onclick="android.refreshSession()">刷新登录</button>
<button onclick="android.eduCertificationSuccess()">认证完成</button>
<button onclick="android.closePage()">关闭</button>
</body></html>
"""

    private fun selectors(key: String): List<Map<String, Any?>> =
        seed.getAsJsonArray(key).map { mapOf("id" to it.asJsonObject.get("id").asInt, "name" to it.asJsonObject.get("name").asString, "isSelected" to false) }

    private fun selector(key: String, id: Int) = selectors(key).firstOrNull { it["id"] == id }

    private fun commonRoutes() {
        route("GET", "common/config") { req, _ ->
            when (val type = req.param("type")) {
                null -> {
                    val up = seed.getAsJsonObject("upgrade")
                    ok(mapOf(
                        "versionCode" to up.get("versionCode").asString, "versionName" to up.get("versionName").asString,
                        "lastVersionCode" to up.get("lastVersionCode").asString, "description" to up.get("description").asString,
                        "update" to up.get("update").asString, "isForce" to up.get("isForce").asBoolean,
                        "window" to up.get("window").asInt, "url" to url("res/upgrade/app-release.apk")))
                }
                "5" -> {
                    val s = seed.getAsJsonObject("splash")
                    ok(mapOf("androidUrl" to url("res/splash/splash.png"), "startTime" to s.get("startTime").asString,
                        "endTime" to s.get("endTime").asString, "duration" to s.get("duration").asString,
                        "linkUrl" to gson.toJson(s.get("link"))))
                }
                else -> {
                    val conf = seed.getAsJsonObject("config").get(type) ?: throw ApiError(Codes.BAD_DATA, "无此配置")
                    ok(gson.fromJson(conf, Map::class.java))
                }
            }
        }
        route("GET", "home/banner") { req, _ ->
            val arr = seed.getAsJsonObject("banners").getAsJsonArray(req.param("category") ?: "") ?: com.google.gson.JsonArray()
            ok(arr.map {
                val o = it.asJsonObject
                // A link to one of this server's pages (mobile/...) is handed out as a full URL.
                val link = o.get("link").deepCopy()
                link.asJsonObject.get("linkUrl")?.asString?.takeIf { it.startsWith("mobile/") }?.let { link.asJsonObject.addProperty("linkUrl", baseUrl + it) }
                mapOf("id" to o.get("id").asInt, "title" to o.get("title").asString,
                    "bannerUrl" to url("res/banner/${o.get("id").asString}.png"), "linkUrl" to gson.toJson(link))
            })
        }
        // A small web page for WebActivity; its buttons call the app's JS bridge (window.android).
        route("GET", "mobile/{page}") { _, p -> Reply(bytes = webPage(p[0]).toByteArray(Charsets.UTF_8), contentType = "text/html; charset=utf-8") }
        route("GET", "home/category") { req, _ ->
            val type = req.param("type")?.toIntOrNull()
            if (type == 5 || (type == null && req.param("style") == null)) {
                ok(seed.getAsJsonArray("musicCategories").map { gson.fromJson(it, Map::class.java) })
            } else if (req.param("style") == "49") {
                ok(seed.getAsJsonArray("illustrateCategories").map { gson.fromJson(it, Map::class.java) })
            } else ok(emptyList<Any>())
        }
        route("GET", "common/material/recommendTag") { req, _ ->
            val arr = seed.getAsJsonObject("recommendTags").getAsJsonArray(req.param("type") ?: "")
            ok(arr?.map { gson.fromJson(it, Map::class.java) } ?: emptyList<Any>())
        }
        route("GET", "common/material/browse") { _, _ -> ok() }
        route("GET", "common/material") { req, _ ->
            when (req.int("type", 0)) {
                56 -> listReply(virtualBackgrounds(), req, 20)
                5 -> {
                    // Background music: read as Page<MediaMaterial> {total, data}.
                    val keyword = req.param("keyword")
                    val category = req.param("category")?.toIntOrNull()
                    val all = seedMusic().filter { m ->
                        (keyword.isNullOrEmpty() || (m["title"] as String).contains(keyword) || (m["tag"] as String).contains(keyword)) &&
                            (category == null || category == 0 || m["category"] == category)
                    }
                    ok(mapOf("total" to all.size, "data" to page(all, req, 10)), all.size)
                }
                else -> ok(emptyList<Any>(), 0)
            }
        }
        route("GET", "common/message") { req, _ ->
            val all = seed.getAsJsonArray("messages").map { gson.fromJson(it, Map::class.java) }
                .sortedByDescending { (it["createTime"] as Double) }
            listReply(all, req, 30)
        }
        route("GET", "common/reminder") { _, _ -> ok(mapOf("coin" to 0)) }
    }

    private fun seedMusic(): List<Map<String, Any?>> = seed.getAsJsonArray("music").map {
        val o = it.asJsonObject
        linkedMapOf("id" to o.get("id").asString, "url" to url("res/music/${o.get("id").asString}.wav"),
            "thumbnailUrl" to null, "title" to o.get("title").asString, "duration" to o.get("seconds").asFloat,
            "artist" to o.get("artist").asString, "author" to o.get("artist").asString,
            "payType" to o.get("payType").asInt, "tag" to o.get("tag").asString, "category" to o.get("category").asInt)
    }

    private fun virtualBackgrounds(): List<Map<String, Any?>> = seed.getAsJsonArray("virtualBackgrounds").map {
        val o = it.asJsonObject
        val id = o.get("id").asString
        mapOf("id" to id, "url" to url("res/virtualbg/$id.png"), "thumbnailUrl" to url("res/virtualbg/${id}_s.png"),
            "title" to o.get("title").asString, "payType" to o.get("payType").asInt)
    }

    private fun finderRoutes() {
        route("GET", "finder") { req, _ ->
            val u = optUser(req)
            val all = seed.getAsJsonArray("finder").map { caseJson(it.asJsonObject, u) }
            listReply(all, req, 20)
        }
        route("POST", "finder/great") { req, _ ->
            val u = user(req)
            val id = need(req, "id")
            caseSeed(id)
            val set = store.greats.getOrPut(id) { HashSet() }
            if (!set.remove(u.id)) set.add(u.id)
            ok(mapOf("code" to 200, "message" to if (set.contains(u.id)) "great" else "cancel"))
        }
        route("GET", "finder/comments") { req, _ ->
            val id = need(req, "id")
            caseSeed(id)
            val all = store.comments[id].orEmpty().sortedByDescending { it["createTime"] as Long }.map { c ->
                val from = store.users.firstOrNull { it.id == c["userId"] }
                mapOf("id" to c["id"], "message" to c["message"], "createTime" to c["createTime"],
                    "from" to mapOf("userId" to c["userId"], "nickname" to (from?.nickname ?: "已注销用户"), "headImgUrl" to url(from?.headImgUrl)))
            }
            listReply(all, req, 20)
        }
        route("POST", "finder/reply") { req, _ ->
            val u = user(req)
            val id = need(req, "id")
            caseSeed(id)
            val message = need(req, "message")
            val c = mutableMapOf<String, Any?>("id" to store.nextId(), "userId" to u.id, "message" to message, "createTime" to System.currentTimeMillis() / 1000)
            store.comments.getOrPut(id) { ArrayList() }.add(c)
            // The app reads this answer as EmptyData (code, msg) out of data, as findGreat's CodeData.
            ok(mapOf("code" to Codes.OK, "msg" to "评论成功", "id" to c["id"]))
        }
        route("POST", "finder/delReply") { req, _ ->
            val u = user(req)
            val list = store.comments[need(req, "id")] ?: throw ApiError(Codes.NOT_FOUND, "评论不存在")
            val c = list.firstOrNull { it["id"] == req.param("commentId") } ?: throw ApiError(Codes.NOT_FOUND, "评论不存在")
            if (c["userId"] != u.id) throw ApiError(Codes.BAD_DATA, "只能删除自己的评论")
            list.remove(c)
            ok()
        }
    }

    private fun caseSeed(id: String): JsonObject =
        seed.getAsJsonArray("finder").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }
            ?: throw ApiError(Codes.NOT_FOUND, "案例不存在")

    private fun caseJson(o: JsonObject, u: User?): Map<String, Any?> {
        val id = o.get("id").asString
        val greats = store.greats[id].orEmpty()
        return linkedMapOf("id" to id, "title" to o.get("title").asString, "thumbnailUrl" to url("res/finder/$id.png"),
            "videoUrl" to url("res/finder/$id.mp4"), "url" to url("res/finder/$id.mp4"),
            "duration" to o.get("duration").asInt, "during" to o.get("duration").asInt, "direction" to o.get("direction").asInt,
            "payType" to 0, "great" to (if (u != null && greats.contains(u.id)) mapOf("id" to id) else null),
            "timesOfGreat" to greats.size, "timesOfComment" to store.comments[id].orEmpty().size,
            "timesOfBrowser" to o.get("timesOfBrowser").asInt, "timesOfFavorite" to 0)
    }

    private fun illustrateRoutes() {
        route("GET", "home/template") { req, _ ->
            val category = req.param("category")?.toIntOrNull() ?: req.param("categoryId")?.toIntOrNull()
            val all = seed.getAsJsonArray("illustrateTemplates").map { it.asJsonObject }
                .filter { category == null || category == 0 || it.get("category").asInt == category || category / 10 == it.get("category").asInt }
                .map { o ->
                    val id = o.get("id").asString
                    linkedMapOf("id" to id, "title" to o.get("title").asString, "thumbnailUrl" to url("res/template/$id.png"),
                        "payType" to o.get("payType").asInt, "direction" to 0, "screen" to "16:9", "templateType" to 49,
                        "tags" to listOf<String>(), "categories" to listOf(o.get("category").asString))
                }
            listReply(all, req, 20)
        }
        route("GET", "common/material/templateData") { req, _ ->
            val id = need(req, "id")
            val o = seed.getAsJsonArray("illustrateTemplates").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }
                ?: throw ApiError(Codes.NOT_FOUND, "模板不存在")
            ok(mapOf("id" to id, "data" to url("res/template/$id/$id.zip"), "payType" to o.get("payType").asInt,
                "tt" to null, "updateTime" to o.get("updateTime").asLong, "sourcePath" to ""))
        }
        route("GET", "user/draftSoom") { req, _ ->
            val u = user(req)
            val id = req.param("id")
            if (id != null) {
                ok(draftDetail(findMine(store.soomDrafts, u, id)))
            } else {
                val platforms = req.param("platform")?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
                val all = mine(store.soomDrafts, u).filter { platforms == null || platforms.contains(it["platform"]) }
                    .sortedByDescending { it["modifyDate"] as Long }.map { d ->
                        linkedMapOf("id" to d["id"], "templateId" to d["templateId"], "title" to d["title"],
                            "thumbnailUrl" to url(d["thumbnailUrl"] as String?), "date" to (d["modifyDate"] as Long) / 1000,
                            "modifyDate" to d["modifyDate"], "from" to d["platform"], "platform" to d["platform"])
                    }
                listReply(all, req, 30)
            }
        }
        route("POST", "user/draftSoom") { req, _ ->
            val u = user(req)
            val rec = upsertDraft(store.soomDrafts, u, req)
            if (rec["platform"] == null) rec["platform"] = req.param("platform")?.toIntOrNull() ?: 13
            ok(mapOf("code" to 200, "message" to "ok", "id" to rec["id"]))
        }
        route("POST", "user/draftSoom/updateTitle") { req, _ ->
            val d = findMine(store.soomDrafts, user(req), need(req, "id"))
            d["title"] = need(req, "title")
            d["modifyDate"] = System.currentTimeMillis()
            ok()
        }
        route("POST", "user/draftSoom/copy") { req, _ ->
            val u = user(req)
            val copy = copyOf(store.soomDrafts, findMine(store.soomDrafts, u, need(req, "id")))
            ok(mapOf("id" to copy["id"]))
        }
        route("DELETE", "user/draftSoom/{id}") { req, p ->
            store.soomDrafts.remove(findMine(store.soomDrafts, user(req), p[0]))
            ok()
        }
        route("POST", "upload/ppt") { req, _ ->
            user(req)
            val part = req.file() ?: throw ApiError(Codes.BAD_DATA, "缺少文件")
            ok(mapOf("filename" to save("ppt", part.fileName, part.bytes)))
        }
        route("POST", "user/draft/pptToPic") { req, _ ->
            user(req)
            val name = need(req, "filename")
            val file = File(filesDir, name).canonicalFile
            if (!file.path.startsWith(filesDir.canonicalPath + File.separator) || !file.isFile) throw ApiError(Codes.NOT_FOUND, "文件不存在")
            // Slides are rendered as blank numbered pages, one per slide of the uploaded file.
            val count = slideCount(file)
            val dir = "ppt/" + file.nameWithoutExtension
            val pics = (1..count).map { n ->
                SeedFiles.writeTo(filesDir, "$dir/$n.png", SeedFiles.png(960, 540, 0xF4F4F4.let { if (n % 2 == 0) 0xE8EEF6 else it }, n.toString()))
                url("$dir/$n.png")
            }
            ok(mapOf("picArr" to pics, "count" to count))
        }
    }

    private fun slideCount(file: File): Int {
        return try {
            var slides = 0
            ZipInputStream(file.inputStream()).use { zip ->
                var e = zip.nextEntry
                while (e != null) {
                    if (Regex("ppt/slides/slide\\d+\\.xml").matches(e.name)) slides++
                    e = zip.nextEntry
                }
            }
            maxOf(1, slides)
        } catch (e: Exception) {
            1
        }
    }

    private fun upsertDraft(list: MutableList<MutableMap<String, Any?>>, u: User, req: Request): MutableMap<String, Any?> {
        val now = System.currentTimeMillis()
        val existing = req.param("id")?.let { id -> list.firstOrNull { it["userId"] == u.id && it["id"] == id } }
        val rec = existing ?: mutableMapOf<String, Any?>("id" to store.nextId(), "userId" to u.id, "date" to now).also { list.add(it) }
        req.params.forEach { (k, v) -> if (k != "id" && k != "userId") rec[k] = v }
        rec["modifyDate"] = now
        if (rec["title"] == null) rec["title"] = "未命名"
        return rec
    }

    private fun copyOf(list: MutableList<MutableMap<String, Any?>>, src: Map<String, Any?>): MutableMap<String, Any?> {
        val copy = LinkedHashMap(src)
        val now = System.currentTimeMillis()
        copy["id"] = store.nextId()
        copy["title"] = "${src["title"]}-副本"
        copy["date"] = now
        copy["modifyDate"] = now
        list.add(copy)
        return copy
    }

    private fun draftDetail(d: Map<String, Any?>) = linkedMapOf(
        "id" to d["id"], "title" to d["title"], "thumbnailUrl" to url(d["thumbnailUrl"] as String?),
        "data" to (d["data"] ?: ""), "date" to (d["modifyDate"] as Long) / 1000,
        "style" to (d["style"] as String?)?.toIntOrNull(), "times" to (d["times"] ?: d["time"] as String?)?.toString()?.toIntOrNull(),
        "direction" to (d["direction"] as String?)?.toIntOrNull(), "projectId" to (d["projectId"] ?: ""))

    private fun draftPlatform(d: Map<String, Any?>): Int = (d["platform"] as String?)?.toIntOrNull() ?: 2

    private fun draftRoutes() {
        route("GET", "user/draft") { req, _ ->
            val u = user(req)
            val id = req.param("id")
            // platform: 1 web, 2 app (what the saver sent; the app's own uploads send none); the query asks e.g. "1,2".
            val platforms = req.param("platform")?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it != 0 }.orEmpty()
            if (id != null) ok(draftDetail(findMine(store.drafts, u, id)))
            else listReply(mine(store.drafts, u).filter { platforms.isEmpty() || draftPlatform(it) in platforms }.sortedByDescending { it["modifyDate"] as Long }.map { d ->
                linkedMapOf("id" to d["id"], "templateId" to d["templateId"], "userId" to u.id, "title" to d["title"], "platform" to draftPlatform(d),
                    "thumbnailUrl" to url(d["thumbnailUrl"] as String?), "styleId" to (d["style"] as String?)?.toIntOrNull(),
                    "date" to (d["modifyDate"] as Long) / 1000, "direction" to (d["direction"] as String?)?.toIntOrNull())
            }, req, 20)
        }
        route("POST", "user/draft") { req, _ ->
            val rec = upsertDraft(store.drafts, user(req), req)
            ok(mapOf("code" to 200, "message" to "ok", "id" to rec["id"]))
        }
        route("POST", "user/draft/updateTitle") { req, _ ->
            val d = findMine(store.drafts, user(req), need(req, "id"))
            d["title"] = need(req, "title")
            d["modifyDate"] = System.currentTimeMillis()
            ok()
        }
        route("POST", "user/draft/copy") { req, _ ->
            val copy = copyOf(store.drafts, findMine(store.drafts, user(req), need(req, "id")))
            ok(mapOf("id" to copy["id"]))
        }
        route("DELETE", "user/draft/{id}") { req, p ->
            store.drafts.remove(findMine(store.drafts, user(req), p[0]))
            ok()
        }
    }

    private fun workJson(w: Map<String, Any?>): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>("id" to w["id"], "url" to url(w["url"] as String?), "oUrl" to url(w["url"] as String?),
            "coverUrl" to url(w["thumbnailUrl"] as String?), "thumbnailUrl" to url(w["thumbnailUrl"] as String?),
            "title" to w["title"], "platform" to 1, "time" to (w["date"] as Long) / 1000, "createTime" to (w["date"] as Long) / 1000,
            "duration" to (w["times"] as String?)?.toIntOrNull(), "direction" to (w["direction"] as String?)?.toIntOrNull(),
            "videoType" to (w["type"] as String?)?.toIntOrNull(), "screen" to w["screen"])
        return m
    }

    private fun workRoutes() {
        route("GET", "user/video") { req, _ ->
            val u = user(req)
            if (req.param("fileType") != null) {
                // Cloud video materials (uploaded with upload/fileWithUser).
                listReply(mine(store.videos, u).reversed().map { out(it) }, req, 30)
            } else {
                listReply(mine(store.works, u).sortedByDescending { it["date"] as Long }.map { workJson(it) }, req, 10)
            }
        }
        route("POST", "user/video") { req, _ ->
            val u = user(req)
            val url = need(req, "url")
            val rec = mutableMapOf<String, Any?>("id" to store.nextId(), "userId" to u.id, "date" to System.currentTimeMillis())
            req.params.forEach { (k, v) -> if (k != "id") rec[k] = v }
            rec["url"] = url
            store.works.add(rec)
            ok(linkedMapOf("id" to rec["id"], "url" to url(url), "title" to rec["title"]))
        }
        route("PUT", "user/video/{id}") { req, p ->
            val w = findMine(store.works, user(req), p[0])
            req.param("title")?.let { if (it.isBlank()) throw ApiError(Codes.BAD_DATA, "标题不能为空"); w["title"] = it }
            req.param("thumbnailUrl")?.let { w["thumbnailUrl"] = it }
            req.param("screen")?.let { w["screen"] = it }
            ok()
        }
        route("DELETE", "user/video/{id}") { req, p ->
            val u = user(req)
            val rec = store.works.firstOrNull { it["userId"] == u.id && it["id"] == p[0] }
                ?: store.videos.firstOrNull { it["userId"] == u.id && it["id"] == p[0] }
                ?: throw ApiError(Codes.NOT_FOUND, "不存在或已删除")
            store.works.remove(rec)
            store.videos.remove(rec)
            store.collects.values.forEach { it.remove(p[0]) }
            ok(listOf(p[0].toInt()))
        }
        route("GET", "user/videoCollect") { req, _ ->
            val u = user(req)
            val ids = store.collects[u.id].orEmpty()
            listReply(store.works.filter { ids.contains(it["id"]) }.map { workJson(it) }, req, 10)
        }
        route("POST", "user/videoCollect") { req, _ ->
            val u = user(req)
            val id = need(req, "id")
            if (store.works.none { it["id"] == id }) throw ApiError(Codes.NOT_FOUND, "作品不存在")
            store.collects.getOrPut(u.id) { LinkedHashSet() }.add(id)
            ok()
        }
        route("DELETE", "user/videoCollect/{id}") { req, p ->
            val u = user(req)
            if (store.collects[u.id]?.remove(p[0]) != true) throw ApiError(Codes.NOT_FOUND, "未收藏")
            ok()
        }
        route("POST", "user/video/saveVideo") { req, _ -> ok(userJson(user(req))) }
        route("POST", "user/video/watermark") { req, _ -> ok(userJson(user(req))) }
    }

    private fun materialRoutes() {
        route("GET", "user/pic") { req, _ -> listReply(mine(store.pics, user(req)).reversed().map { out(it) }, req, 30) }
        route("GET", "user/music") { req, _ ->
            val musicType = req.param("musicType")?.toIntOrNull() ?: 0
            listReply(mine(store.music, user(req)).filter { (it["musicType"] as String?)?.toIntOrNull() ?: 0 == musicType }
                .reversed().map { out(it) }, req, 30)
        }
        route("DELETE", "user/pic/{id}") { req, p ->
            store.pics.remove(findMine(store.pics, user(req), p[0]))
            ok(listOf(p[0].toInt()))
        }
        route("DELETE", "user/music/{id}") { req, p ->
            store.music.remove(findMine(store.music, user(req), p[0]))
            ok(listOf(p[0].toInt()))
        }
    }

    private fun fileRoutes() {
        route("POST", "upload/file") { req, _ ->
            val part = req.file() ?: throw ApiError(Codes.BAD_DATA, "缺少文件")
            val name = save("upload", part.fileName, part.bytes)
            ok(mapOf("filename" to name, "url" to url(name), "thumbnailName" to name))
        }
        route("POST", "upload/fileWithUser") { req, _ ->
            val u = user(req)
            val part = req.file() ?: throw ApiError(Codes.BAD_DATA, "缺少文件")
            val type = req.param("type") ?: "pic"
            val name = save(type, part.fileName, part.bytes)
            val rec = mutableMapOf<String, Any?>("id" to store.nextId(), "userId" to u.id, "url" to name,
                "thumbnailUrl" to (if (type == "pic") name else null), "title" to (req.param("title") ?: part.fileName ?: name),
                "duration" to (req.param("duration")?.toFloatOrNull() ?: 0f), "musicType" to (req.param("musicType") ?: "0"),
                "author" to req.param("author"), "createTime" to System.currentTimeMillis() / 1000)
            when (type) {
                "video" -> store.videos.add(rec)
                "music" -> store.music.add(rec)
                else -> store.pics.add(rec)
            }
            ok(mapOf("id" to rec["id"], "filename" to name, "url" to url(name)))
        }
        route("POST", "upload/fileBlock") { req, _ ->
            val u = user(req)
            val part = req.file() ?: throw ApiError(Codes.BAD_DATA, "缺少文件")
            val index = req.int("index", -1)
            val total = req.int("totalChunks", 0)
            if (index < 0 || index >= total) throw ApiError(Codes.BAD_DATA, "分片序号错误")
            val dir = blockDir(u, part.fileName ?: "file")
            dir.mkdirs()
            File(dir, "total").writeText(total.toString())
            File(dir, index.toString()).writeBytes(part.bytes)
            ok(hashMapOf("index" to index, "received" to (dir.list()?.count { it != "total" } ?: 0)))
        }
        route("POST", "upload/mergeBlock") { req, _ ->
            val u = user(req)
            val fileName = need(req, "filename")
            val chunks = req.int("chunkNumber", 0)
            val dir = blockDir(u, fileName)
            val parts = (0 until chunks).map { File(dir, it.toString()) }
            if (chunks <= 0 || parts.any { !it.isFile }) throw ApiError(Codes.BAD_DATA, "分片不完整")
            val bytes = java.io.ByteArrayOutputStream().also { out -> parts.forEach { out.write(it.readBytes()) } }.toByteArray()
            dir.deleteRecursively()
            val name = save("video", fileName, bytes)
            ok(mapOf("filename" to name, "localPath" to "", "fileSize" to bytes.size.toLong(), "fileTitle" to fileName.substringAfterLast('/'), "fileType" to ""))
        }
        route("POST", "common/caption/prepare") { req, _ ->
            val slices = req.int("slicenum", 0)
            if (slices <= 0) throw ApiError(Codes.BAD_DATA, "分片数错误")
            val task = UUID.randomUUID().toString().replace("-", "")
            store.captionTasks[task] = Triple(slices, HashMap(), req.param("filename") ?: "")
            ok(task)
        }
        route("POST", "common/caption/upload") { req, _ ->
            val task = store.captionTasks[need(req, "taskid")] ?: throw ApiError(Codes.NOT_FOUND, "任务不存在")
            val index = req.int("index", -1)
            val part = req.file()
            if (part == null || index < 0) throw ApiError(Codes.BAD_DATA, "分片错误")
            task.second[index] = part.bytes
            ok(task.second.size.toString())
        }
        // No speech recogniser here (none can be had): the slices are joined into the WAV sent and each
        // stretch of sound in it (at most 3 s) becomes a line timed as it lies in the audio, its text the
        // stretch it covers ("0.0-1.2秒"), since its words can't be recognised. Silence gives no lines.
        route("POST", "common/caption/getResult") { req, _ ->
            val task = store.captionTasks[need(req, "taskid")] ?: throw ApiError(Codes.NOT_FOUND, "任务不存在")
            if (task.second.size < task.first) throw ApiError(Codes.BAD_DATA, "音频未上传完整")
            val wav = java.io.ByteArrayOutputStream().also { out -> (0 until task.first).forEach { out.write(task.second[it] ?: ByteArray(0)) } }
            ok(soundLines(wav.toByteArray()))
        }
    }

    /** The stretches of sound of a 16-bit PCM WAV (100 ms windows whose peak reaches 1/32 of full scale) as caption lines. */
    private fun soundLines(wav: ByteArray): List<Map<String, String>> {
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") throw ApiError(Codes.BAD_DATA, "不是WAV音频")
        val b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 0
        var rate = 0
        var bits = 0
        var data = 0 until 0
        while (pos + 8 <= wav.size) {
            val len = b.getInt(pos + 4)
            if (String(wav, pos, 4) == "fmt ") { channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt() }
            if (String(wav, pos, 4) == "data") { data = pos + 8 until minOf(wav.size.toLong(), pos + 8L + len).toInt(); break }
            pos += 8 + len + (len and 1)
        }
        if (bits != 16 || channels <= 0 || rate <= 0) throw ApiError(Codes.BAD_DATA, "只识别16位PCM的WAV音频")
        val frame = 2 * channels
        val totalMs = (data.last + 1 - data.first) / frame * 1000L / rate
        val lines = ArrayList<Map<String, String>>()
        fun line(from: Long, to: Long) = lines.add(mapOf("bg" to from.toString(), "ed" to to.toString(),
            "onebest" to String.format(java.util.Locale.ROOT, "%.1f-%.1f秒", from / 1000f, to / 1000f), "speaker" to "0"))
        var start = -1L
        var ms = 0L
        for (at in data step rate / 10 * frame) {
            var peak = 0
            for (i in at until minOf(at + rate / 10 * frame, data.last + 1) - 1 step 2) peak = maxOf(peak, Math.abs(b.getShort(i).toInt()))
            val end = minOf(ms + 100, totalMs)
            val sound = peak >= 1024
            if (sound && start < 0) start = ms
            if (start >= 0 && (!sound || end - start >= 3000 || end == totalMs)) { line(start, if (sound) end else ms); start = -1 }
            ms = end
        }
        return lines
    }

    private fun blockDir(u: User, fileName: String) = File(dataDir, "blocks/${u.id}/" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    private fun payRoutes() {
        route("GET", "user/vip") { req, _ ->
            // The personal tab asks without isEdu, the education tab with isEdu=1: each gets its own plans.
            val isEdu = req.param("isEdu")?.toIntOrNull() ?: 0
            ok(seed.getAsJsonArray("vipPlans").map { gson.fromJson(it, Map::class.java) }
                .filter { (it["isEdu"] as Double).toInt() == isEdu })
        }
        route("POST", "user/vip/setNewVipTime") { req, _ -> user(req); ok() }
        route("GET", "session/coin") { req, _ -> ok(mapOf("coin" to user(req).coin.toString())) }
        route("GET", "user/recharge") { _, _ -> ok(seed.getAsJsonArray("coinPrices").map { gson.fromJson(it, Map::class.java) }) }
        route("POST", "user/recharge") { req, _ ->
            val u = user(req)
            val goods = seed.getAsJsonArray("coinPrices").map { it.asJsonObject }.firstOrNull { it.get("id").asString == req.param("goodsId") }
                ?: throw ApiError(Codes.NOT_FOUND, "商品不存在")
            val payType = req.int("payType", 1)
            if (payType == 3) throw ApiError(Codes.BAD_DATA, "不能用金币购买金币")
            val order = newOrder(u, ORDER_TYPE_RECHARGE, goods.get("id").asString, goods.get("title").asString, goods.get("price").asString, payType)
            ok(payInfo(order, goods.get("originalPrice").asString))
        }
        route("POST", "user/vip/orders") { req, _ ->
            val u = user(req)
            val plan = seed.getAsJsonArray("vipPlans").map { it.asJsonObject }.firstOrNull { it.get("id").asString == req.param("goodsId") }
                ?: throw ApiError(Codes.NOT_FOUND, "会员套餐不存在")
            val payType = req.int("payType", 2)
            val price = plan.get("price").asString
            // The app offers coins when the balance (in coins) covers the price, one coin a yuan.
            if (payType == 3 && u.coin < price.toDouble()) throw ApiError(Codes.BAD_DATA, "来画币余额不足")
            val order = newOrder(u, ORDER_TYPE_BUY, plan.get("id").asString, plan.get("levelName").asString, price, payType)
            // Billing is not done here: a coin payment takes no coins and leaves the order unpaid.
            if (payType == 3) throw ApiError(Codes.BAD_DATA, "来画币支付未完成，订单未支付")
            ok(payInfo(order, plan.get("originalPrice").asString))
        }
        route("GET", "user/orders") { req, _ ->
            val u = user(req)
            val type = req.param("type")?.toIntOrNull()
            ok(store.orders.filter { it.userId == u.id && (type == null || type == 0 || it.type == type) }.sortedByDescending { it.createTime }
                .map { o -> mapOf("goodsBody" to o.goodsBody, "quantity" to 1, "type" to o.type, "createTime" to o.createTime,
                    "total" to o.total, "status" to o.status, "payType" to historyPayType(o.payType), "tradeNo" to o.tradeNo) })
        }
        route("GET", "payment/checkFinished") { req, _ ->
            val u = user(req)
            val o = store.orders.firstOrNull { it.tradeNo == req.param("tradeNo") && it.userId == u.id } ?: throw ApiError(Codes.NOT_FOUND, "订单不存在")
            if (o.status != 1) throw ApiError(Codes.BAD_DATA, "订单未支付")
            ok(mapOf("tradeNo" to o.tradeNo, "status" to o.status))
        }
    }

    /** The order's way of paying (1 Alipay, 2 WeChat, 3 coins) as purchase history labels it (PayHistoryAdapter). */
    private fun historyPayType(payType: Int): Int = when (payType) {
        1 -> 1
        2 -> 0
        3 -> 7
        else -> 6
    }

    private fun newOrder(u: User, type: Int, goodsId: String, body: String, price: String, payType: Int): Order {
        val o = Order("T" + System.currentTimeMillis() + store.nextId(), u.id, type, goodsId, body, price, payType, System.currentTimeMillis() / 1000)
        store.orders.add(o)
        return o
    }

    /** What the payment SDK needs to start paying; the billing stand-ins never complete it. */
    private fun payInfo(o: Order, originalPrice: String): Map<String, Any?> = if (o.payType == 1) {
        // The order string holds only the trade number, amount and subject, with no app id and no
        // signature; Alipay accepts only a signed order string that carries the app id, so a real
        // Alipay client cannot pay with it.
        mapOf("info" to "out_trade_no=${o.tradeNo}&total_amount=${o.total}&subject=${o.goodsBody}", "price" to o.total.toFloat(),
            "originalPrice" to originalPrice, "payType" to 1, "tradeNo" to o.tradeNo)
    } else {
        // These WeChat fields are fixed values, and the sign is not computed from them. WeChat
        // itself refuses a pay request whose sign does not check out. The WXAPIFactory stub reads
        // only prepayId from the PayReq: it answers any pay request with a user cancel, whatever
        // these fields hold.
        mapOf("appid" to "wx-local", "partnerid" to "local", "prepayid" to "prepay_" + o.tradeNo, "timestamp" to o.createTime,
            "price" to o.total.toFloat(), "originalPrice" to originalPrice, "tradeNo" to o.tradeNo,
            "noncestr" to UUID.randomUUID().toString().replace("-", "").substring(0, 16), "sign" to "unsigned", "payType" to o.payType)
    }

    companion object {
        const val COOKIE = "EGG_SESS"
        /** Order types as purchase history asks for them (ValueOf.PayProgram.PAY_HISTORY_TYPE_*). */
        const val ORDER_TYPE_BUY = 1
        const val ORDER_TYPE_RECHARGE = 7
        private const val CODE_LIFETIME_MS = 10 * 60 * 1000L
        private val URL_KEYS = listOf("url", "thumbnailUrl", "headImgUrl", "coverUrl")
        private val random = java.security.SecureRandom()

        /** Starts the server on the port given as the first argument (0 or none: any free port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 0
            val dir = args.getOrNull(1)?.let { File(it).apply { mkdirs() } }
            val server = BackendServer(port, dir).start()
            println(server.baseUrl)
            println("data dir: ${server.dataDir}")
            Thread.currentThread().join()
        }
    }
}
