/* Stand-in for the campus WebVPN portal (vpn2.aufe.edu.cn): login_auth.csp, login_psw.csp, rand_code.csp. */
package stubs

object VpnStub : StubHandler {
    override val hosts = listOf("vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
