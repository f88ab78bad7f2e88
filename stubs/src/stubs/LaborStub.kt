/* Stand-in for the labour-club platform: activities with sign-up windows and places, joining, a session from the CAS credentials. */
package stubs

object LaborStub : StubHandler {
    override val hosts = listOf("ldjlb-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
