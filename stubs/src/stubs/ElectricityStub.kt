/* Stand-in for the dorm electricity system (hqkd, ISIM): buildings, floors, rooms, binding, balance, usage and payments. */
package stubs

object ElectricityStub : StubHandler {
    override val hosts = listOf("hqkd-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
