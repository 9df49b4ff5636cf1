// Stands in for the app's backend server (not available here): HTTP plumbing of the replacement
// server — request parsing (query, url-encoded form, multipart), cookies and JSON answers.
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

/** One uploaded multipart part. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** A parsed request: method, path, query + form fields in [params], multipart parts, cookies. */
class Request(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.toUpperCase()
    val path: String = exchange.requestURI.rawPath
    val params = LinkedHashMap<String, String>()
    val parts = ArrayList<Part>()
    val cookies = HashMap<String, String>()
    val body: ByteArray

    init {
        parseUrlEncoded(exchange.requestURI.rawQuery)
        body = exchange.requestBody.use { it.readBytes() }
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("application/x-www-form-urlencoded") -> parseUrlEncoded(String(body, Charsets.UTF_8))
            type.startsWith("multipart/") -> parseMultipart(type)
        }
        exchange.requestHeaders["Cookie"]?.forEach { header ->
            header.split(";").forEach { pair ->
                val i = pair.indexOf('=')
                if (i > 0) cookies[pair.substring(0, i).trim()] = pair.substring(i + 1).trim()
            }
        }
    }

    fun param(name: String): String? = params[name]
    fun int(name: String, def: Int): Int = params[name]?.toIntOrNull() ?: def
    fun file(): Part? = parts.firstOrNull { it.fileName != null }

    private fun parseUrlEncoded(text: String?) {
        if (text.isNullOrEmpty()) return
        text.split("&").forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val i = pair.indexOf('=')
            val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            params[key] = value
        }
    }

    private fun parseMultipart(type: String) {
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return
        val delimiter = ("--$boundary").toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            var start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.toByte() && body[start + 1] == '-'.toByte()) break
            start += 2 // CRLF after the delimiter
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
            val next = indexOf(body, delimiter, headerEnd + 4)
            if (next < 0) break
            val content = body.copyOfRange(headerEnd + 4, next - 2)
            var name = ""
            var fileName: String? = null
            var contentType: String? = null
            headers.forEach { h ->
                val lower = h.toLowerCase()
                if (lower.startsWith("content-disposition")) {
                    name = Regex("\\bname=\"([^\"]*)\"").find(h)?.groupValues?.get(1) ?: ""
                    fileName = Regex("filename=\"([^\"]*)\"").find(h)?.groupValues?.get(1)
                } else if (lower.startsWith("content-type")) {
                    contentType = h.substringAfter(":").trim()
                }
            }
            val part = Part(name, fileName, contentType, content)
            parts.add(part)
            if (fileName == null) params[name] = part.text
            pos = next
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - pattern.size) {
            var match = true
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
            i++
        }
        return -1
    }
}

/** What a handler answers: a JSON envelope or raw bytes, plus cookies to set. */
class Reply(
    val status: Int = 200,
    val json: Any? = null,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8"
) {
    val setCookies = ArrayList<String>()
}

/** Thrown by handlers to answer an envelope with a non-200 code. */
class ApiError(val code: Int, val msg: String) : RuntimeException(msg)

object Codes {
    const val OK = 200
    /** Session expired (ApiCodeUtils: 账号过期重新登录). */
    const val EXPIRED = 401
    /** No session (ApiCodeUtils: 未登录). */
    const val NEED_LOGIN = 403
    /** Session replaced by a login on another device (CookieJudgeInterceptor -> RxBus 2052). */
    const val KICKED_OUT = 4001
    const val BANNED = 4003
    const val NOT_FOUND = 404
    const val ACCOUNT_MISSING = 2000
    const val ACCOUNT_EXISTS = 2001
    const val WRONG_PASSWORD = 416
    const val BAD_DATA = 412
}

internal val gson: Gson = GsonBuilder().serializeNulls().create()

internal fun ok(data: Any? = null, total: Int? = null): Reply {
    val map = LinkedHashMap<String, Any?>()
    map["code"] = Codes.OK
    map["msg"] = "ok"
    map["data"] = data
    if (total != null) map["total"] = total
    map["time"] = System.currentTimeMillis() / 1000
    return Reply(json = map)
}

internal fun fail(code: Int, msg: String): Reply {
    val map = LinkedHashMap<String, Any?>()
    map["code"] = code
    map["msg"] = msg
    map["data"] = null
    map["time"] = System.currentTimeMillis() / 1000
    return Reply(json = map)
}

internal fun readAll(input: java.io.InputStream): ByteArray {
    val out = ByteArrayOutputStream()
    input.copyTo(out)
    return out.toByteArray()
}
