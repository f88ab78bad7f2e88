/* Stand-in for the repair system (wxqd): repair orders and their details. */
package stubs

/**
 * Loads orders and progress steps from the pipe-separated lines of repair.txt at start and on
 * reset. A request without a signed-in VPN session is redirected to the VPN login. Otherwise it
 * renders the menu, the orders whose status is the last path segment, or one order's fields with
 * its progress steps.
 */
object RepairStub : StubHandler {
    override val hosts = listOf("wxqd-aufe-edu-cn.vpn2.aufe.edu.cn")

    data class Order(
        val taskId: String, val status: Int, val title: String, val orderNumber: String, val workHours: String,
        val area: String, val project: String, val reportTime: String, val phone: String, val address: String, val desc: String,
    )
    data class Progress(val taskId: String, val stage: String, val time: String, val desc: String)

    private var orders = listOf<Order>()
    private var progress = listOf<Progress>()

    init { reset() }

    @Synchronized
    override fun reset() {
        val lines = StubServer.data("repair.txt").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
        orders = lines.filter { it[0] == "order" }.map { Order(it[1], it[2].toInt(), it[3], it[4], it[5], it[6], it[7], it[8], it[9], it[10], it[11]) }
        progress = lines.filter { it[0] == "progress" }.map { Progress(it[1], it[2], it[3], it[4]) }
    }

    @Synchronized
    override fun handle(ex: StubExchange) {
        // A WebVPN host: without a signed-in VPN session the portal sends the browser to its login.
        if (VpnStub.userOf(ex) == null) return ex.redirect(VpnStub.LOGIN_URL)
        val p = ex.path
        when {
            p == "/index.php/index/user" ->
                ex.html("<html><body class=\"weui\"><h3>零星维修</h3><a href=\"/index.php/index/myorder/staue/0\">我的报修</a></body></html>")
            p.startsWith("/index.php/index/myorder/staue/") -> {
                val status = p.substringAfterLast('/').toIntOrNull()
                val items = orders.filter { it.status == status }.joinToString("\n") { o ->
                    """<a class="weui_media_box weui_media_appmsg" href="/index.php/index/showrepair/taskid/${o.taskId}">
  <div class="weui_media_bd"><h4 class="weui_media_title">${o.title}</h4>
  <p class="weui_media_desc">单号：${o.orderNumber} 工时：${o.workHours}</p>
  <p class="weui_media_desc">${o.area} ${o.project}</p>
  <p class="weui_media_desc"><i class="fa fa-pencil-square-o"></i> ${o.reportTime}</p></div></a>"""
                }
                ex.html("<html><body><div class=\"weui_panel\">$items</div></body></html>")
            }
            p.startsWith("/index.php/index/showrepair/taskid/") -> {
                val o = orders.firstOrNull { it.taskId == p.substringAfterLast('/') }
                if (o == null) { ex.html("<html><body>工单不存在</body></html>", 404); return }
                val steps = progress.filter { it.taskId == o.taskId }
                ex.html("""<html><body>
<input class="weui_input" id="Area_Name" value="${o.area}"/>
<input class="weui_input" id="Project_Name" value="${o.project}"/>
<input class="weui_input" id="telphone" value="${o.phone}"/>
<input class="weui_input" id="Address" value="${o.address}"/>
<div id="WordDesc">${o.desc}</div>
<div class="progressCon"><ul class="conLeft">${steps.joinToString("") { "<li>${it.stage}</li>" }}</ul>
<ul class="conRight">${steps.joinToString("") { "<li><span>${it.time}</span><p>${it.desc}</p></li>" }}</ul></div>
</body></html>""")
            }
        }
    }
}
