/* Stand-in for the door-card platform (https): bind with the MD5 password, rooms with battery and validity. */
package stubs

object DoorStub : StubHandler {
    override val hosts = listOf("www.spoyn.cn")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
