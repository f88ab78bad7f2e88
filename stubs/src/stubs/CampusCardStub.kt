/*
 * Stand-in for the campus card system (ykt, through the WebVPN host name): the CAS hop casLogin.jsp,
 * the balance page queryUserBalances.action, and the plain JSON endpoints /bill/balance and /bill/list
 * keyed by student id (account). The CAS hop opens the card of the student signed in to the WebVPN
 * session that the request carries. Bills are seeded relative to today.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CampusCardStub : StubHandler {
    override val hosts = listOf("ykt-aufe-edu-cn-s.vpn2.aufe.edu.cn")

    data class Bill(val time: String, val amount: Double, val place: String)
    class Account(val account: String, val name: String, var balance: Double, val bills: MutableList<Bill>)

    private val accounts = ConcurrentHashMap<String, Account>()
    /** Card sessions (YKTSESSION) → the account signed in. */
    private val sessions = ConcurrentHashMap<String, String>()

    init { seed() }

    private fun seed() {
        accounts.clear(); sessions.clear()
        val today = LocalDate.now()
        val arr = JsonParser.parseString(StubServer.data("card_accounts.json")).asJsonArray
        for (e in arr) {
            val o = e.asJsonObject
            val bills = o.getAsJsonArray("bills").map { b ->
                val bo = b.asJsonObject
                Bill(
                    "${today.minusDays(bo["daysAgo"].asLong)} ${bo["time"].asString}",
                    bo["amount"].asDouble, bo["place"].asString,
                )
            }.toMutableList()
            val acc = Account(o["account"].asString, o["name"].asString, o["balance"].asDouble, bills)
            accounts[acc.account] = acc
        }
    }

    override fun reset() = seed()

    fun balanceOf(account: String): Double? = accounts[account]?.balance

    override fun handle(ex: StubExchange) {
        when (ex.path) {
            "/casLogin.jsp" -> {
                val user = VpnStub.userOf(ex) ?: return ex.redirect(VpnStub.LOGIN_URL)
                val sid = UUID.randomUUID().toString()
                sessions[sid] = user
                ex.setCookie("YKTSESSION", sid)
                ex.html("<html><body><h3>校园一卡通</h3><p>欢迎，${accounts[user]?.name}</p></body></html>")
            }
            "/queryUserBalances.action" -> {
                val acc = ex.cookies["YKTSESSION"]?.let { sessions[it] }?.let { accounts[it] }
                if (acc == null) {
                    return ex.redirect("http://uaap-aufe-edu-cn.vpn2.aufe.edu.cn:8118/cas/login")
                }
                ex.html("<html><body><div><label>账户余额：</label><label>%.2f元</label></div></body></html>".format(acc.balance))
            }
            "/bill/balance" -> {
                val acc = accounts[ex.query["account"].orEmpty()] ?: return ex.json("{\"error\":\"NO_ACCOUNT\"}", 404)
                ex.json(Gson().toJson(mapOf("account" to acc.account, "balance" to acc.balance)))
            }
            "/bill/list" -> {
                val acc = accounts[ex.query["account"].orEmpty()] ?: return ex.json("{\"error\":\"NO_ACCOUNT\"}", 404)
                val from = runCatching { LocalDate.parse(ex.query["start"]) }.getOrNull() ?: LocalDate.MIN
                val to = runCatching { LocalDate.parse(ex.query["end"]) }.getOrNull() ?: LocalDate.MAX
                val list = acc.bills.filter { LocalDate.parse(it.time.take(10)) in from..to }.sortedByDescending { it.time }
                ex.json(Gson().toJson(mapOf("records" to list)))
            }
        }
    }
}
