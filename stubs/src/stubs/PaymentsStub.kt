/*
 * Stand-in for the control plane's payment and redeem API (/payments*, /entitlements*): it answers
 * unpaid. An order never becomes paid and every redeem code is refused with CODE_INVALID.
 * - GET  /payments/preview        price of the current term (Bearer)
 * - POST /payments/orders         opens a pending order with a 15-minute deadline (Bearer)
 * - GET  /payments/orders/{no}    "pending" until the deadline, then "expired"; never "paid"
 * - GET  /payments/qr             404 (the app shows its bundled code)
 * - POST /entitlements/redeem     always 400 {"error":"CODE_INVALID"}
 */
package stubs

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PaymentsStub {
    private const val PRICE_CENTS = 990
    private const val DEADLINE_SEC = 15 * 60L

    private class Order(val no: String, val student: String, val amountCents: Int, val channel: String, val deadline: Instant)

    private val orders = ConcurrentHashMap<String, Order>()
    private val seq = AtomicInteger(0)

    fun reset() {
        orders.clear()
        seq.set(0)
    }

    fun handle(ex: StubExchange, path: String) {
        if (path == "/payments/qr") return ex.json("""{"error":"NOT_FOUND"}""", 404)
        val student = ControlPlaneStub.userOf(ex) ?: return ex.json("""{"error":"UNAUTHORIZED"}""", 401)
        when {
            path == "/entitlements/redeem" && ex.method == "POST" -> ex.json("""{"error":"CODE_INVALID"}""", 400)
            path == "/payments/preview" && ex.method == "GET" -> {
                val (name, end) = term(LocalDate.now())
                ex.json("""{"priceText":"${yuan(PRICE_CENTS)}","priceCents":$PRICE_CENTS,"termName":"$name","termEnd":"$end","qrVersion":1,"payChannel":"qr"}""")
            }
            path == "/payments/orders" && ex.method == "POST" -> {
                val channel = if (ex.body.contains("\"alipay\"")) "alipay" else "qr"
                val n = seq.incrementAndGet()
                // a random-looking odd amount so payments can be told apart, as the app's hint says
                if (student.isBlank()) return ex.json("""{"error":"STUDENT_REQUIRED"}""", 400)
                val order = Order("PO" + System.currentTimeMillis() + "%04d".format(n), student, PRICE_CENTS + n % 50 + 1,
                    channel, Instant.now().plusSeconds(DEADLINE_SEC))
                orders[order.no] = order
                ex.json(orderJson(order, includeDeadline = true))
            }
            path.startsWith("/payments/orders/") && ex.method == "GET" -> {
                val order = orders[path.removePrefix("/payments/orders/")]?.takeIf { it.student == student }
                    ?: return ex.json("""{"error":"ORDER_NOT_FOUND"}""", 404)
                ex.json(orderJson(order, includeDeadline = false))
            }
        }
    }

    private fun orderJson(o: Order, includeDeadline: Boolean): String {
        val (name, end) = term(LocalDate.now())
        val status = if (Instant.now().isAfter(o.deadline)) "expired" else "pending"
        val payUrl = if (o.channel == "alipay") ""","payUrl":"https://support.example/pay.html?order=${o.no}"""" else ""
        return if (includeDeadline) {
            """{"orderNo":"${o.no}","amountText":"${yuan(o.amountCents)}","amountCents":${o.amountCents},"termName":"$name","termEnd":"$end","payDeadline":"${o.deadline}","qrVersion":1,"payChannel":"${o.channel}"$payUrl}"""
        } else {
            """{"orderNo":"${o.no}","status":"$status","amountText":"${yuan(o.amountCents)}","termName":"$name","termEnd":"$end"}"""
        }
    }

    private fun yuan(cents: Int) = "%d.%02d".format(cents / 100, cents % 100)

    /** Term the date falls in: spring term ends mid-July, autumn term ends mid-January. */
    private fun term(d: LocalDate): Pair<String, String> = when {
        d.monthValue in 2..7 -> "${d.year - 1}-${d.year}-2" to "${d.year}-07-15"
        d.monthValue >= 8 -> "${d.year}-${d.year + 1}-1" to "${d.year + 1}-01-20"
        else -> "${d.year - 1}-${d.year}-1" to "${d.year}-01-20"
    }
}
