/* Stand-in for the repair system (wxqd): repair orders and their details. */
package stubs

object RepairStub : StubHandler {
    override val hosts = listOf("wxqd-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
