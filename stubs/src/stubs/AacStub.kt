/* Stand-in for the second-classroom (二课) credit platform: credit info and categories. */
package stubs

object AacStub : StubHandler {
    override val hosts = listOf("dekt-aufe-edu-cn.vpn2.aufe.edu.cn")

    private var lines = listOf<List<String>>()

    init { reset() }

    @Synchronized
    override fun reset() {
        lines = StubServer.data("aac.txt").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
    }

    @Synchronized
    override fun handle(ex: StubExchange) {
        // A WebVPN host: without a signed-in VPN session the portal sends the browser to its login.
        if (VpnStub.userOf(ex) == null) return ex.redirect(VpnStub.LOGIN_URL)
        when (ex.path) {
            "/" -> ex.html("<html><body>爱安财二课</body></html>")
            "/api/credit/info" -> {
                val i = lines.first { it[0] == "info" }
                ex.json("""{"totalScore":${i[1]},"isTypeAdopt":${i[2]},"typeAdoptResult":"${i[3]}"}""")
            }
            "/api/credit/categories" -> {
                val cats = lines.filter { it[0] == "cat" }.joinToString(",") { c ->
                    val items = lines.filter { it[0] == "item" && it[1] == c[1] }
                    val children = items.joinToString(",") { """{"id":"${it[2]}","title":"${it[3]}","score":${it[4]},"addTime":"${it[5]}"}""" }
                    """{"id":"${c[1]}","typeName":"${c[2]}","totalScore":${items.sumOf { it[4].toDouble() }},"children":[$children]}"""
                }
                ex.json("[$cats]")
            }
        }
    }
}
