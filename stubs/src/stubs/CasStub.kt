/*
 * Stand-in for the school's CAS sign-in (uaap; directly or through the WebVPN host name):
 * GET /cas/login gives the form with a one-time `lt` and `execution`; POST checks the password, sent
 * as Base64(3DES-ECB(password, key = first 8 bytes of lt three times)), against the seeded account,
 * then redirects to the service with a one-time ticket (the service address rewritten to the VPN
 * form when the sign-in came through the VPN) and remembers the browser with a CASTGC cookie, so a
 * later GET goes straight to the service. The course system redeems tickets with [consumeTicket].
 * Accounts: stubs/data/school-accounts.txt.
 */
package stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter

object CasStub : StubHandler {
    override val hosts = listOf("uaap.aufe.edu.cn", "uaap-aufe-edu-cn.vpn2.aufe.edu.cn")

    private class Ticket(val user: String, val service: String)

    private val random = SecureRandom()
    /** Issued login tickets (lt) → their execution value; each is good for one POST. */
    private val loginTickets = ConcurrentHashMap<String, String>()
    /** Ticket-granting cookies → user. */
    private val tgcs = ConcurrentHashMap<String, String>()
    private val serviceTickets = ConcurrentHashMap<String, Ticket>()

    override fun reset() {
        loginTickets.clear(); tgcs.clear(); serviceTickets.clear()
    }

    /** The user a service ticket was issued to, once; null for an unknown or used ticket or another service. */
    fun consumeTicket(ticket: String, serviceHost: String): String? =
        serviceTickets.remove(ticket)?.takeIf { it.service.contains(serviceHost) }?.user

    /** The user signed in to CAS in the browser of [ex] (CASTGC cookie), or null. */
    fun userOf(ex: StubExchange): String? = ex.cookies["CASTGC"]?.let { tgcs[it] }

    private fun token(n: Int) = (1..n).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)] }.joinToString("")

    override fun handle(ex: StubExchange) {
        val viaVpn = ex.host.endsWith(".vpn2.aufe.edu.cn")
        if (viaVpn && VpnStub.userOf(ex) == null) return ex.redirect(VpnStub.LOGIN_URL)
        if (ex.path != "/cas/login") return
        val service = ex.query["service"].orEmpty()
        val user = userOf(ex)
        when {
            ex.method == "GET" && user != null && service.isNotEmpty() -> redirectToService(ex, user, service, viaVpn)
            ex.method == "GET" -> loginPage(ex, service, "")
            else -> submit(ex, service, viaVpn)
        }
    }

    private fun redirectToService(ex: StubExchange, user: String, service: String, viaVpn: Boolean) {
        val st = "ST-${random.nextInt(900000) + 100000}-${token(20)}-cas"
        serviceTickets[st] = Ticket(user, service)
        val target = if (viaVpn) VpnStub.rewrite(service) else service
        ex.redirect(target + (if ('?' in target) "&" else "?") + "ticket=" + st)
    }

    private fun loginPage(ex: StubExchange, service: String, message: String) {
        val lt = "LT-${random.nextInt(90000) + 10000}-${token(24)}-cas"
        val execution = "e${random.nextInt(9) + 1}s1"
        loginTickets[lt] = execution
        val action = "/cas/login" + if (service.isNotEmpty()) "?service=" + java.net.URLEncoder.encode(service, "UTF-8") else ""
        ex.html("""<!DOCTYPE html><html><head><meta charset="UTF-8"/><title>统一身份认证平台</title></head><body>
<div class="login-box"><h2>统一身份认证</h2>
<form id="fm1" action="$action" method="post">
${if (message.isNotEmpty()) "<div id=\"msg\" class=\"errors\">$message</div>" else ""}
<input id="username" name="username" type="text" placeholder="学号/工号"/>
<input id="password" name="password" type="password" placeholder="密码"/>
<input type="hidden" name="lt" value="$lt"/>
<input type="hidden" name="execution" value="$execution"/>
<input type="hidden" name="_eventId" value="submit"/>
<input type="submit" name="submit" value="LOGIN"/>
</form></div></body></html>""")
    }

    private fun decrypt(cipherText: String, lt: String): String? = runCatching {
        val k8 = lt.toByteArray(Charsets.UTF_8).copyOf(8)
        val cipher = PaddedBufferedBlockCipher(DESedeEngine(), PKCS7Padding())
        cipher.init(false, KeyParameter(k8 + k8 + k8))
        val input = Base64.getDecoder().decode(cipherText)
        val out = ByteArray(cipher.getOutputSize(input.size))
        var len = cipher.processBytes(input, 0, input.size, out, 0)
        len += cipher.doFinal(out, len)
        String(out, 0, len, Charsets.UTF_8)
    }.getOrNull()

    private fun submit(ex: StubExchange, service: String, viaVpn: Boolean) {
        val f = ex.form
        val lt = f["lt"].orEmpty()
        val execution = loginTickets.remove(lt)
        if (execution == null || execution != f["execution"] || f["_eventId"] != "submit") {
            return loginPage(ex, service, "登录页面已过期，请重新登录")
        }
        val name = f["username"].orEmpty().trim()
        val password = decrypt(f["password"].orEmpty(), lt)
        val account = StubServer.data("school-accounts.txt").lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
            .firstOrNull { it[0] == name }
        if (account == null || password == null || account[1] != password) {
            return loginPage(ex, service, "用户名或密码错误")
        }
        val tgc = "TGT-${random.nextInt(900000) + 100000}-${token(30)}-cas"
        tgcs[tgc] = name
        ex.setCookie("CASTGC", tgc, "/cas")
        if (service.isEmpty()) ex.html("<html><body><h2>登录成功</h2><p>您已登录统一身份认证。</p></body></html>")
        else redirectToService(ex, name, service, viaVpn)
    }
}
