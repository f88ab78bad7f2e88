/*
 * Stand-in for the app's control plane (https, ControlPlaneClient.BASE_URL): auth bind/refresh, /config
 * with flags and announcements and no entitlements, announcement reads, feedback; /ratings* is answered by
 * RatingsStub and /payments*, /entitlements* by PaymentsStub.
 */
package stubs

object ControlPlaneStub : StubHandler {
    override val hosts = listOf("api2.controlplane.example", "control.example")

    override fun reset() {
        RatingsStub.reset()
        PaymentsStub.reset()
    }

    override fun handle(ex: StubExchange) {
        val path = ex.path.removePrefix("/api/v1")
        when {
            path.startsWith("/ratings") -> RatingsStub.handle(ex, path)
            path.startsWith("/payments") || path.startsWith("/entitlements") -> PaymentsStub.handle(ex, path)
        }
    }
}
