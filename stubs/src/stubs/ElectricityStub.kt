/* Stand-in for the dorm electricity system (hqkd, ISIM): buildings, floors, rooms, binding, balance, usage and payments. */
package stubs

import java.util.UUID

object ElectricityStub : StubHandler {
    override val hosts = listOf("hqkd-aufe-edu-cn.vpn2.aufe.edu.cn")

    data class Room(
        val buildingCode: String, val buildingName: String, val floorCode: String, val floorName: String,
        val code: String, val name: String, val purchased: Double, val subsidy: Double,
    )
    data class Usage(val time: String, val kwh: Double, val meter: String)
    data class Pay(val time: String, val amount: Double, val type: String)

    private var rooms = listOf<Room>()
    private val usage = mutableMapOf<String, MutableList<Usage>>()
    private val pays = mutableMapOf<String, MutableList<Pay>>()
    /** JSESSIONID → openid; sessions outlive reset so a client's cached session stays valid. */
    private val sessions = mutableMapOf<String, String>()
    /** openid → bound room code. */
    private val bindings = mutableMapOf<String, String>()

    init { reset() }

    @Synchronized
    override fun reset() {
        val lines = StubServer.data("electricity.txt").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
        rooms = lines.filter { it[0] == "room" }.map { Room(it[1], it[2], it[3], it[4], it[5], it[6], it[7].toDouble(), it[8].toDouble()) }
        usage.clear(); pays.clear(); bindings.clear()
        lines.filter { it[0] == "use" }.forEach { usage.getOrPut(it[1]) { mutableListOf() } += Usage(it[2], it[3].toDouble(), it[4]) }
        lines.filter { it[0] == "pay" }.forEach { pays.getOrPut(it[1]) { mutableListOf() } += Pay(it[2], it[3].toDouble(), it[4]) }
    }

    private fun arr(items: List<String>) = items.joinToString(",") { "\"$it\"" }

    @Synchronized
    override fun handle(ex: StubExchange) {
        // A WebVPN host: without a signed-in VPN session the portal sends the browser to its login.
        if (VpnStub.userOf(ex) == null) return ex.redirect(VpnStub.LOGIN_URL)
        if (ex.path == "/go") {
            val id = UUID.randomUUID().toString().replace("-", "").uppercase()
            sessions[id] = ex.query["openid"] ?: "sn"
            ex.setCookie("JSESSIONID", id)
            ex.html("<html><body>宿舍电费</body></html>")
            return
        }
        val openid = sessions[ex.cookies["JSESSIONID"]]
        if (openid == null) { ex.redirect("/go?openid=sn&sn=sn"); return }
        when {
            ex.path == "/about" -> {
                val b = rooms.map { it.buildingCode to it.buildingName }.distinct()
                ex.html("""<html><body><script>
var pickerBuilding = myApp.picker({ input: '#building', cols: [{ textAlign: 'center',
  values: [${arr(listOf("") + b.map { it.first })}],
  displayValues: [${arr(listOf("请选择") + b.map { it.second })}] }] });
</script></body></html>""")
            }
            ex.path.startsWith("/about/floors/") -> {
                val f = rooms.filter { it.buildingCode == ex.path.substringAfterLast('/') }.map { it.floorCode to it.floorName }.distinct()
                ex.send(200, "[{floordm:[${arr(listOf("") + f.map { it.first })}],floorname:[${arr(listOf("请选择") + f.map { it.second })}]}]")
            }
            ex.path.startsWith("/about/rooms/") -> {
                val r = rooms.filter { it.floorCode == ex.path.substringAfterLast('/') }
                ex.send(200, "[{roomdm:[${arr(listOf("") + r.map { it.code })}],roomname:[${arr(listOf("请选择") + r.map { it.name })}]}]")
            }
            ex.path == "/about/rebinding" && ex.method == "POST" -> {
                val code = ex.form["roomdm"] ?: ""
                if (rooms.none { it.code == code }) { ex.json("""{"success":false,"msg":"房间不存在"}"""); return }
                bindings[ex.form["openid"] ?: openid] = code
                ex.json("""{"success":true}""")
            }
            ex.path == "/use/record" -> {
                val room = rooms.firstOrNull { it.code == bindings[openid] }
                if (room == null) { ex.html("<html><body>请先绑定房间</body></html>"); return }
                val items = usage[room.code].orEmpty().joinToString("") {
                    """<li><div class="item-title">${it.time}</div><div class="item-after">${"%.2f".format(it.kwh)}度</div><div class="item-subtitle">电表: ${it.meter}</div></li>"""
                }
                ex.html("""<html><body><ul class="balance">
<li class="item-content"><div class="item-title">购电余额</div><div class="item-after">${"%.2f".format(room.purchased)}度</div></li>
<li class="item-content"><div class="item-title">补助余额</div><div class="item-after">${"%.2f".format(room.subsidy)}度</div></li>
</ul><div id="divRecord"><ul>$items</ul></div></body></html>""")
            }
            ex.path == "/pay/record" -> {
                val items = pays[bindings[openid]].orEmpty().joinToString("") {
                    """<li><div class="item-title">${it.time}</div><div class="item-after">${"%.2f".format(it.amount)}元</div><div class="item-subtitle">类型: ${it.type}</div></li>"""
                }
                ex.html("""<html><body><div id="divRecord"><ul>$items</ul></div></body></html>""")
            }
        }
    }
}
