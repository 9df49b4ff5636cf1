// Stands in for the app's backend server (not available here): the replacement's in-memory store
// (accounts, sessions, verify codes, drafts, works, materials, comments, orders) and its seed data.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class User(val id: Long, var phone: String?, var password: String?) {
    var nickname: String = "用户" + id
    var headImgUrl: String? = null
    var sex = 0
    var birth = ""
    var professionName = ""
    var videoUsage = ArrayList<Map<String, Any?>>()
    var email: String? = null
    var wechatId: String? = null
    var qqId: String? = null
    var weiboId: String? = null
    var coin = 0
    var videoLevel = 0
    var videoEndDay = 0L
    var loginType = "phone"
    var firstLogin = true
}

class VerifyCode(val code: String, val issuedAt: Long)

class Order(
    val tradeNo: String,
    val userId: Long,
    val type: Int,
    val goodsId: String,
    val goodsBody: String,
    val total: String,
    val payType: Int,
    val createTime: Long
) {
    /** 0 unpaid, 1 paid. Nothing here pays: every order stays unpaid. */
    var status = 0
}

/** Everything the server keeps; all access goes through the server's single lock. */
class Store(val seed: JsonObject) {
    private val ids = AtomicLong(1000)
    fun nextId(): String = ids.incrementAndGet().toString()

    val users = ArrayList<User>()
    /** session token -> user id */
    val sessions = HashMap<String, Long>()
    /** tokens ended because the same account logged in elsewhere */
    val kicked = HashSet<String>()
    val codes = HashMap<String, VerifyCode>()
    val oneKeyTokens = HashMap<String, String>()

    /** per-user records, each a JSON-ready map; key "userId" holds the owner */
    val drafts = ArrayList<MutableMap<String, Any?>>()
    val soomDrafts = ArrayList<MutableMap<String, Any?>>()
    val works = ArrayList<MutableMap<String, Any?>>()
    val pics = ArrayList<MutableMap<String, Any?>>()
    val videos = ArrayList<MutableMap<String, Any?>>()
    val music = ArrayList<MutableMap<String, Any?>>()
    val collects = HashMap<Long, LinkedHashSet<String>>()
    val greats = HashMap<String, HashSet<Long>>()
    val comments = HashMap<String, ArrayList<MutableMap<String, Any?>>>()
    val orders = ArrayList<Order>()
    /** caption task id -> (slice count, received slices by index, file name) */
    val captionTasks = HashMap<String, Triple<Int, HashMap<Int, ByteArray>, String>>()

    init {
        seed.getAsJsonArray("users")?.forEach { el ->
            val o = el.asJsonObject
            val u = User(ids.incrementAndGet(), o.get("phone").asString, o.get("password").asString)
            o.get("nickname")?.let { u.nickname = it.asString }
            o.get("coin")?.let { u.coin = it.asInt }
            u.firstLogin = false
            users.add(u)
        }
    }

    fun userByPhone(phone: String?): User? = users.firstOrNull { phone != null && it.phone == phone }

    fun newUser(phone: String?, password: String?): User {
        val u = User(ids.incrementAndGet(), phone, password)
        users.add(u)
        return u
    }

    fun removeUser(user: User) {
        users.remove(user)
        sessions.entries.removeIf { it.value == user.id }
        listOf(drafts, soomDrafts, works, pics, videos, music).forEach { list -> list.removeIf { it["userId"] == user.id } }
        collects.remove(user.id)
        orders.removeIf { it.userId == user.id }
    }

    companion object {
        /**
         * Seed data is plain JSON read from the file system: the directory named by the system
         * property server.data, else stubs/server/data under the working directory; the class path
         * (server/data/seed.json) is the fallback.
         */
        fun loadSeed(): JsonObject {
            val candidates = listOfNotNull(
                System.getProperty("server.data")?.let { File(it, "seed.json") },
                File("stubs/server/data/seed.json"),
                File("../stubs/server/data/seed.json")
            )
            val file = candidates.firstOrNull { it.isFile }
            val text = file?.readText()
                ?: Store::class.java.classLoader.getResourceAsStream("server/data/seed.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: throw IllegalStateException("seed.json not found (set -Dserver.data=<dir>)")
            return JsonParser.parseString(text).asJsonObject
        }
    }
}
