/* Stand-in for the school's CAS sign-in (uaap): lt/execution, the 3DES password, the ticket redirect to the course system. */
package stubs

object CasStub : StubHandler {
    override val hosts = listOf("uaap.aufe.edu.cn", "uaap-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
