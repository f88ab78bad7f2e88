/*
 * Stand-in for the servers the app talks to and that can't be had here (the school's course system,
 * its CAS sign-in and WebVPN, the campus services, the control plane, the update manifests).
 * One in-process server on this machine's ports 80, 8118 (http) and 443 (https) that dispatches on
 * the Host header; each handler file says at its top which server it stands in for. The host names
 * reach it through stubs/hosts (-Djdk.net.hosts.file), https through a self-signed certificate that
 * the build makes with keytool (target/stubs/stubs.jks, trusted through javax.net.ssl.trustStore).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A stand-in server: answers the requests of one or more host names and keeps its state in memory. */
interface StubHandler {
    /** Host names (without port) this handler answers. */
    val hosts: List<String>
    /** Back to the seeded state. */
    fun reset() {}
    fun handle(ex: StubExchange)
}

object StubServer {
    val handlers: List<StubHandler> = listOf(
        VpnStub, CasStub, JwcStub, CampusCardStub, ElectricityStub, RepairStub, DoorStub,
        LaborStub, AacStub, ControlPlaneStub, UpdateStub,
    )
    private val byHost: Map<String, StubHandler> by lazy {
        handlers.flatMap { h -> h.hosts.map { it.lowercase() to h } }.toMap()
    }
    private val servers = mutableListOf<HttpServer>()
    @Volatile private var started = false

    /** Starts the server once per class loader; a port that another run holds is left to it. */
    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        for (port in listOf(80, 8118)) {
            try {
                servers += HttpServer.create(InetSocketAddress("127.0.0.1", port), 64).apply { bind(this) }
            } catch (e: BindException) {
                System.err.println("stubs: port $port is taken, using the server already there")
            }
        }
        try {
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            servers += https.apply { bind(this) }
        } catch (e: BindException) {
            System.err.println("stubs: port 443 is taken, using the server already there")
        }
        servers.forEach { it.executor = pool; it.start() }
    }

    /** Every handler back to its seeded state. */
    fun reset() = handlers.forEach { it.reset() }

    private fun bind(server: HttpServer) {
        server.createContext("/") { http ->
            val ex = StubExchange(http)
            try {
                val handler = byHost[ex.host]
                if (handler == null) ex.send(404, "no stand-in for host ${ex.host}") else handler.handle(ex)
            } catch (t: Throwable) {
                t.printStackTrace()
                if (!ex.sent) ex.send(500, t.toString())
            } finally {
                if (!ex.sent) ex.send(404, "not found: ${ex.method} ${ex.path}")
                http.close()
            }
        }
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("stubs.keystore", "target/stubs/stubs.jks"))
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** A small data file of stubs/data, read as text. */
    fun data(name: String): String = File(System.getProperty("stubs.data", "stubs/data"), name).readText()
}

/** One request and its answer. */
class StubExchange(val http: HttpExchange) {
    val method: String = http.requestMethod.uppercase()
    val host: String = (http.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val path: String = http.requestURI.rawPath
    val query: Map<String, String> = parseForm(http.requestURI.rawQuery)
    val body: String by lazy { http.requestBody.readBytes().toString(Charsets.UTF_8) }
    /** Form fields of a urlencoded body (empty for other bodies). */
    val form: Map<String, String> by lazy {
        val type = header("Content-Type") ?: ""
        if (type.contains("json") || type.contains("multipart")) emptyMap() else parseForm(body)
    }
    /** Query and form fields together (form wins). */
    val params: Map<String, String> get() = query + form
    val cookies: Map<String, String> by lazy {
        (http.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(';') }
            .mapNotNull { c -> c.trim().takeIf { '=' in it }?.let { it.substringBefore('=') to it.substringAfter('=') } }
            .toMap()
    }
    var sent = false
        private set

    fun header(name: String): String? = http.requestHeaders.getFirst(name)

    fun setCookie(name: String, value: String, path: String = "/") {
        http.responseHeaders.add("Set-Cookie", "$name=$value; Path=$path")
    }

    fun send(code: Int, body: String, type: String = "text/plain; charset=utf-8", headers: Map<String, String> = emptyMap()) =
        sendBytes(code, body.toByteArray(Charsets.UTF_8), type, headers)

    fun sendBytes(code: Int, bytes: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> http.responseHeaders.add(k, v) }
        http.responseHeaders.set("Content-Type", type)
        val empty = code == 204 || code == 304 || method == "HEAD"
        http.sendResponseHeaders(code, if (empty) -1 else bytes.size.toLong())
        if (!empty) http.responseBody.use { it.write(bytes) }
        sent = true
    }

    fun html(body: String, code: Int = 200) = send(code, body, "text/html; charset=utf-8")
    fun json(body: String, code: Int = 200, headers: Map<String, String> = emptyMap()) =
        send(code, body, "application/json; charset=utf-8", headers)

    fun redirect(location: String, code: Int = 302) = send(code, "", headers = mapOf("Location" to location))
}

fun parseForm(raw: String?): Map<String, String> =
    if (raw.isNullOrEmpty()) emptyMap()
    else raw.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
