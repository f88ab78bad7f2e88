/*
 * Stand-in for the campus WebVPN portal (EasyConnect, https://vpn2.aufe.edu.cn): login_auth.csp hands out
 * a TWFID session with a fresh RSA key and CSRF code, login_psw.csp checks the RSA-encrypted
 * "password_csrf" of a seeded account (three failures ask for the picture code), rand_code.csp draws
 * that code. The sites behind the VPN (host names *.vpn2.aufe.edu.cn) ask [userOf] whether the TWFID
 * cookie of a request belongs to a signed-in session. Accounts: stubs/data/school-accounts.txt.
 */
package stubs

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.bouncycastle.crypto.encodings.PKCS1Encoding
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters

object VpnStub : StubHandler {
    override val hosts = listOf("vpn2.aufe.edu.cn")

    /** Where the portal sends a browser that has no signed-in session. */
    const val LOGIN_URL = "https://vpn2.aufe.edu.cn/por/login_psw.csp"

    private class Session(val twfId: String) {
        var key: RSAPrivateKey? = null
        var csrf = ""
        var randCode: String? = null
        @Volatile var user: String? = null
    }

    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, Session>()
    /** Failed password count per user name; from 3 on the picture code is asked for. */
    private val failures = ConcurrentHashMap<String, Int>()
    private val keyGen by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(1024, random) } }

    override fun reset() {
        sessions.clear(); failures.clear()
    }

    /** The student signed in to the VPN session whose TWFID cookie [ex] carries, or null. */
    fun userOf(ex: StubExchange): String? = ex.cookies["TWFID"]?.let { sessions[it]?.user }

    /** A plain http address as the portal rewrites it: http://a.b.c/x → http://a-b-c.vpn2.aufe.edu.cn:8118/x. */
    fun rewrite(url: String): String {
        val m = Regex("""^http://([^/:]+)(?::\d+)?(.*)$""").find(url) ?: return url
        val host = m.groupValues[1]
        if (host.endsWith(".vpn2.aufe.edu.cn")) return url
        return "http://${host.replace('.', '-')}.vpn2.aufe.edu.cn:8118${m.groupValues[2]}"
    }

    private fun xml(ex: StubExchange, body: String) =
        ex.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Auth>$body</Auth>", "text/xml; charset=utf-8")

    override fun handle(ex: StubExchange) {
        when (ex.path) {
            "/por/login_auth.csp" -> loginAuth(ex)
            "/por/login_psw.csp" -> if (ex.method == "POST") loginPsw(ex) else ex.html("<html><body>EasyConnect</body></html>")
            "/por/rand_code.csp" -> randCode(ex)
        }
    }

    /** A fresh key pair and CSRF code on the caller's session (a new one when it brings none). */
    private fun loginAuth(ex: StubExchange) {
        val s = ex.cookies["TWFID"]?.let { sessions[it] }
            ?: Session(UUID.randomUUID().toString().replace("-", "").take(16)).also { sessions[it.twfId] = it }
        val pair = synchronized(keyGen) { keyGen.generateKeyPair() }
        s.key = pair.private as RSAPrivateKey
        s.csrf = BigInteger(40, random).toString(16)
        ex.setCookie("TWFID", s.twfId)
        val pub = pair.public as RSAPublicKey
        xml(ex, "<Result>1</Result><Message>login auth success</Message><TwfID>${s.twfId}</TwfID>" +
            "<RSA_ENCRYPT_KEY>${pub.modulus.toString(16).uppercase()}</RSA_ENCRYPT_KEY>" +
            "<RSA_ENCRYPT_EXP>${pub.publicExponent}</RSA_ENCRYPT_EXP>" +
            "<CSRF_RAND_CODE>${s.csrf}</CSRF_RAND_CODE><RndImg>${if (s.randCode != null) 1 else 0}</RndImg>")
    }

    private fun decrypt(key: RSAPrivateKey, hex: String): String? = runCatching {
        val engine = PKCS1Encoding(RSAEngine())
        engine.init(false, RSAKeyParameters(true, key.modulus, key.privateExponent))
        val bytes = BigInteger(hex, 16).toByteArray().let { b ->
            val size = (key.modulus.bitLength() + 7) / 8
            when {
                b.size > size -> b.copyOfRange(b.size - size, b.size)
                b.size < size -> ByteArray(size - b.size) + b
                else -> b
            }
        }
        String(engine.processBlock(bytes, 0, bytes.size), Charsets.UTF_8)
    }.getOrNull()

    private fun loginPsw(ex: StubExchange) {
        val f = ex.form
        val s = ex.cookies["TWFID"]?.let { sessions[it] }
        val key = s?.key
        if (s == null || key == null) {
            return xml(ex, "<Result>0</Result><Message>session timeout, please login again</Message><ErrorCode>20021</ErrorCode>")
        }
        val name = f["svpn_name"].orEmpty()
        if (failures.getOrDefault(name, 0) >= 3) {
            val code = s.randCode
            if (f["svpn_rand_code"].isNullOrEmpty() || code == null) {
                return xml(ex, "<Result>0</Result><Message>maybe attacked, please enter the characters in the picture</Message><ErrorCode>20041</ErrorCode>")
            }
            s.randCode = null
            if (!f["svpn_rand_code"].equals(code, ignoreCase = true)) {
                return xml(ex, "<Result>0</Result><Message>The characters are incorrect</Message><ErrorCode>20023</ErrorCode>")
            }
        }
        val plain = decrypt(key, f["svpn_password"].orEmpty())
        // One key and CSRF code per login_auth: a second try must fetch new ones.
        s.key = null
        if (plain == null || f["svpn_req_randcode"] != s.csrf || !plain.endsWith("_${s.csrf}")) {
            return xml(ex, "<Result>0</Result><Message>Invalid request, maybe attacked</Message><ErrorCode>20041</ErrorCode>")
        }
        val password = plain.removeSuffix("_${s.csrf}")
        val account = StubServer.data("school-accounts.txt").lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
            .firstOrNull { it[0] == name }
        if (account == null || account[2] != password) {
            failures.merge(name, 1, Int::plus)
            return xml(ex, "<Result>0</Result><Message>Invalid username or password!</Message><ErrorCode>20004</ErrorCode>")
        }
        failures.remove(name)
        s.user = name
        xml(ex, "<Result>1</Result><Message>auth success</Message><TwfID>${s.twfId}</TwfID><Note>login success</Note>")
    }

    /** The picture code of the caller's session, as a PNG. */
    private fun randCode(ex: StubExchange) {
        val s = ex.cookies["TWFID"]?.let { sessions[it] } ?: return ex.send(403, "no session")
        val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        s.randCode = code
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 80, 30)
            color = Color.DARK_GRAY; font = Font(Font.MONOSPACED, Font.BOLD, 20)
            drawString(code, 10, 22); dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        ex.sendBytes(200, out.toByteArray(), "image/png")
    }
}
