/* Stand-in for the second-classroom (二课) credit platform: credit info and categories. */
package stubs

object AacStub : StubHandler {
    override val hosts = listOf("dekt-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
