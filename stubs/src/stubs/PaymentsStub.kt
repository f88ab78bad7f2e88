/*
 * Stand-in for the control plane's payment and redeem API (/payments*, /entitlements*): it answers
 * unpaid. An order never becomes paid and every redeem code is refused with CODE_INVALID.
 */
package stubs

object PaymentsStub {
    fun reset() {}

    fun handle(ex: StubExchange, path: String) {
    }
}
