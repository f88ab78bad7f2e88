/* Stand-in for the campus card system (ykt): balance and bills. */
package stubs

object CampusCardStub : StubHandler {
    override val hosts = listOf("ykt-aufe-edu-cn-s.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
