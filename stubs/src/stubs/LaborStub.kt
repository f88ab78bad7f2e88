/*
 * Stand-in for the labour-club platform (ldjlb, through the WebVPN host name): POST /api/login takes the
 * CAS student id and password and answers a ticket; the other endpoints want it in the "ticket" header
 * (401 otherwise): /api/progress, /api/clubs/joined, /api/activities/mine, /api/activities and
 * POST /api/activities/apply, which checks the sign-up window and places and takes a place, answering in
 * the platform's words (报名未开始… / 报名已结束 / 名额已满 / 您已参加…). Sign-up windows are seeded
 * relative to now (stubs/data/labor_*.json).
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LaborStub : StubHandler {
    override val hosts = listOf("ldjlb-aufe-edu-cn.vpn2.aufe.edu.cn")

    class Account(val sid: String, val password: String, val score: Double, val percent: Int, val clubs: List<String>, val joined: MutableSet<String>)
    class Act(
        val id: String, val title: String, val clubName: String, val location: String, val hours: Double,
        val startAt: Long, val opensAt: Long, val closesAt: Long, val totalCount: Int, var currentCount: Int,
    )

    private val gson = Gson()
    private var accounts = mapOf<String, Account>()
    private var clubs = listOf<Map<String, String>>()
    private val acts = LinkedHashMap<String, Act>()
    /** ticket → student id; tickets outlive reset so a client's cached session stays valid. */
    private val tickets = ConcurrentHashMap<String, String>()

    init { reset() }

    @Synchronized
    override fun reset() {
        val club = JsonParser.parseString(StubServer.data("labor_club.json")).asJsonObject
        accounts = club.getAsJsonArray("accounts").map { it.asJsonObject }.associate { o ->
            o["studentId"].asString to Account(
                o["studentId"].asString, o["password"].asString, o["score"].asDouble, o["percent"].asInt,
                o.getAsJsonArray("clubs").map { it.asString }, o.getAsJsonArray("joined").map { it.asString }.toMutableSet(),
            )
        }
        clubs = club.getAsJsonArray("clubs").map { e -> e.asJsonObject.entrySet().associate { it.key to it.value.asString } }
        acts.clear()
        val now = System.currentTimeMillis()
        for (e in JsonParser.parseString(StubServer.data("labor_activities.json")).asJsonArray) {
            val o = e.asJsonObject
            acts[o["id"].asString] = Act(
                o["id"].asString, o["title"].asString, o["clubName"].asString, o["location"].asString, o["hours"].asDouble,
                now + o["startInDays"].asLong * 86_400_000L, now + o["opensInMin"].asLong * 60_000L,
                now + o["closesInMin"].asLong * 60_000L, o["totalCount"].asInt, o["currentCount"].asInt,
            )
        }
    }

    /** A new activity whose sign-up opens [opensInSec] from now and stays open a day. */
    @Synchronized
    fun addActivity(id: String, title: String, opensInSec: Long, totalCount: Int = 10) {
        val now = System.currentTimeMillis()
        acts[id] = Act(id, title, "绿植养护俱乐部", "南区草坪", 2.0, now + 3 * 86_400_000L,
            now + opensInSec * 1000, now + 86_400_000L, totalCount, 0)
    }

    /** Places taken of an activity. */
    @Synchronized
    fun taken(id: String): Int = acts[id]?.currentCount ?: -1

    private fun fmt(t: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(t))

    private fun view(a: Act, joined: Boolean) = mapOf(
        "id" to a.id, "title" to a.title, "clubName" to a.clubName, "location" to a.location, "hours" to a.hours,
        "activityTime" to SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(a.startAt)),
        "startAt" to fmt(a.startAt), "endAt" to fmt(a.startAt + 2 * 3_600_000L),
        "signUpStartAt" to fmt(a.opensAt), "signUpEndAt" to fmt(a.closesAt),
        "currentCount" to a.currentCount, "totalCount" to a.totalCount,
        "joined" to joined, "status" to if (joined) "已报名" else "",
    )

    private fun ok(ex: StubExchange, data: Any?, msg: String = "") =
        ex.json(gson.toJson(mapOf("code" to 0, "msg" to msg, "data" to data)))

    private fun fail(ex: StubExchange, msg: String) = ex.json(gson.toJson(mapOf("code" to 1, "msg" to msg)))

    @Synchronized
    override fun handle(ex: StubExchange) {
        if (ex.path == "/api/login" && ex.method == "POST") {
            val acc = accounts[ex.params["username"]]
            if (acc == null || acc.password != ex.params["password"]) return fail(ex, "统一身份认证失败：用户名或密码错误")
            val t = "LT-" + UUID.randomUUID()
            tickets[t] = acc.sid
            return ex.json(gson.toJson(mapOf("code" to 0, "ticket" to t)))
        }
        val acc = tickets[ex.header("ticket") ?: ""]?.let { accounts[it] }
            ?: return ex.json(gson.toJson(mapOf("code" to 401, "msg" to "登录已过期，请重新登录")), 401)
        when (ex.path) {
            "/api/progress" -> ok(ex, mapOf("score" to acc.score, "percent" to acc.percent))
            "/api/clubs/joined" -> ok(ex, clubs.filter { it["id"] in acc.clubs })
            "/api/activities/mine" -> ok(ex, acts.values.filter { it.id in acc.joined }.map { view(it, true) })
            "/api/activities" -> ok(ex, acts.values.map { view(it, it.id in acc.joined) })
            "/api/activities/apply" -> {
                val a = acts[ex.params["activityId"]] ?: return fail(ex, "活动不存在")
                val now = System.currentTimeMillis()
                when {
                    a.id in acc.joined -> fail(ex, "您已参加该活动，请勿重复报名")
                    now < a.opensAt -> fail(ex, "报名未开始，开放时间 ${fmt(a.opensAt)}")
                    now > a.closesAt -> fail(ex, "报名已结束")
                    a.currentCount >= a.totalCount -> fail(ex, "名额已满")
                    else -> {
                        a.currentCount++
                        acc.joined += a.id
                        ok(ex, null, "报名成功")
                    }
                }
            }
        }
    }
}
