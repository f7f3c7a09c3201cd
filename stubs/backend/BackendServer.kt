// A stand-in for the app's backend server, written from the app's callers (the Retrofit interface
// commen/Api.kt and the beans). It answers the same endpoints with the same form fields, checks the
// same request signature and replies {"code":..,"message":..,"data":..} like BaseHttps<T>.
// JDK HttpServer + Gson only. Users live in memory; the rest is read from data.json once at start.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class BackendServer(val port: Int, dataDir: String = "stubs/backend") {
    private class User(var password: String, var nickname: String, var avatar: String = "")
    private class Reply(val code: Int, val message: String, val data: JsonElement? = null)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val data = JsonParser.parseString(File(dataDir, "data.json").readText()).asJsonObject
    private val sites = data.getAsJsonArray("sites").map { it.asJsonObject } // in line order per line
    private val pages = data.getAsJsonObject("pages")
    private val imgDir = File(dataDir, "img")
    private val fileDir = Files.createTempDirectory("backend-files").toFile()
    private val users = ConcurrentHashMap<String, User>()    // phone -> user
    private val tokens = ConcurrentHashMap<String, String>() // token -> phone
    private val sentCodes = ConcurrentHashMap<String, String>()
    val codes: Map<String, String> get() = sentCodes          // phone -> last code sent
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    fun start(): BackendServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(8)
        s.executor = p
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { send(ex, 500, "text/plain; charset=utf-8", "server error".toByteArray()) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        pool = p
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        when {
            path.startsWith("/img/") -> serveFile(ex, File(imgDir, File(path).name))
            path.startsWith("/files/") -> serveFile(ex, File(fileDir, File(path).name))
            path.startsWith("/page/") -> page(ex, path.removePrefix("/page/"), host)
            else -> {
                val body = ex.requestBody.readBytes()
                val r = if (path == "/file/upload") upload(ex, body, host)
                else api(path, parseForm(String(body, Charsets.UTF_8)), ex.requestHeaders.getFirst("token"))
                val json = JsonObject()
                json.addProperty("code", r.code)
                json.addProperty("message", r.message)
                json.add("data", absolute(r.data, host))
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).toByteArray(Charsets.UTF_8))
            }
        }
    }

    private fun api(path: String, f: Map<String, String>, token: String?): Reply {
        val given = f["sign"]
        if (given != null && f.size > 1 && given != sign(f)) return Reply(400, "签名错误")
        val phone = f["phone"].orEmpty()
        val password = f["password"].orEmpty()
        val codeOk = !f["code"].isNullOrEmpty() && f["code"] == sentCodes[phone]
        val user = token?.let { tokens[it] }?.let { users[it] }
        return when (path) {
            "/user/sender" -> if (phone.isEmpty()) Reply(400, "请输入手机号") else {
                val code = Random.nextInt(100000, 1000000).toString()
                sentCodes[phone] = code
                println("code for $phone: $code")
                Reply(200, "验证码已发送")
            }
            "/user/register" -> when {
                phone.isEmpty() || password.isEmpty() -> Reply(400, "手机号和密码不能为空")
                !codeOk -> Reply(400, "验证码错误")
                users.putIfAbsent(phone, User(password, "用户" + phone.takeLast(4))) != null -> Reply(400, "该手机号已注册")
                else -> Reply(200, "注册成功")
            }
            "/user/login" -> users[phone]?.takeIf { password.isNotEmpty() && it.password == password }
                ?.let { login(phone, it) } ?: Reply(400, "账号或密码错误")
            "/user/Logging" -> when {
                !codeOk -> Reply(400, "验证码错误")
                else -> users[phone]?.let { login(phone, it) } ?: Reply(400, "该手机号未注册")
            }
            "/user/updatePassword" -> {
                val u = users[phone]
                when {
                    !codeOk -> Reply(400, "验证码错误")
                    u == null -> Reply(400, "该手机号未注册")
                    password.isEmpty() -> Reply(400, "密码不能为空")
                    else -> { u.password = password; Reply(200, "密码修改成功") }
                }
            }
            "/user/getUser" -> user?.let { Reply(200, "获取成功", info(token!!, it)) } ?: Reply(401, "请先登录")
            "/user/updateUser" -> if (user == null) Reply(401, "请先登录") else {
                f["nickname"]?.let { user.nickname = it }
                f["avatar"]?.let { user.avatar = it }
                Reply(200, "修改成功")
            }
            "/index/get_banner" -> Reply(200, "获取成功", data["banners"])
            "/index/get_announcement_banner" -> Reply(200, "获取成功", data["announcement_banners"])
            "/index/get_announcement_list" -> Reply(200, "获取成功", data["notices"])
            "/index/get_culture_history_list" ->
                Reply(200, "获取成功", select("culture") { it["culture_type"].asString == f["type_id"] })
            "/subway/get_site" ->
                Reply(200, "获取成功", list(sites.sortedWith(compareBy({ it.str("first_letter") }, { it.str("pinying") }))))
            "/subway/get_site_location" -> nearby(f["longitude"]?.toDoubleOrNull(), f["latitude"]?.toDoubleOrNull())
            "/subway/get_around" -> Reply(200, "获取成功", select("around") {
                it["site_id"].asString == f["site_id"] && it["type"].asString == f["type"]
            })
            else -> Reply(404, "接口不存在")
        }
    }

    private fun login(phone: String, u: User): Reply {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = phone
        return Reply(200, "登录成功", info(token, u))
    }

    private fun info(token: String, u: User) = JsonObject().apply {
        addProperty("token", token)
        addProperty("nickname", u.nickname)
        addProperty("avatar", u.avatar)
    }

    private fun nearby(lon: Double?, lat: Double?): Reply {
        if (lon == null || lat == null) return Reply(400, "经纬度错误")
        val s = sites.minByOrNull { Math.hypot(it.str("longitude").toDouble() - lon, it.str("latitude").toDouble() - lat) }
            ?: return Reply(404, "没有站点")
        val line = sites.filter { it.str("metro_name") == s.str("metro_name") }
        val i = line.indexOf(s)
        fun name(k: Int) = line[k.coerceIn(0, line.size - 1)].str("site_name") // at an end: the site itself
        fun dir(direction: String, next: String) =
            JsonObject().apply { addProperty("direction", direction); addProperty("next", next) }
        val o = s.deepCopy()
        o.addProperty("last_stop", name(i - 1))
        o.addProperty("next_stop", name(i + 1))
        o.addProperty("start_site", name(0))
        o.addProperty("end_site", name(line.size - 1))
        o.add("direction1", dir(name(0), name(i - 1)))
        o.add("direction2", dir(name(line.size - 1), name(i + 1)))
        o.addProperty("limt", 0)
        return Reply(200, "获取成功", o)
    }

    private fun upload(ex: HttpExchange, body: ByteArray, host: String): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").substringBefore(';').trim(' ', '"')
        if (boundary.isEmpty()) return Reply(400, "需要 multipart/form-data")
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so the bytes survive
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (!Regex(";\\s*name=\"image\"").containsMatchIn(head)) continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val ext = fileName.substringAfterLast('.', "").filter { it.isLetterOrDigit() }
            val name = UUID.randomUUID().toString().replace("-", "") + if (ext.isEmpty()) "" else ".$ext"
            File(fileDir, name).writeBytes(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            return Reply(200, "上传成功", JsonPrimitive("$host/files/$name"))
        }
        return Reply(400, "缺少图片")
    }

    private fun page(ex: HttpExchange, id: String, host: String) {
        val p = pages[id]?.asJsonObject ?: return send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
        val keys = pages.keySet().toList()
        val next = keys[(keys.indexOf(id) + 1) % keys.size]
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${p.str("title")}</title></head><body>" +
            "<h1>${p.str("title")}</h1><p>${p.str("text")}</p>" +
            "<p><a href=\"$host/page/$next\">${pages[next].asJsonObject.str("title")}</a></p></body></html>"
        send(ex, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    private fun serveFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }
        send(ex, 200, type, file.readBytes())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun select(key: String, keep: (JsonObject) -> Boolean) =
        list(data.getAsJsonArray(key).map { it.asJsonObject }.filter(keep))

    private fun list(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    // Turns the data's own paths ("/img/..", "/page/..") into absolute URLs on the requested host.
    private fun absolute(e: JsonElement?, host: String): JsonElement = when {
        e == null || e.isJsonNull -> JsonNull.INSTANCE
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(absolute(it, host)) } }
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, absolute(v, host)) } }
        e.asJsonPrimitive.isString && (e.asString.startsWith("/img/") || e.asString.startsWith("/page/")) ->
            JsonPrimitive(host + e.asString)
        else -> e
    }

    private fun JsonObject.str(key: String): String = get(key).asString

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        private fun md5(s: String) =
            MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** The app's signature: fields except sign, keys ascending, key+value joined, MD5 twice, upper case. */
        fun sign(fields: Map<String, String>): String =
            md5(md5(fields.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("") { it.key + it.value })).uppercase()
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toIntOrNull() ?: 8089).start()
    println("backend listening on http://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
