/*
 * Fetches campus life-service data (card balance, dorm electricity, door-access rooms and repair
 * orders) by scraping HTML and JSON endpoints with the shared HTTP client, and reports each result
 * through SvcCallback from a newly started background thread. Each backend has its own session
 * check that must pass before any query; the card and electricity checks remember success in flags
 * that resetSessions clears, and notifyLoginSuccess calls resetSessions before raising
 * loginCompleted. Building, floor and room option lists are cached in memory and in
 * SharedPreferences and reused across calls; only the building list expires, after seven days.
 * Electricity requests copy session cookies from NetworkManager into explicit Cookie headers
 * through isimHeaders.
 */
package com.peldalia.qiangke.data.repository

import android.content.SharedPreferences
import android.util.Log

import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.CardBalance
import com.peldalia.qiangke.data.model.DoorCardRoom
import com.peldalia.qiangke.data.model.DoorCardUserInfo
import com.peldalia.qiangke.data.model.ElectricBalance
import com.peldalia.qiangke.data.model.ElectricityInfo
import com.peldalia.qiangke.data.model.ElectricityUsageRecord
import com.peldalia.qiangke.data.model.PaymentRecord
import com.peldalia.qiangke.data.model.RepairOrder
import com.peldalia.qiangke.data.model.RepairOrderDetail
import com.peldalia.qiangke.data.model.RepairOrderSummary
import com.peldalia.qiangke.data.model.RepairProgress
import com.peldalia.qiangke.data.model.RoomOption
import com.peldalia.qiangke.network.NetworkManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

object LifeServiceRepository {

    private const val TAG = "QiangKe-Life"
    private const val YKT_BASE = "http://ykt-aufe-edu-cn-s.vpn2.aufe.edu.cn:8118"
    private const val ISIM_BASE = "http://hqkd-aufe-edu-cn.vpn2.aufe.edu.cn"
    private const val DOOR_BASE = "https://www.spoyn.cn"

    /**
     * Sent as the openid parameter to the electricity backend; a blank value is replaced by the
     * literal "sn" at each use.
     */
    @Volatile
    var userId: String = ""

    /**
     * Only notifyLoginSuccess writes this flag, and it only sets it to true; nothing in this
     * object sets it back to false.
     */
    val loginCompleted = MutableStateFlow(false)

    /**
     * Sessions and caches are cleared before the flag flips, so code that reacts to the flag does
     * not reuse session state from the previous login.
     */
    fun notifyLoginSuccess() {
        resetSessions()
        loginCompleted.value = true
    }

    /**
     * Most loaders call these methods on a worker thread, but cache hits in loadBuildings,
     * loadFloors and loadRooms call onLoaded on the caller's own thread, so implementations must
     * handle both.
     */
    interface SvcCallback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    /** 自动跟随 HTTP/HTTPS 重定向的客户端 */
    private val followClient by lazy {
        // newBuilder keeps the shared client's settings, such as its cookie jar, and changes only
        // redirect handling.
        NetworkManager.httpClient.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Returns the status code and body text. When followRedirects is false, redirects are followed
     * by hand for up to five hops, and each hop re-sends the same Referer and extra headers; once
     * depth reaches 5, the 3xx code and its body are returned as they are.
     */
    private fun httpGet(
        url: String,
        referer: String? = null,
        followRedirects: Boolean = false,
        extraHeaders: Map<String, String> = emptyMap(),
        depth: Int = 0
    ): Pair<Int, String> {
        val req = Request.Builder().url(url).get().apply {
            if (referer != null) header("Referer", referer)
            for ((k, v) in extraHeaders) header(k, v)
        }.build()
        val client = if (followRedirects) followClient else NetworkManager.httpClient
        // use closes each response; a recursive hop runs inside the block, so the outer response
        // stays open until the inner call returns.
        client.newCall(req).execute().use { resp ->
            if (!followRedirects && resp.isRedirect && depth < 5) {
                var loc = resp.header("Location")
                if (loc != null) {
                    if (!loc.startsWith("http")) {
                        val base = url.toHttpUrl()
                        loc = base.newBuilder(loc)!!.build().toString()
                    }
                    return httpGet(loc, referer, false, extraHeaders, depth + 1)
                }
            }
            // A missing body is reported as an empty string, which callers treat as content that
            // fails to parse.
            return resp.code to (resp.body?.string() ?: "")
        }
    }

    /**
     * Form-encoded variant of httpGet with the same manual redirect rules; the first redirect hop
     * switches to a GET without the form body.
     */
    private fun httpPost(
        url: String,
        form: Map<String, String>,
        referer: String? = null,
        followRedirects: Boolean = false,
        extraHeaders: Map<String, String> = emptyMap(),
        depth: Int = 0
    ): Pair<Int, String> {
        val body = FormBody.Builder().apply {
            for ((k, v) in form) add(k, v)
        }.build()
        val req = Request.Builder().url(url).post(body).apply {
            if (referer != null) header("Referer", referer)
            for ((k, v) in extraHeaders) header(k, v)
        }.build()
        val client = if (followRedirects) followClient else NetworkManager.httpClient
        client.newCall(req).execute().use { resp ->
            if (!followRedirects && resp.isRedirect && depth < 5) {
                var loc = resp.header("Location")
                if (loc != null) {
                    if (!loc.startsWith("http")) {
                        val base = url.toHttpUrl()
                        loc = base.newBuilder(loc)!!.build().toString()
                    }
                    // 重定向后通常改为 GET
                    return httpGet(loc, referer, false, extraHeaders, depth + 1)
                }
            }
            return resp.code to (resp.body?.string() ?: "")
        }
    }

    /**
     * Guesses whether a page is a login or CAS form rather than real content. The first three
     * checks apply at any page length; the last applies only to pages shorter than 4000
     * characters.
     */
    private fun isLoginRedirect(html: String): Boolean {
        if (html.contains("svpn_name") && html.contains("<form")) return true
        if (html.contains("j_spring_cas_security_check") && html.contains("<form")) return true
        if (html.contains("login_psw.csp") && html.contains("redirect_uri=")) return true
        // Scripts are removed first, so a login URL that appears only inside JavaScript does not
        // count. For example, a 3000-character page with "cas/login" in its markup counts as a
        // login page, but the same page with that text only in a script does not.
        val withoutScripts = html.replace(
            Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), ""
        )
        return (withoutScripts.contains("cas/login") || withoutScripts.contains("login_psw.csp")) &&
            html.length < 4000
    }

    // ─── 名称字典持久缓存（楼栋/楼层/房间）───
    private val cachePrefs: SharedPreferences by lazy {
        QiangKeApp.appContext.getSharedPreferences("life_service_cache", android.content.Context.MODE_PRIVATE)
    }

    /**
     * Stores the options as a JSON array of [code, name] pairs; decodeOptions reads this format
     * back.
     */
    private fun encodeOptions(list: List<RoomOption>): String {
        val arr = JSONArray()
        for (o in list) arr.put(JSONArray(listOf(o.code, o.name)))
        return arr.toString()
    }

    /**
     * Returns null for blank text, unparsable JSON or a list with no usable pair, so callers treat
     * all three as a cache miss. Pairs with an empty code or name are dropped.
     */
    private fun decodeOptions(json: String?): List<RoomOption>? {
        if (json.isNullOrBlank()) return null
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<RoomOption>()
            for (i in 0 until arr.length()) {
                val pair = arr.optJSONArray(i) ?: continue
                val code = pair.optString(0); val name = pair.optString(1)
                if (code.isNotEmpty() && name.isNotEmpty()) out.add(RoomOption(code, name))
            }
            out.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { Log.w(TAG, "decodeOptions: ${e.message}"); null }
    }

    /** 重新登录后清除缓存，下次重新拉取 */
    fun resetSessions() {
        // Only in-memory state is cleared; the SharedPreferences lists stay, so the next load may
        // refill from disk without a network call.
        yktSessionReady = false
        isimSessionReady = false
        buildingsCache = null
        floorsCache.clear()
        roomsCache.clear()
        // A re-login also resets the labor club session.
        LaborClubRepository.resetSession()
    }

    /**
     * Set by ensureYktSession after a successful login check and cleared by resetSessions; while
     * it is true, the login request is skipped.
     */
    private var yktSessionReady = false

    /**
     * 一卡通 CAS 登录，成功后标记会话可用；失败返回 null。
     */
    private fun ensureYktSession(): String? {
        // The "ok" string only signals success; callers test for null.
        if (yktSessionReady) return "ok"
        val (code, body) = httpGet(
            "$YKT_BASE/casLogin.jsp",
            followRedirects = true
        )
        Log.d(TAG, "YKT casLogin: code=$code bodyLen=${body.length}")
        Log.d(TAG, "YKT casLogin head: ${body.take(260).replace("\n", " ")}")
        if (!code.ok()) return null
        // A 200 response can still be a login form, so the body is checked as well as the code.
        if (isLoginRedirect(body)) return null
        yktSessionReady = true
        return "ok"
    }

    /**
     * Matches a balance amount split across two label elements; balanceRegex2 is the fallback for
     * plain text. For example, "余额：</label> <label>12.50元" captures "12.50".
     */
    private val balanceRegex1 = Regex(
        "余额[：:]?\\s*</label>\\s*<label>\\s*([\\d.]+)\\s*元",
        RegexOption.IGNORE_CASE
    )
    private val balanceRegex2 = Regex("余额[：:]?\\s*([\\d.]+)\\s*元", RegexOption.IGNORE_CASE)

    fun loadCardBalance(callback: SvcCallback<CardBalance>) {
        Thread {
            try {
                if (ensureYktSession() == null) {
                    callback.onError("一卡通登录已过期，请重新登录")
                    return@Thread
                }
                val (code, body) = httpGet("$YKT_BASE/queryUserBalances.action", followRedirects = true)
                if (!code.ok()) { callback.onError("余额查询 HTTP $code"); return@Thread }
                if (isLoginRedirect(body)) { callback.onError("登录已过期"); return@Thread }
                val m = balanceRegex1.find(body) ?: balanceRegex2.find(body)
                if (m == null) {
                    Log.w(TAG, "余额页未匹配: ${body.take(400)}")
                    callback.onError(
                        if (body.isBlank()) "校园卡服务暂无响应，请稍后再试" else "无法解析余额"
                    )
                    return@Thread
                }
                // Digits that fail to parse, such as "1.2.3", give a value of 0.0, but the display
                // text still shows the raw match.
                val value = m.groupValues[1].toDoubleOrNull() ?: 0.0
                callback.onLoaded(CardBalance(value, m.groupValues[1] + "元"))
            } catch (e: Exception) {
                Log.e(TAG, "loadCardBalance", e)
                callback.onError(e.message ?: "查询余额失败")
            }
        }.start()
    }

    @Volatile
    private var buildingsCache: List<RoomOption>? = null
    /**
     * Keyed by building code; roomsCache is keyed by floor code. Concurrent maps let several
     * loader threads write at once.
     */
    private val floorsCache = ConcurrentHashMap<String, List<RoomOption>>()
    private val roomsCache = ConcurrentHashMap<String, List<RoomOption>>()

    // ─── 持久化缓存（楼栋/楼层/房间不常变）───
    private val KEY_BUILDINGS = "isim_buildings"
    private val KEY_BUILDINGS_TIME = "isim_buildings_time"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private val BUILDINGS_TTL_MS = 7L * 24 * 60 * 60 * 1000      // 7 天

    /**
     * Time of the last successful building fetch; loadBuildings compares it with the TTL.
     */
    @Volatile
    private var buildingsDiskTime: Long = 0L
    private var isimSessionReady = false
    /**
     * Serializes session setup, so concurrent loaders do not each send their own "go" request.
     */
    private val isimLock = Any()

    /**
     * Success needs a 2xx response and a JSESSIONID cookie in NetworkManager's store; the flag
     * then short-circuits later calls until resetSessions.
     */
    private fun ensureIsimSession(): Boolean {
        synchronized(isimLock) {
            if (isimSessionReady) return true
            val (code, body) = httpGet(
                "$ISIM_BASE/go?openid=${if (userId.isBlank()) "sn" else userId}&sn=sn",
                followRedirects = true
            )
            Log.d(TAG, "ISIM go: code=$code bodyLen=${body.length}")
            if (!code.ok()) return false
            if (NetworkManager.getCookie("JSESSIONID") == null) {
                Log.w(TAG, "ISIM 未拿到 JSESSIONID")
                return false
            }
            isimSessionReady = true
            return true
        }
    }

    /**
     * Builds one Cookie header such as "JSESSIONID=a;TWFID=b". Without a stored JSESSIONID, the
     * value is just "JSESSIONID=".
     */
    private fun isimHeaders(): Map<String, String> {
        val jsession = NetworkManager.getCookie("JSESSIONID") ?: ""
        val h = mutableMapOf("Cookie" to "JSESSIONID=$jsession")
        NetworkManager.getCookie("TWFID")?.let { h["Cookie"] = "${h["Cookie"]};TWFID=$it" }
        return h
    }

    /**
     * Checks memory first, then disk, then the network. On a hit, onLoaded runs at once on the
     * caller's thread. If the data is older than the TTL, a silent background refresh follows and
     * may deliver a second onLoaded.
     */
    fun loadBuildings(callback: SvcCallback<List<RoomOption>>) {
        // 内存 → 磁盘 → 网络
        var cached = buildingsCache
        if (cached == null) {
            cached = decodeOptions(cachePrefs.getString(KEY_BUILDINGS, null))
            if (cached != null) {
                buildingsCache = cached
                // The stored timestamp is kept, so the seven days count from the original fetch,
                // not from when the list was read from disk.
                buildingsDiskTime = cachePrefs.getLong(KEY_BUILDINGS_TIME, 0L)
            }
        }
        if (cached != null) {
            callback.onLoaded(cached)
            if (System.currentTimeMillis() - buildingsDiskTime > BUILDINGS_TTL_MS)
                fetchBuildings(callback, silentRefresh = true, known = cached)
            return
        }
        fetchBuildings(callback, silentRefresh = false, known = null)
    }

    /**
     * When silentRefresh is true, errors are swallowed and the callback fires only for a changed,
     * non-empty list. A foreground fetch always reports, even with an empty list.
     */
    private fun fetchBuildings(
        callback: SvcCallback<List<RoomOption>>,
        silentRefresh: Boolean = false,
        known: List<RoomOption>? = null
    ) {
        Thread {
            try {
                if (!ensureIsimSession()) { if (!silentRefresh) callback.onError("电费系统会话建立失败"); return@Thread }
                var buildings = emptyList<RoomOption>()
                // 首次请求失败或解析为空时，间隔 1.2 秒重试一次
                for (attempt in 0 until 2) {
                    val (code, body) = httpGet(
                        "$ISIM_BASE/about",
                        extraHeaders = isimHeaders()
                    )
                    Log.d(TAG, "ISIM about: code=$code bodyLen=${body.length} attempt=$attempt")
                    if (code.ok()) {
                        buildings = parseBuildingOptions(body)
                        if (buildings.isNotEmpty()) break
                    }
                    if (attempt == 0) Thread.sleep(1200)
                }
                // Only a non-empty result replaces the caches, so a failed refresh keeps the old
                // list.
                if (buildings.isNotEmpty()) {
                    buildingsCache = buildings
                    buildingsDiskTime = System.currentTimeMillis()
                    cachePrefs.edit().putString(KEY_BUILDINGS, encodeOptions(buildings))
                        .putLong(KEY_BUILDINGS_TIME, buildingsDiskTime).apply()
                }
                // Example: if a silent refresh returns the same list, there is no second callback;
                // if it returns a different non-empty list, onLoaded fires again; if it returns an
                // empty list, nothing is reported.
                if (!silentRefresh || buildings != known) {
                    if (!silentRefresh || buildings.isNotEmpty()) callback.onLoaded(buildings)
                }
            } catch (e: Exception) { Log.e(TAG, "loadBuildings", e); if (!silentRefresh) callback.onError(e.message ?: "获取楼栋列表失败") }
        }.start()
    }

    /**
     * Matching is case-sensitive, so the lowercase "values:" pattern does not match inside
     * "displayValues:".
     */
    private val buildingBlockRegex = Regex("values:\\s*\\[(.*?)]")
    private val displayBlockRegex = Regex("displayValues:\\s*\\[(.*?)]")

    /**
     * Reads the code and name arrays from the first script that mentions pickerBuilding and pairs
     * them by position; zip cuts the result to the shorter list.
     */
    private fun parseBuildingOptions(html: String): List<RoomOption> {
        val doc = Jsoup.parse(html)
        for (script in doc.select("script")) {
            val text = script.data()
            if (!text.contains("pickerBuilding")) continue
            // Example: values ['', '01', '02'] becomes ['01', '02'], and displayValues ['请选择',
            // 'A', 'B'] becomes ['A', 'B'], giving (01, A) and (02, B); an empty placeholder code
            // and the placeholder name are both dropped, so the two lists stay aligned.
            val prices = buildingBlockRegex.find(text)?.groupValues?.get(1)
                ?.split(",")?.map { it.trim().replace("\"", "").replace("'", "") }?.filter { it.isNotEmpty() }
            val names = displayBlockRegex.find(text)?.groupValues?.get(1)
                ?.split(",")?.map { it.trim().replace("\"", "").replace("'", "") }
                ?.filter { it.isNotEmpty() && it != "请选择" }
            if (prices == null || names == null) continue
            return prices.zip(names) { dm, mc -> RoomOption(dm, mc) }.filter { it.code.isNotEmpty() }
        }
        return emptyList()
    }

    /**
     * Same memory, disk and network order as loadBuildings, but with no TTL, so a cached floor
     * list is never refreshed here. An empty result is not cached, so the next call tries the
     * network again.
     */
    fun loadFloors(buildingCode: String, callback: SvcCallback<List<RoomOption>>) {
        floorsCache[buildingCode]?.let { callback.onLoaded(it); return }
        val diskKey = "isim_floors_$buildingCode"
        val disk = decodeOptions(cachePrefs.getString(diskKey, null))
        if (disk != null) { floorsCache[buildingCode] = disk; callback.onLoaded(disk); return }
        Thread {
            try {
                if (!ensureIsimSession()) { callback.onError("电费系统会话建立失败"); return@Thread }
                val (code, body) = httpGet(
                    "$ISIM_BASE/about/floors/$buildingCode",
                    extraHeaders = isimHeaders() + ("X-Requested-With" to "XMLHttpRequest")
                )
                if (!code.ok()) { callback.onError("楼层 HTTP $code"); return@Thread }
                // The floor endpoint sends its lists under the keys floordm and floorname.
                val floors = parseFloorRoomJson(body, "floordm", "floorname")
                if (floors.isNotEmpty()) { floorsCache[buildingCode] = floors; cachePrefs.edit().putString(diskKey, encodeOptions(floors)).apply() }
                callback.onLoaded(floors)
            } catch (e: Exception) { Log.e(TAG, "loadFloors", e); callback.onError(e.message ?: "获取楼层列表失败") }
        }.start()
    }

    /**
     * Mirrors loadFloors for the rooms of one floor, using its own caches and disk keys.
     */
    fun loadRooms(floorCode: String, callback: SvcCallback<List<RoomOption>>) {
        roomsCache[floorCode]?.let { callback.onLoaded(it); return }
        val diskKey = "isim_rooms_$floorCode"
        val disk = decodeOptions(cachePrefs.getString(diskKey, null))
        if (disk != null) { roomsCache[floorCode] = disk; callback.onLoaded(disk); return }
        Thread {
            try {
                if (!ensureIsimSession()) { callback.onError("电费系统会话建立失败"); return@Thread }
                val (code, body) = httpGet(
                    "$ISIM_BASE/about/rooms/$floorCode",
                    extraHeaders = isimHeaders() + ("X-Requested-With" to "XMLHttpRequest")
                )
                if (!code.ok()) { callback.onError("房间 HTTP $code"); return@Thread }
                val rooms = parseFloorRoomJson(body, "roomdm", "roomname")
                if (rooms.isNotEmpty()) { roomsCache[floorCode] = rooms; cachePrefs.edit().putString(diskKey, encodeOptions(rooms)).apply() }
                callback.onLoaded(rooms)
            } catch (e: Exception) { Log.e(TAG, "loadRooms", e); callback.onError(e.message ?: "获取房间列表失败") }
        }.start()
    }

    /**
     * The body is a JavaScript-style literal with unquoted keys; the regex quotes every identifier
     * that is followed by a colon so that JSONArray can parse it.
     */
    private fun parseFloorRoomJson(body: String, codeKey: String, nameKey: String): List<RoomOption> {
        return try {
            val jsonArr = Regex("([a-zA-Z_][a-zA-Z0-9_]*)\\s*:").replace(body, "\"$1\":")
            val obj = JSONArray(jsonArr).optJSONObject(0) ?: return emptyList()
            val codes = obj.optJSONArray(codeKey) ?: return emptyList()
            val names = obj.optJSONArray(nameKey) ?: return emptyList()
            val list = mutableListOf<RoomOption>()
            // Index 0 is skipped. Example: {floordm:['', '101'], floorname:['请选择', '1F']} yields
            // only (101, 1F).
            for (i in 1 until minOf(codes.length(), names.length())) {
                val c = codes.optString(i); val n = names.optString(i)
                if (c.isNotEmpty() && n != "请选择") list.add(RoomOption(c, n))
            }
            list
        } catch (e: Exception) {
            Log.w(TAG, "parseFloorRoomJson: ${e.message}"); emptyList()
        }
    }

    /**
     * First POSTs the room choice to the server (the reply is ignored), then fetches the usage
     * page and the payment page in parallel. The balance and usage list come from the usage page,
     * and the payment list from the payment page.
     */
    fun loadElectricity(roomCode: String, roomDisplay: String, callback: SvcCallback<ElectricityInfo>) {
        Thread {
            try {
                if (!ensureIsimSession()) { callback.onError("电费系统会话建立失败"); return@Thread }
                httpPost(
                    "$ISIM_BASE/about/rebinding",
                    mapOf(
                        "roomdm" to roomCode,
                        "room" to roomDisplay,
                        "openid" to (if (userId.isBlank()) "sn" else userId),
                        "sn" to "sn",
                        "mode" to "u"
                    ),
                    extraHeaders = isimHeaders()
                )
                val headers = isimHeaders()
                var useCode = -1
                var useRecordHtml = ""
                var payRecordHtml = ""
                // Each worker counts down in finally, so a failed request still releases the wait.
                // The countDown/await pair also makes the workers' writes to the local variables
                // visible here.
                val latch = CountDownLatch(2)
                Thread {
                    try {
                        val (c, b) = httpGet("$ISIM_BASE/use/record", extraHeaders = headers)
                        useCode = c; useRecordHtml = b
                    } catch (e: Exception) { Log.e(TAG, "use/record", e) } finally { latch.countDown() }
                }.start()
                Thread {
                    try {
                        val (_, b) = httpGet("$ISIM_BASE/pay/record", extraHeaders = headers)
                        payRecordHtml = b
                    } catch (e: Exception) { Log.e(TAG, "pay/record", e) } finally { latch.countDown() }
                }.start()
                if (!latch.await(20, TimeUnit.SECONDS)) {
                    callback.onError("查询超时，请稍后重试"); return@Thread
                }
                // Only the usage page's status is checked. If that worker threw, useCode stays -1
                // and the error reads "HTTP -1". A failed payment page just gives an empty list.
                if (!useCode.ok()) { callback.onError("用电记录 HTTP $useCode"); return@Thread }
                val balance = parseElectricBalance(useRecordHtml)
                val usage = parseUsageRecords(useRecordHtml)
                val payments = parsePaymentRecords(payRecordHtml)
                callback.onLoaded(ElectricityInfo(balance, usage, payments))
            } catch (e: Exception) { Log.e(TAG, "loadElectricity", e); callback.onError(e.message ?: "获取电费信息失败") }
        }.start()
    }

    /**
     * Takes the first number in each item's value and assigns it by keywords in the title; a later
     * match overwrites an earlier one, and a missing amount stays 0.0.
     */
    private fun parseElectricBalance(html: String): ElectricBalance {
        val doc = Jsoup.parse(html)
        var purchase = 0.0
        var subsidy = 0.0
        for (li in doc.select("li.item-content, li.item, .item-content")) {
            val title = li.selectFirst(".item-title, .title, dt, .label")?.text()?.trim() ?: continue
            val afterEl = li.selectFirst(".item-after, .value, dd, .amount") ?: continue
            val valueText = afterEl.text().trim()
            Regex("([\\d.]+)").find(valueText)?.groupValues?.get(1)?.toDoubleOrNull()?.let { v ->
                when { title.contains("购电") -> purchase = v; title.contains("补助") -> subsidy = v }
            }
        }
        return ElectricBalance(purchase, subsidy)
    }

    /**
     * Items without a title, a value, or a number followed by 度 are skipped; for example, "12.5度"
     * gives 12.5. The meter is the text after "电表:", or the whole subtitle if that label is
     * absent.
     */
    private fun parseUsageRecords(html: String): List<ElectricityUsageRecord> {
        val doc = Jsoup.parse(html)
        val list = mutableListOf<ElectricityUsageRecord>()
        for (li in doc.select("#divRecord ul li")) {
            val startTime = li.selectFirst(".item-title")?.text()?.trim() ?: continue
            val usageText = li.selectFirst(".item-after")?.text()?.trim() ?: continue
            val subtitle = li.selectFirst(".item-subtitle")?.text()?.trim() ?: ""
            val usage = Regex("([\\d.]+)度").find(usageText)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
            val meter = Regex("电表:\\s*(.+)").find(subtitle)?.groupValues?.get(1)?.trim() ?: subtitle
            list.add(ElectricityUsageRecord(startTime, usage, meter))
        }
        return list
    }

    /**
     * Uses the same #divRecord layout as the usage page, but on the payment page; amounts may be
     * negative, so "-30.00元" gives -30.0.
     */
    private fun parsePaymentRecords(html: String): List<PaymentRecord> {
        val doc = Jsoup.parse(html)
        val list = mutableListOf<PaymentRecord>()
        for (li in doc.select("#divRecord ul li")) {
            val time = li.selectFirst(".item-title")?.text()?.trim() ?: continue
            val amountText = li.selectFirst(".item-after")?.text()?.trim() ?: continue
            val remark = li.selectFirst(".item-subtitle")?.text()?.trim() ?: ""
            val amount = Regex("(-?[\\d.]+)元").find(amountText)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
            val type = Regex("类型:\\s*(.+)").find(remark)?.groupValues?.get(1)?.trim() ?: remark
            list.add(PaymentRecord(time, amount, type))
        }
        return list
    }

    /**
     * The password is sent as an upper-case MD5 hex string. Any JSON code other than 200 is shown
     * as a wrong name, ID or password. A body that is not JSON throws and ends up in the catch.
     */
    fun loadDoorUserInfo(userno: String, username: String, rawPassword: String, callback: SvcCallback<DoorCardUserInfo>) {
        Thread {
            try {
                val password = md5(rawPassword).uppercase()
                val (code, body) = httpGet(
                    "$DOOR_BASE/ble/loginOn?openid=&username=$username&userno=$userno&password=$password",
                    followRedirects = true
                )
                if (!code.ok()) { callback.onError("门禁服务 HTTP $code"); return@Thread }
                val json = JSONObject(body)
                if (json.optInt("code", -1) != 200) { callback.onError("姓名、学号或密码错误"); return@Thread }
                val data = json.optJSONObject("data")
                if (data == null) { callback.onError("返回数据为空"); return@Thread }
                callback.onLoaded(DoorCardUserInfo(data.optString("PersonID"), data.optString("PersonName"), data.optString("CardID")))
            } catch (e: Exception) { Log.e(TAG, "loadDoorUserInfo", e); callback.onError(e.message ?: "门禁登录失败") }
        }.start()
    }

    /**
     * A missing or empty data array yields an empty list rather than an error. Power is capped at
     * 100 but not floored.
     */
    fun loadDoorRooms(personId: String, callback: SvcCallback<List<DoorCardRoom>>) {
        Thread {
            try {
                val (code, body) = httpGet("$DOOR_BASE/ble/getRoomList?personid=$personId", followRedirects = true)
                if (!code.ok()) { callback.onError("房间列表 HTTP $code"); return@Thread }
                val data = JSONObject(body).optJSONArray("data")
                if (data == null || data.length() == 0) { callback.onLoaded(emptyList()); return@Thread }
                val list = mutableListOf<DoorCardRoom>()
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i) ?: continue
                    list.add(DoorCardRoom(
                        item.optString("RoomID"), item.optString("RoomName"), item.optString("BuildName"),
                        item.optInt("Power", 0).coerceAtMost(100), item.optString("EndDateTime")
                    ))
                }
                callback.onLoaded(list)
            } catch (e: Exception) { Log.e(TAG, "loadDoorRooms", e); callback.onError(e.message ?: "获取房间列表失败") }
        }.start()
    }

    /**
     * Returns lower-case hex with two characters per byte, 32 in all; toByteArray uses UTF-8.
     */
    private fun md5(input: String): String {
        val md = java.security.MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Has no cached flag, so the user page is fetched before every repair request. Any page longer
     * than 500 characters passes even without the keywords.
     */
    private fun ensureRepairSession(): Boolean {
        val (code, body) = httpGet(
            "$REPAIR_BASE/index.php/index/user",
            followRedirects = true
        )
        Log.d(TAG, "Repair user: code=$code bodyLen=${body.length}")
        if (!code.ok()) return false
        if (isLoginRedirect(body)) return false
        return body.contains("零星维修") || body.contains("weui") || body.contains("我的") || body.length > 500
    }

    /**
     * Set while the object initializes, so it is ready before any public method runs, even though
     * it is declared below its first use.
     */
    private val REPAIR_BASE = "http://wxqd-aufe-edu-cn.vpn2.aufe.edu.cn:8118"

    /**
     * Runs four requests in sequence: statuses 0 and 1 form the unfinished list, 2 and 3 the
     * finished list. A status page that fails adds nothing and raises no error.
     */
    fun loadRepairOrders(callback: SvcCallback<RepairOrderSummary>) {
        Thread {
            try {
                if (!ensureRepairSession()) { callback.onError("报修平台登录失败"); return@Thread }
                val unfinished = fetchRepairOrders(0) + fetchRepairOrders(1)
                val finished = fetchRepairOrders(2) + fetchRepairOrders(3)
                callback.onLoaded(RepairOrderSummary(unfinished, finished))
            } catch (e: Exception) { Log.e(TAG, "loadRepairOrders", e); callback.onError(e.message ?: "获取工单列表失败") }
        }.start()
    }

    private fun fetchRepairOrders(status: Int): List<RepairOrder> {
        val (code, body) = httpGet(
            "$REPAIR_BASE/index.php/index/myorder/staue/$status",
            followRedirects = true
        )
        if (!code.ok()) return emptyList()
        return parseRepairOrders(body, status)
    }

    /**
     * Each order anchor needs a task ID in its href, either as taskid/123 or with the slash
     * encoded as %2F; anchors without one are skipped.
     */
    private fun parseRepairOrders(html: String, status: Int): List<RepairOrder> {
        val doc = Jsoup.parse(html)
        val result = mutableListOf<RepairOrder>()
        for (link in doc.select("a.weui_media_box.weui_media_appmsg")) {
            val href = link.attr("href")
            val taskIdMatch = Regex("taskid/(\\d+)").find(href)
            val taskId = taskIdMatch?.groupValues?.get(1)
                ?: Regex("taskid%2F(\\d+)").find(href)?.groupValues?.get(1) ?: continue
            val title = link.selectFirst("h4.weui_media_title")?.text()?.trim() ?: ""
            var orderNum = ""
            var timeText = ""
            var area = ""
            var project = ""
            var deadline = ""
            for (desc in link.select("p.weui_media_desc")) {
                val t = desc.text().trim()
                // A paragraph with work hours also supplies the order number, taken as the first
                // run of 12 or more digits.
                if (t.contains("工时")) {
                    timeText = Regex("工时[：:]\\s*(\\S+)").find(t)?.groupValues?.get(1) ?: ""
                    orderNum = Regex("\\d{12,}").find(t)?.value ?: ""
                }
                // Whitespace-separated words are split: "X校区 Y楼 Z" gives area "X校区" and project
                // "Y楼 Z".
                if (t.contains("校区") || t.contains("公寓") || t.contains("楼")) {
                    val parts = t.replace(Regex("[\\s]+"), " ").trim().split(" ").filter { it.isNotEmpty() }
                    if (parts.isNotEmpty()) area = parts[0]
                    if (parts.size > 1) project = parts.drop(1).joinToString(" ")
                }
                // The paragraph with the pencil icon gives the date, preferring the "M-D HH:mm"
                // form over "YYYY-M-D"; it is stored as createTime.
                if (desc.selectFirst(".fa-pencil-square-o") != null) {
                    deadline = Regex("\\d{1,2}-\\d{1,2}\\s+\\d{1,2}:\\d{2}").find(t)?.value
                        ?: Regex("\\d{4}-\\d{1,2}-\\d{1,2}").find(t)?.value ?: ""
                }
            }
            // Any status outside 0, 1 and 2 is labeled as completed.
            val sText = when (status) { 0 -> "待接单"; 1 -> "待完工"; 2 -> "待评价"; else -> "已完成" }
            result.add(RepairOrder(
                taskId = taskId, title = title, orderNumber = orderNum, workHours = timeText, reporter = "",
                location = "$area $project".trim(), createTime = deadline, status = status, statusText = sText
            ))
        }
        return result
    }

    fun loadRepairDetail(taskId: String, callback: SvcCallback<RepairOrderDetail>) {
        Thread {
            try {
                if (!ensureRepairSession()) { callback.onError("报修平台登录失败"); return@Thread }
                val (code, body) = httpGet(
                    "$REPAIR_BASE/index.php/index/showrepair/taskid/$taskId",
                    followRedirects = true
                )
                if (!code.ok()) { callback.onError("详情 HTTP $code"); return@Thread }
                callback.onLoaded(parseRepairDetail(body, taskId))
            } catch (e: Exception) { Log.e(TAG, "loadRepairDetail", e); callback.onError(e.message ?: "获取工单详情失败") }
        }.start()
    }

    /**
     * Reads fields from input elements by their id and pairs progress titles with times by index;
     * a title with no matching time entry gets empty time and note strings.
     */
    private fun parseRepairDetail(html: String, taskId: String): RepairOrderDetail {
        val doc = Jsoup.parse(html)
        var area = ""
        var building = ""
        var phone = ""
        var address = ""
        for (input in doc.select("input.weui_input")) {
            val id = input.attr("id"); val v = input.attr("value")
            when (id) { "Area_Name" -> area = v; "Project_Name" -> building = v; "telphone" -> phone = v; "Address" -> address = v }
        }
        val desc = doc.selectFirst("#WordDesc")?.text()?.trim() ?: ""
        val progressList = mutableListOf<RepairProgress>()
        val container = doc.selectFirst(".progressCon")
        if (container != null) {
            val titles = container.select(".conLeft li")
            val times = container.select(".conRight li")
            for (i in 0 until titles.size) {
                val t = times.getOrNull(i)
                progressList.add(RepairProgress(
                    titles[i].text().trim(), t?.selectFirst("span")?.text()?.trim() ?: "",
                    t?.selectFirst("p")?.text()?.trim() ?: ""
                ))
            }
        }
        return RepairOrderDetail(taskId, area, building, phone, address, desc, progressList)
    }

    /**
     * Only 2xx codes pass, so a redirect still pending after five manual hops counts as a failure.
     */
    private fun Int.ok() = this in 200..299
}
