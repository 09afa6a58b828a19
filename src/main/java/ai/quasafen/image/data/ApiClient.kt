/*
 * Wraps a cookie-authenticated JSON HTTP API: phone-code login, the user profile, text-to-image
 * generation jobs, a paged gallery and raw image downloads. init must run before anything else,
 * because it creates the shared OkHttp client and the preferences store that the cookie jar,
 * hasSession and clearSession all read. Each API call goes newBuilder, then get or post, then
 * execute, which runs on the IO dispatcher, insists on an "ok" value of true and hands back the
 * "data" object. The endpoint methods then map those fields into result classes, with fallbacks
 * for missing values. The session token lives only in preferences: the cookie jar writes it from
 * responses and replays it on later requests.
 */
package ai.quasafen.image.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object ApiClient {

    /**
     * absoluteUrl prefixes BASE to relative paths; HOST and its subdomains are the only hosts the
     * cookie jar stores for or sends to.
     */
    const val BASE = "https://image.photoapp.example"
    private const val HOST = "image.photoapp.example"
    private const val KEY_TOKEN = "qp_session"
    private const val KEY_TOKEN_EXPIRES = "qp_session_expires"

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    val json = Json { ignoreUnknownKeys = true }

    private lateinit var client: OkHttpClient
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The guard makes repeated init calls no-ops, so a later call with a different context
        // changes nothing; the application context is stored so no Activity is retained.
        if (::client.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("qp_session_store", Context.MODE_PRIVATE)
        client = OkHttpClient.Builder()
            .cookieJar(SessionCookieJar())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // ---- helpers ----

    fun absoluteUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else BASE + url

    /**
     * The leading dot in the suffix check means "cdn.image.photoapp.example" matches but
     * "otherimage.photoapp.example" does not.
     */
    private fun isQuasafenHost(host: String): Boolean =
        host == HOST || host.endsWith(".$HOST")

    /** Stores the qp_session cookie locally and re-sends it to the API host until it expires or is cleared. */
    private class SessionCookieJar : CookieJar {
        // Only the qp_session cookie is kept, and every other cookie is dropped. An empty value or
        // a past expiry deletes the stored token, which is how a server clearing the cookie is
        // honoured.
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (!isQuasafenHost(url.host)) return
            for (c in cookies) {
                if (c.name == KEY_TOKEN) {
                    if (c.value.isEmpty() || c.expiresAt < System.currentTimeMillis()) {
                        prefs.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRES).apply()
                    } else {
                        prefs.edit()
                            .putString(KEY_TOKEN, c.value)
                            .putLong(KEY_TOKEN_EXPIRES, c.expiresAt)
                            .apply()
                    }
                }
            }
        }

        // A fresh cookie is rebuilt from preferences on each request. A stored expiry of 0 (none
        // recorded) counts as never expiring, while a past expiry is purged here before anything
        // is sent.
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            if (!isQuasafenHost(url.host)) return emptyList()
            val token = prefs.getString(KEY_TOKEN, null) ?: return emptyList()
            val exp = prefs.getLong(KEY_TOKEN_EXPIRES, 0L)
            if (exp > 0 && exp < System.currentTimeMillis()) {
                prefs.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRES).apply()
                return emptyList()
            }
            return listOf(
                Cookie.Builder()
                    .name(KEY_TOKEN)
                    .value(token)
                    .domain(HOST)
                    .path("/")
                    .secure()
                    .httpOnly()
                    .build(),
            )
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * hasSession sees the change immediately.
     */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRES).apply()
    }

    private fun newBuilder(path: String): Request.Builder =
        Request.Builder()
            .url(absoluteUrl(path))
            .header("Accept", "application/json")

    /**
     * The body is read in full before parsing, and a non-JSON body becomes an ApiException
     * carrying the HTTP code. For example, HTTP 200 with {"ok":false,"error":"x"} throws
     * ApiException(200, "x"), and HTTP 500 with ok true still throws.
     */
    private suspend fun execute(request: Request): JsonObject = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            val root = try {
                // jsonObject also throws when the root is an array or primitive, so that case
                // lands in the same catch.
                json.parseToJsonElement(body).jsonObject
            } catch (e: Exception) {
                throw ApiException(resp.code, "服务响应异常（HTTP ${resp.code}）")
            }
            // Treat ok != "true" as an error even on a successful HTTP status.
            if (root["ok"]?.jsonPrimitive?.contentOrNull != "true" || !resp.isSuccessful) {
                val msg = root["error"]?.jsonPrimitive?.contentOrNull
                    ?: "请求失败（HTTP ${resp.code}）"
                throw ApiException(resp.code, msg)
            }
            // A missing "data" yields an empty object, so callers fall back to their own defaults
            // instead of failing.
            root["data"]?.jsonObject ?: JsonObject(emptyMap())
        }
    }

    private suspend fun get(path: String): JsonObject =
        execute(newBuilder(path).get().build())

    private suspend fun post(path: String, payload: JsonObject): JsonObject =
        execute(newBuilder(path).post(payload.toString().toRequestBody(JSON_MEDIA)).build())

    // ---- auth ----

    suspend fun sendCode(phone: String): SendCodeResult {
        // The purpose is fixed to login. If the server omits expiresInSec the result says 300
        // seconds, and devCode stays null unless the server sends it.
        val data = post("/api/auth/send-code", buildJsonObject {
            put("phone", phone)
            put("purpose", "login")
        })
        return SendCodeResult(
            demo = data["demo"]?.jsonPrimitive?.contentOrNull == "true",
            devCode = data["devCode"]?.jsonPrimitive?.contentOrNull,
            expiresInSec = data["expiresInSec"]?.jsonPrimitive?.intOrNull ?: 300,
        )
    }

    suspend fun verify(phone: String, code: String) {
        // The response data is discarded; success means no exception was thrown, and the session
        // arrives through the cookie jar.
        post("/api/auth/verify", buildJsonObject {
            put("phone", phone)
            put("code", code)
        })
    }

    suspend fun me(): UserInfo {
        val data = get("/api/auth/me")
        // Only "user" is mandatory and its absence throws with code 200. Missing credits or stats
        // fall back to a balance and count of 0.
        val u = data["user"]?.jsonObject
            ?: throw ApiException(200, "用户信息缺失")
        val credits = data["credits"]?.jsonObject
        val stats = data["stats"]?.jsonObject
        return UserInfo(
            id = u["id"]?.jsonPrimitive?.contentOrNull ?: "",
            nickname = u["nickname"]?.jsonPrimitive?.contentOrNull ?: "示例用户",
            phone = u["phone"]?.jsonPrimitive?.contentOrNull ?: "",
            balance = credits?.get("balance")?.jsonPrimitive?.intOrNull ?: 0,
            generationCount = stats?.get("generationCount")?.jsonPrimitive?.intOrNull ?: 0,
            referralCode = u["referralCode"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun logout() {
        // If this request throws, clearSession is skipped and the local token survives.
        post("/api/auth/logout", JsonObject(emptyMap()))
        clearSession()
    }

    /**
     * This is a purely local check with no network call, so a token the server has revoked still
     * reports true until a request fails.
     */
    fun hasSession(): Boolean {
        if (prefs.getString(KEY_TOKEN, null) == null) return false
        val exp = prefs.getLong(KEY_TOKEN_EXPIRES, 0L)
        if (exp > 0 && exp < System.currentTimeMillis()) {
            clearSession()
            return false
        }
        return true
    }

    // ---- image generation ----

    suspend fun submitGeneration(prompt: String, size: String, model: String): String {
        // mode is always text2image. The job id is taken from generationId, falling back to id,
        // and code 202 marks a reply that had neither.
        val data = post("/api/generate", buildJsonObject {
            put("prompt", prompt)
            put("size", size)
            put("model", model)
            put("mode", "text2image")
        })
        return data["generationId"]?.jsonPrimitive?.contentOrNull
            ?: data["id"]?.jsonPrimitive?.contentOrNull
            ?: throw ApiException(202, "未返回任务 ID")
    }

    suspend fun getGeneration(id: String): GenerationItem =
        parseGeneration(get("/api/generate/$id"))

    suspend fun history(take: Int = 50): List<GenerationItem> {
        val data = get("/api/generate?take=$take")
        val arr = data["generations"] as? JsonArray ?: return emptyList()
        // Entries that fail to parse, such as a non-object element, are silently dropped rather
        // than failing the whole list.
        return arr.mapNotNull { runCatching { parseGeneration(it.jsonObject) }.getOrNull() }
    }

    /**
     * Missing fields get defaults ("queued" status, "1024x1024" size). Null entries in images are
     * skipped, but a nested object or array there throws, which drops the item in history and
     * propagates from getGeneration.
     */
    private fun parseGeneration(o: JsonObject): GenerationItem {
        val images = (o["images"] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        return GenerationItem(
            id = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
            status = o["status"]?.jsonPrimitive?.contentOrNull ?: "queued",
            prompt = o["prompt"]?.jsonPrimitive?.contentOrNull ?: "",
            model = o["model"]?.jsonPrimitive?.contentOrNull ?: "",
            size = o["size"]?.jsonPrimitive?.contentOrNull ?: "1024x1024",
            images = images,
            thumb = o["thumbUrl"]?.jsonPrimitive?.contentOrNull,
            error = o["error"]?.jsonPrimitive?.contentOrNull,
            createdAt = o["createdAt"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    // ---- gallery ----

    suspend fun gallery(page: Int, pageSize: Int = 24): GalleryPage {
        val data = get("/api/gallery?page=$page&pageSize=$pageSize")
        // A missing works array gives an empty page instead of an error, and the total still falls
        // back to 0.
        val arr = data["works"] as? JsonArray ?: JsonArray(emptyList())
        val works = arr.mapNotNull { el ->
            runCatching {
                val o = el.jsonObject
                GalleryWork(
                    id = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
                    num = o["num"]?.jsonPrimitive?.intOrNull ?: 0,
                    title = o["title"]?.jsonPrimitive?.contentOrNull,
                    prompt = o["prompt"]?.jsonPrimitive?.contentOrNull ?: "",
                    author = o["author"]?.jsonPrimitive?.contentOrNull ?: "匿名创作者",
                    likeCount = o["likeCount"]?.jsonPrimitive?.intOrNull ?: 0,
                    images = (o["images"] as? JsonArray)
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty(),
                    thumb = o["thumb"]?.jsonPrimitive?.contentOrNull,
                )
            }.getOrNull()
        }
        return GalleryPage(
            total = data["total"]?.jsonPrimitive?.intOrNull ?: 0,
            hasMore = data["hasMore"]?.jsonPrimitive?.contentOrNull == "true",
            works = works,
        )
    }

    // ---- image download ----

    suspend fun downloadBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The Accept header and JSON parsing are skipped because the body is raw image data. The
        // cookie jar still attaches the session when the URL is on the API host, and a null body
        // throws instead of returning an empty array.
        client.newCall(Request.Builder().url(absoluteUrl(url)).get().build())
            .execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "图片下载失败")
                resp.body?.bytes() ?: throw ApiException(resp.code, "图片内容为空")
            }
    }
}
