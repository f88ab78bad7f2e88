/* Stand-in for the control plane's ratings API (/ratings*): reviews kept in memory over a small seeded baseline. */
package stubs

object RatingsStub {
    fun reset() {}

    fun handle(ex: StubExchange, path: String) {
    }
}
