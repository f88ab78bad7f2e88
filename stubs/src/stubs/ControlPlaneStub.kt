/*
 * Stand-in for the app's control plane (https, ControlPlaneClient.BASE_URL): auth bind/refresh, /config
 * with flags and announcements and no entitlements, announcement reads, feedback; /ratings* is answered by
 * RatingsStub and /payments*, /entitlements* by PaymentsStub.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object ControlPlaneStub : StubHandler {
    override val hosts = listOf("api2.controlplane.example", "control.example")

    data class Feedback(val id: Int, val studentId: String, val category: String, val content: String, val contact: String?)

    private val gson = Gson()
    private val seq = AtomicInteger()
    /** access token → student id the device was bound with */
    private val access = ConcurrentHashMap<String, String>()
    /** refresh token → student id */
    private val refresh = ConcurrentHashMap<String, String>()
    private lateinit var config: JsonObject
    /** (student id, announcement id) pairs reported as read */
    val reads: MutableSet<Pair<String, Int>> = ConcurrentHashMap.newKeySet()
    val feedback: MutableList<Feedback> = CopyOnWriteArrayList()

    init { seed() }

    private fun seed() {
        access.clear(); refresh.clear(); reads.clear(); feedback.clear()
        config = JsonParser.parseString(StubServer.data("controlplane_config.json")).asJsonObject
        // The licence stays shut: the config never carries entitlements.
        config.add("entitlements", JsonArray())
    }

    override fun reset() {
        seed()
        RatingsStub.reset()
        PaymentsStub.reset()
    }

    /** Closes (or reopens with status "on") a feature flag in the served config. */
    fun setFlag(key: String, status: String, message: String = "") {
        val flags = config.getAsJsonArray("flags")
        flags.firstOrNull { it.asJsonObject["key"].asString == key }?.let { flags.remove(it) }
        flags.add(JsonObject().apply {
            addProperty("key", key); addProperty("status", status); addProperty("message", message)
        })
    }

    /** The student id bound to the request's Bearer token, or null when the token is missing or unknown. */
    fun userOf(ex: StubExchange): String? {
        val token = ex.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        return access[token]
    }

    override fun handle(ex: StubExchange) {
        val path = ex.path.removePrefix("/api/v1")
        when {
            path.startsWith("/ratings") -> RatingsStub.handle(ex, path)
            path.startsWith("/payments") || path.startsWith("/entitlements") -> PaymentsStub.handle(ex, path)
            path == "/auth/bind" && ex.method == "POST" -> bind(ex)
            path == "/auth/refresh" && ex.method == "POST" -> refresh(ex)
            path == "/config" && ex.method == "GET" -> config(ex)
            path.matches(Regex("/announcements/\\d+/read")) && ex.method == "POST" -> read(ex, path)
            path == "/feedback" && ex.method == "POST" -> feedback(ex)
        }
    }

    private fun body(ex: StubExchange): JsonObject =
        runCatching { JsonParser.parseString(ex.body).asJsonObject }.getOrNull() ?: JsonObject()

    private fun error(ex: StubExchange, code: Int, error: String) = ex.json(gson.toJson(mapOf("error" to error)), code)

    private fun issue(ex: StubExchange, studentId: String) {
        val n = seq.incrementAndGet()
        val at = "at-$n-${System.nanoTime()}"
        val rt = "rt-$n-${System.nanoTime()}"
        access[at] = studentId
        refresh[rt] = studentId
        ex.json(gson.toJson(mapOf("accessToken" to at, "refreshToken" to rt, "expiresIn" to 3600)))
    }

    private fun bind(ex: StubExchange) {
        val b = body(ex)
        if (b["deviceId"]?.asString.isNullOrBlank()) return error(ex, 400, "DEVICE_REQUIRED")
        issue(ex, b["studentId"]?.takeUnless { it.isJsonNull }?.asString.orEmpty())
    }

    private fun refresh(ex: StubExchange) {
        val rt = body(ex)["refreshToken"]?.asString.orEmpty()
        val sid = refresh.remove(rt) ?: return error(ex, 401, "REFRESH_INVALID")
        issue(ex, sid)
    }

    private fun config(ex: StubExchange) {
        if (userOf(ex) == null) return error(ex, 401, "UNAUTHORIZED")
        val text = gson.toJson(config)
        val etag = "\"" + MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) } + "\""
        if (ex.header("If-None-Match") == etag) return ex.send(304, "", headers = mapOf("ETag" to etag))
        ex.json(text, headers = mapOf("ETag" to etag))
    }

    private fun read(ex: StubExchange, path: String) {
        val sid = userOf(ex) ?: return error(ex, 401, "UNAUTHORIZED")
        val id = path.split('/')[2].toInt()
        val known = config.getAsJsonArray("announcements").any { it.asJsonObject["id"].asInt == id }
        if (!known) return error(ex, 404, "ANNOUNCEMENT_NOT_FOUND")
        reads += sid to id
        ex.json("{\"ok\":true}")
    }

    private fun feedback(ex: StubExchange) {
        val sid = userOf(ex) ?: return error(ex, 401, "UNAUTHORIZED")
        val b = body(ex)
        val content = b["content"]?.asString.orEmpty().trim()
        if (content.isEmpty()) return error(ex, 400, "CONTENT_REQUIRED")
        val contact = b["contact"]?.takeUnless { it.isJsonNull }?.asString
        val item = Feedback(seq.incrementAndGet(), sid, b["category"]?.asString.orEmpty(), content, contact)
        feedback += item
        ex.json(gson.toJson(mapOf("ok" to true, "id" to item.id)))
    }
}
