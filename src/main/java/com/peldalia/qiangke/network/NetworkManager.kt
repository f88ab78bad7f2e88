/*
 * Builds the app's shared HTTP stack, in which one cookie jar feeds a login client that follows
 * redirects and an API client that does not. The API client's interceptors add a User-Agent and a
 * Referer, then check each response for a bounce to a login page. Retrofit services on the API
 * client reach the direct and vpn2-proxied hosts for CAS and the course system, plus the VPN
 * itself, all returning raw strings. Callers set the VPN flags that steer the Referer host, and
 * onSessionExpired fires at most once until clearCookies or resetExpiryFlag clears the expiry
 * flag.
 */
package com.peldalia.qiangke.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

object NetworkManager {

    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Read by refererInterceptor on every matching request, so changing it affects only requests
     * that reach that interceptor afterwards.
     */
    @Volatile var isVPN2Active = false
    @Volatile var isVPN2Authenticated = false

    private val cookieJar = SmartCookieJar()

    private val userAgentInterceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        // Fills the header only when it is missing or blank, so a User-Agent set by the caller is
        // kept.
        if (request.header("User-Agent").isNullOrBlank()) {
            builder.header("User-Agent", USER_AGENT)
        }
        chain.proceed(builder.build())
    }

    private val refererInterceptor = Interceptor { chain ->
        val request = chain.request()
        val urlStr = request.url.toString()
        // Plain substring test on the whole URL, query included, so any URL holding "courseSelect"
        // or "student/" anywhere gets a Referer.
        if (urlStr.contains("courseSelect") || urlStr.contains("student/")) {
            val refererPath = if (isVPN2Active) {
                "/student/courseSelect/courseSelect/index"
            } else {
                "/student/courseSelect/courseSelect/index"
            }
            val baseUrl = if (isVPN2Active) {
                "http://jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn:8118"
            } else {
                "http://jwcxk2.aufe.edu.cn:8118"
            }
            // header() replaces any Referer the caller set, and the host part follows
            // isVPN2Active, for example the vpn2 host when it is true.
            val newRequest = request.newBuilder()
                .header("Referer", "$baseUrl$refererPath")
                .build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }

    /**
     * 会话过期嗅探拦截器
     * 
     * 当正常的 HTTP 请求交互时，如果目标服务器丢弃了会话
     * 并将我们踢回登录页，这里通过状态码、Location、URL 或响应体中的特征检测到，
     * 并通过回调通知应用层需要重连。
     */
    private val sessionSniffInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)

        // 每次会话只通知一次
        if (!expiryNotified && isVpnLoginPage(response)) {
            expiryNotified = true
            Log.w("NetworkManager", "检测到会话过期（被踢回登录页）")
            // The callback runs on the thread executing the call, inside the chain, before the
            // response reaches the caller.
            onSessionExpired?.invoke()
        }

        // The response is returned unchanged, so the caller still receives the login page or
        // redirect.
        response
    }
    
    // 用于防抖的标记
    @Volatile private var expiryNotified = false

    @Volatile var onSessionExpired: (() -> Unit)? = null

    /**
     * Follows redirects so login flows can walk CAS and VPN redirect chains; it has no sniff
     * interceptor, so login pages seen here never trigger onSessionExpired.
     */
    val loginClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(userAgentInterceptor)
        .build()

    /**
     * Redirects are off so a 3xx reaches sessionSniffInterceptor with its Location header intact;
     * interceptors run in the order added: User-Agent, Referer, then sniff.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(userAgentInterceptor)
        .addInterceptor(refererInterceptor)
        .addInterceptor(sessionSniffInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build()

    private val casRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://uaap.aufe.edu.cn/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val casService: CasWebService = casRetrofit.create(CasWebService::class.java)

    private val casVpn2Retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://uaap-aufe-edu-cn.vpn2.aufe.edu.cn:8118/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val casServiceFallback: CasWebService = casVpn2Retrofit.create(CasWebService::class.java)

    private val jwcInternal: Retrofit = Retrofit.Builder()
        .baseUrl("http://jwcxk2.aufe.edu.cn:8118/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val jwcService: JwcWebService = jwcInternal.create(JwcWebService::class.java)

    private val jwcVPN2: Retrofit = Retrofit.Builder()
        .baseUrl("http://jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn:8118/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val jwcServiceFallback: JwcWebService = jwcVPN2.create(JwcWebService::class.java)

    private val vpnRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://vpn2.aufe.edu.cn/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val vpnService: VpnWebService = vpnRetrofit.create(VpnWebService::class.java)

    /**
     * True when the jar reports no active cookie.
     */
    val sessionCookiesEmpty: Boolean get() = !cookieJar.hasActiveCookie()

    /** 供其他模块直接复用带共享 Cookie 和拦截器的 OkHttpClient */
    val httpClient: OkHttpClient get() = okHttpClient

    fun setCookie(name: String, value: String, domain: String) {
        cookieJar.setCookie(name, value, domain)
    }

    fun getCookie(name: String): String? = cookieJar.getCookie(name)

    fun clearCookies() {
        cookieJar.clear()
        // Also clears the VPN flags and the expiry flag, so the next detected expiry notifies
        // again.
        isVPN2Active = false
        isVPN2Authenticated = false
        expiryNotified = false
    }

    fun resetExpiryFlag() {
        // Call after reconnecting so a later expiry can be reported once more.
        expiryNotified = false
    }

    /**
     * 发送一次轻量 HTTP 请求以维持/刷新 VPN Session
     *
     * 通过 loginClient 携带现有 Cookie 请求 VPN 认证端点，
     * 正文含 <TwfID> 时视为会话有效。
     * @return true 表示 VPN Session 仍有效，false 表示已失效或请求失败
     */
    fun heartbeat(): Boolean {
        return try {
            val request = Request.Builder()
                .url("https://vpn2.aufe.edu.cn/por/login_auth.csp?apiversion=1")
                .get()
                .build()
            // Uses loginClient so existing cookies are sent and redirects are followed; use closes
            // the response after the body is read.
            loginClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // 有效会话返回含 <TwfID> 的内容
                body != null && body.contains("<TwfID>")
            }
        } catch (e: Exception) {
            Log.w("NetworkManager", "心跳失败: ${e.message}")
            false
        }
    }

    enum class VpnProbeResult { REACHABLE, UNREACHABLE }

    /**
     * Built on first use with short timeouts, and callTimeout caps the whole call at 6 seconds; it
     * sets no cookie jar, so session cookies are neither sent nor stored.
     */
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .addInterceptor(userAgentInterceptor)
            .build()
    }

    fun webVpnProbe(): VpnProbeResult {
        return try {
            val request = Request.Builder()
                .url("https://vpn2.aufe.edu.cn/por/login_auth.csp?apiversion=1")
                .get()
                .build()
            // The body is read and dropped; any HTTP status counts as REACHABLE, and only
            // exceptions such as timeouts or connection failures give UNREACHABLE.
            probeClient.newCall(request).execute().use { response ->
                response.body?.string()
            }
            VpnProbeResult.REACHABLE
        } catch (e: Exception) {
            Log.w("NetworkManager", "预告探测失败: ${e.message}")
            VpnProbeResult.UNREACHABLE
        }
    }

    private fun isVpnLoginPage(response: Response): Boolean {
        val code = response.code
        val url = response.request.url.toString()
        val location = response.header("Location").orEmpty()

        // A redirect is judged by its Location alone: a 302 to ".../cas/login?service=..." gives
        // true, and a 302 elsewhere gives false without looking at the body.
        if (code in 300..399) {
            return location.contains("/cas/login") ||
                location.contains("/por/login_psw.csp") ||
                location.contains("/por/login_auth.csp")
        }

        // A response whose request URL is itself a VPN login page counts as one whatever its body
        // holds.
        if (url.contains("/por/login_auth.csp") || url.contains("/por/login_psw.csp")) {
            return true
        }

        val body = try {
            // peekBody copies at most 4096 bytes without consuming the body, so the caller can
            // still read it in full; a read failure counts as not a login page.
            response.peekBody(4096L).string().trimStart()
        } catch (_: Exception) {
            return false
        }

        return isLoginPageBody(body)
    }

    internal fun isLoginPageBody(html: String): Boolean {
        // Scripts are removed first so keywords inside inline JavaScript are ignored; a script cut
        // off by the 4096-byte peek has no closing tag and is not removed.
        val cleaned = html.trimStart()
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")

        // Needs "<form" plus one marker, for example "<form><input name='svpn_name'>" gives true,
        // while a marker with no form tag gives false.
        val hasLoginForm = cleaned.contains("<form", ignoreCase = true) &&
            (cleaned.contains("name=\"svpn_name\"", ignoreCase = true) ||
                cleaned.contains("name='svpn_name'", ignoreCase = true) ||
                cleaned.contains("svpn_password", ignoreCase = true) ||
                cleaned.contains("j_spring_cas_security_check", ignoreCase = true) ||
                cleaned.contains("/cas/login", ignoreCase = true))

        return hasLoginForm
    }
}
