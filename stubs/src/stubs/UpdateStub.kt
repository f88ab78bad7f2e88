/* Stand-in for the update manifests (https): update.json with a newer version, its APK and MD5. */
package stubs

object UpdateStub : StubHandler {
    override val hosts = listOf("api.update.example", "api2.update.example", "gitee.com", "raw.githubusercontent.com", "github.com")

    override fun reset() {}

    override fun handle(ex: StubExchange) {
    }
}
