/*
 * Logs a student into the school course system in two stages on a background thread and reports
 * the outcome through LoginCallback. loginToSchool first runs performEcLogin, which reads an XML
 * challenge from the VPN portal, RSA-encrypts the password joined with the CSRF code, and on
 * success stores the TWFID cookie in NetworkManager. Only after that does it run performUaapLogin,
 * which reads lt and execution from the CAS page and posts a 3DES-encrypted password. Both stages
 * share NetworkManager.loginClient, and each returns a StepResult whose network and needCaptcha
 * flags decide which callback fires. When the portal asks for a captcha, the image goes to
 * onCaptchaRequired, and a later call that passes the typed code as captcha resubmits it.
 */
package com.peldalia.qiangke.respository

import android.util.Log
import com.peldalia.qiangke.CryptoUtils
import com.peldalia.qiangke.network.NetworkManager
import java.io.IOException
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * 登录仓库 — 两步登录
 *
 *   1. EC 登录 (/por/login_psw.csp) — RSA 加密密码，拿 TWFID
 *   2. UAAP CAS 登录 — 3DES 加密教务密码
 *
 * 使用 [NetworkManager.loginClient] 发送请求
 */
class LoginRepository {

    /**
     * The service parameter in UAAP_LOGIN_URL sends CAS back to the jwcxk2 host, which is why the
     * UAAP success checks look for that host or a ticket. UA is sent on every request.
     */
    companion object {
        private const val TAG = "QiangKe-Login"
        private const val SERVER_URL = "https://vpn2.aufe.edu.cn"
        private const val UAAP_LOGIN_URL =
            "http://uaap-aufe-edu-cn.vpn2.aufe.edu.cn:8118/cas/login?service=http%3A%2F%2Fjwcxk2.aufe.edu.cn%2Fj_spring_cas_security_check"
        private const val UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    }

    // ─── 公开回调 ────────────────────────────────────────────────────

    interface LoginCallback {
        /**
         * redirectUrl is the final URL from performUaapLogin: the redirect or ticket URL, or the
         * course host that was reached directly.
         */
        fun onLoginSuccess(redirectUrl: String)
        /**
         * reason is a message ready to show to the user, taken from a StepResult or an exception.
         */
        fun onLoginFailed(reason: String)
        fun onNetworkError(error: String)
        /** VPN 登录需要图形验证码时回调 */
        fun onCaptchaRequired(captchaBytes: ByteArray) {}
    }

    /** 暂存等待 UI 输入验证码的回调 */
    @Volatile private var pendingCaptchaCallback: LoginCallback? = null

    // ─── 于工作线程执行，登录结果通过回调返回 ────────────────────────

    fun loginToSchool(studentId: String, rawPassword: String, vpnPassword: String = "", callback: LoginCallback, captcha: String = "") {
        // A blank VPN password falls back to the school password, so users whose two passwords are
        // the same enter only one.
        val ecPassword = vpnPassword.ifEmpty { rawPassword }
        if (captcha.isEmpty()) pendingCaptchaCallback = callback
        // Each call starts a new plain thread, and every callback runs on that thread rather than
        // the main thread, so UI code must switch threads itself.
        Thread {
            try {
                // 锁定 VPN2 模式
                NetworkManager.isVPN2Active = true
                // 先重置过期标志
                NetworkManager.resetExpiryFlag()
                // ── 第一步：EC 登录获取 TWFID ──
                val ecResult = performEcLogin(studentId, ecPassword, captcha)
                // The checks run in this order. A captcha demand with no captcha supplied fetches
                // the image. A captcha demand with a code supplied means the typed code was
                // rejected. Any other failure is routed by the network flag.
                if (!ecResult.ok) {
                    if (ecResult.needCaptcha && captcha.isEmpty()) {
                        val captchaBytes = fetchCaptchaImage()
                        if (captchaBytes != null) {
                            callback.onCaptchaRequired(captchaBytes)
                        } else {
                            callback.onLoginFailed("VPN 登录需要验证码，但获取验证码图片失败，请稍后重试")
                        }
                        // Returning from the lambda ends the thread, so the UAAP stage never runs
                        // without a VPN session.
                        return@Thread
                    }
                    if (ecResult.needCaptcha) {
                        callback.onLoginFailed("验证码错误，请重新输入")
                        return@Thread
                    }
                    if (ecResult.network) callback.onNetworkError(ecResult.message)
                    else callback.onLoginFailed(ecResult.message)
                    return@Thread
                }

                // EC 登录成功，标记 VPN2 已认证
                NetworkManager.isVPN2Authenticated = true

                // ── 第二步：UAAP CAS 登录 ──
                val uaapResult = performUaapLogin(studentId, rawPassword)
                if (uaapResult.ok) {
                    // The stored callback is cleared only on full success; a failed attempt keeps
                    // it.
                    pendingCaptchaCallback = null
                    callback.onLoginSuccess(uaapResult.message)
                } else if (uaapResult.network) {
                    callback.onNetworkError(uaapResult.message)
                } else {
                    callback.onLoginFailed(uaapResult.message)
                }
            } catch (e: IOException) {
                Log.e(TAG, "登录网络异常", e)
                callback.onNetworkError(e.message ?: "网络异常")
            } catch (e: Exception) {
                Log.e(TAG, "登录异常", e)
                callback.onLoginFailed(e.message ?: "登录失败")
            }
        }.start()
    }

    // ─── 获取 EasyConnect 验证码图片 ─────────────────────────────────

    private fun fetchCaptchaImage(): ByteArray? {
        return try {
            // Without a TWFID cookie the image is not requested, and the caller reports that the
            // captcha could not be fetched.
            val twfID = NetworkManager.getCookie("TWFID") ?: return null
            val request = Request.Builder()
                .url("$SERVER_URL/por/rand_code.csp")
                .header("User-Agent", UA)
                .header("Cookie", "TWFID=$twfID")
                .get()
                .build()
            NetworkManager.loginClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes()
                Log.d(TAG, "验证码图片: HTTP=${response.code} ${bytes?.size ?: 0} bytes type=${response.header("Content-Type")}")
                // An empty body counts as failure, the same as a non-2xx status.
                if (bytes?.isNotEmpty() == true) bytes else null
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so the caller only ever sees null.
            Log.e(TAG, "获取验证码失败", e)
            null
        }
    }

    // ─── 第一步：EasyConnect 登录 ───────────────────────────────────

    private fun performEcLogin(
        studentId: String,
        ecPassword: String,
        captcha: String = ""
    ): StepResult {
        val client = NetworkManager.loginClient

        // Step 1: 获取认证参数
        Log.d(TAG, "EC Step 1: GET login_auth.csp")
        val authReq = Request.Builder()
            .url("$SERVER_URL/por/login_auth.csp?apiversion=1")
            .header("User-Agent", UA)
            .header("Accept", "*/*")
            .get()
            .build()

        // The return inside use exits performEcLogin and closes the response. A non-2xx status is
        // flagged as network so the user is not told the password is wrong.
        val authBody = client.newCall(authReq).execute().use { response ->
            if (!response.isSuccessful) return StepResult(false, "VPN 认证服务异常 (HTTP ${response.code})", network = true)
            response.body?.string() ?: ""
        }
        if (authBody.isEmpty()) return StepResult(false, "VPN 认证服务无响应", network = true)

        // Each field is read by regex, and a missing tag yields "".
        val twfID = parseXmlField(authBody, "TwfID")
        val pubKeyHex = parseXmlField(authBody, "RSA_ENCRYPT_KEY")
        val pubExpHex = parseXmlField(authBody, "RSA_ENCRYPT_EXP")
        val csrfCode = parseXmlField(authBody, "CSRF_RAND_CODE")
        Log.d(TAG, "EC 参数: TwfID=${twfID.take(16)}..., CSRF=${csrfCode}")

        // The CSRF code is not checked here. If it is missing, the RSA plaintext becomes the
        // password plus a trailing underscore.
        if (twfID.isEmpty() || pubKeyHex.isEmpty() || pubExpHex.isEmpty()) {
            // When key fields are missing, the body text tells a risk-control block (captcha
            // needed) apart from a malformed reply.
            if (authBody.contains("maybe attacked") || authBody.contains("CAPTCHA")) {
                return StepResult(false, "VPN 登录需要验证码，请稍后重试", needCaptcha = true)
            }
            return StepResult(false, "VPN 服务返回异常，缺少认证参数", network = true)
        }

        // Step 2: RSA 加密密码并登录
        val rsaAuth = CryptoUtils.encryptByRSA("${ecPassword}_${csrfCode}", pubKeyHex, pubExpHex)
        // CryptoUtils signals failure with an empty string. This is reported as a login failure,
        // not a network error.
        if (rsaAuth.isEmpty()) return StepResult(false, "VPN 密码加密失败")

        // svpn_rand_code is empty on the first attempt and carries the typed captcha on a retry.
        val pswBody = FormBody.Builder()
            .add("svpn_rand_code", captcha)
            .add("mitm", "")
            .add("svpn_req_randcode", csrfCode)
            .add("svpn_name", studentId)
            .add("svpn_password", rsaAuth)
            .build()

        val pswReq = Request.Builder()
            .url("$SERVER_URL/por/login_psw.csp?anti_replay=1&encrypt=1&type=cs")
            .post(pswBody)
            .header("User-Agent", UA)
            .header("Accept", "*/*")
            .header("Origin", SERVER_URL)
            .header("Referer", "$SERVER_URL/")
            .build()

        Log.d(TAG, "EC Step 2: POST login_psw.csp")
        // The body is read whatever the HTTP status, because the verdict below comes only from its
        // text.
        val pswBody2 = client.newCall(pswReq).execute().use { response ->
            val text = response.body?.string() ?: ""
            Log.d(TAG, "EC Step2 响应: HTTP=${response.code} bodyLen=${text.length} body=${text.take(500)}")
            text
        }

        // 判断登录结果
        return when {
            // The order matters. Success markers are checked first. Next comes the bad-password
            // text, where any risk-control marker upgrades it to a captcha demand. Then come the
            // risk-control markers alone, and anything else is a generic failure.
            pswBody2.contains("<Result>1</Result>") || pswBody2.contains("login success") -> {
                // 登录成功，保存 TWFID
                NetworkManager.setCookie("TWFID", twfID, "vpn2.aufe.edu.cn")
                Log.d(TAG, "EC 登录成功，已写入 TWFID")
                StepResult(true, "ok")
            }
            pswBody2.contains("Invalid username or password") -> {
                // 区分：真"密码错误"（可能是 VPN 与教务密码不同）
                if (pswBody2.contains("maybe attacked") || pswBody2.contains("20041") ||
                    pswBody2.contains("brute-force") || pswBody2.contains("20023") ||
                    pswBody2.contains("characters are incorrect")) {
                    // 风控错误 — 需要验证码
                    Log.w(TAG, "EC 触发风控(brute-force/maybe attacked)，需要图形验证码")
                    StepResult(false, "VPN 登录需要验证码", needCaptcha = true)
                } else {
                    StepResult(
                        false,
                        "VPN 密码验证失败：若 VPN（EasyConnect）密码与教务密码不同，请点「网络设置（可选）」单独填写 VPN 密码",
                        needCaptcha = false
                    )
                }
            }
            pswBody2.contains("maybe attacked") || pswBody2.contains("20041") ||
                pswBody2.contains("brute-force") || pswBody2.contains("20023") ||
                pswBody2.contains("characters are incorrect") -> {
                Log.w(TAG, "EC 触发风控，需要图形验证码")
                StepResult(false, "VPN 登录需要验证码", needCaptcha = true)
            }
            else -> {
                Log.w(TAG, "EC 登录失败，未知响应: ${pswBody2.take(300)}")
                StepResult(false, "VPN 登录失败")
            }
        }
    }

    // ─── 第二步：UAAP CAS 登录 ──────────────────────────────────────

    private fun performUaapLogin(studentId: String, rawPassword: String): StepResult {
        /** 保存 CAS 登录页的 URL 和 HTML */
        data class CasPage(val url: HttpUrl, val html: String)

        val client = NetworkManager.loginClient

        // Step 1: GET 登录页，获取 lt 和 execution
        Log.d(TAG, "UAAP Step 1: GET CAS 登录页")
        val getReq = Request.Builder()
            .url(UAAP_LOGIN_URL)
            .header("User-Agent", UA)
            .get()
            .build()

        // A 3xx status is accepted as well as 2xx. The URL taken is the one on response.request,
        // not the one first requested.
        val (finalUrl, htmlBody) = client.newCall(getReq).execute().use { response ->
            if (!response.isSuccessful && response.code !in 300..399) {
                return StepResult(false, "教务登录页异常 (HTTP ${response.code})", network = true)
            }
            // request.url 为最终 URL
            CasPage(response.request.url, response.body?.string() ?: "")
        }

        // 已经拿到 ticket，直接登录成功
        if (finalUrl.queryParameter("ticket") != null || finalUrl.host.startsWith("jwcxk2")) {
            Log.d(TAG, "UAAP CAS 单点直通: ${finalUrl.toString()}")
            return StepResult(true, finalUrl.toString())
        }

        if (htmlBody.isEmpty()) return StepResult(false, "教务登录页无响应", network = true)

        // 解析 lt 和 execution — 先用正则，未匹配再用 Jsoup
        val ltRaw = Regex("""name="lt"\s+value="(.*?)"""").find(htmlBody)?.groupValues?.get(1)
            ?: parseHiddenField(htmlBody, "lt")
        val executionRaw = Regex("""name="execution"\s+value="(.*?)"""").find(htmlBody)?.groupValues?.get(1)
            ?: parseHiddenField(htmlBody, "execution")

        Log.d(TAG, "UAAP lt=${ltRaw.take(24)}... execution=$executionRaw")
        if (ltRaw.isEmpty()) return StepResult(false, "未获取到登录票据(LT)")
        if (executionRaw.isEmpty()) return StepResult(false, "未获取到执行令牌(execution)")

        // Step 2: 3DES 加密密码並 POST
        val encPwd = CryptoUtils.encryptByTripleDESEcb(rawPassword, ltRaw)
        if (encPwd.isEmpty()) {
            return StepResult(false, "教务密码加密失败")
        }

        val postBody = FormBody.Builder()
            .add("username", studentId)
            .add("password", encPwd)
            .add("lt", ltRaw)
            .add("execution", executionRaw)
            .add("_eventId", "submit")
            .add("submit", "LOGIN")
            .build()

        val postReq = Request.Builder()
            .url(UAAP_LOGIN_URL)
            .header("User-Agent", UA)
            .header("Referer", UAAP_LOGIN_URL)
            .post(postBody)
            .build()

        Log.d(TAG, "UAAP Step 2: POST CAS 登录")
        // The code inside use only logs diagnostics. The URL string and body it returns drive the
        // decision below.
        val (finalUrl2, body2) = client.newCall(postReq).execute().use { response ->
            val text = response.body?.string() ?: ""
            val url = response.request.url.toString()
            Log.d(TAG, "UAAP 最终 URL=$url HTTP=${response.code} bodyLen=${text.length}")
            // 诊断：响应仍含 lt 字段时告警
            if (text.contains("lt")) Log.w(TAG, "UAAP 响应仍含 lt 字段（可能登录被拒回登录页）")
            // 诊断：如果返回 200 且 URL 仍是 CAS 登录页，登录已被拒绝
            if (response.code == 200 && url.contains("cas/login") && !url.contains("ticket=")) {
                Log.w(TAG, "UAAP 停留在 CAS 页未跳转，可能：密码错误/验证码/风控")
                Log.w(TAG, "CAS 页面错误信息：${parseErrorMessage(text)}")
            }
            url to text
        }

        // 用户名或密码错误
        if (body2.contains("Invalid username or password") || body2.contains("用户名或密码错误")) {
            return StepResult(false, "用户名或密码错误，请检查后重试")
        }

        // 成功：被跳转到 XK URL 或包含关键页面内容
        return when {
            // Success is judged by the final URL first and by page markers second. Otherwise the
            // message is pulled from the page by parseErrorMessage.
            finalUrl2.contains("jwcxk2") || finalUrl2.contains("ticket=") -> {
                Log.d(TAG, "UAAP 登录成功")
                StepResult(true, finalUrl2)
            }
            body2.contains("courseSelect") || body2.contains("j_spring_cas_security_check") -> {
                Log.d(TAG, "UAAP 登录成功（页面特征）")
                StepResult(true, finalUrl2)
            }
            else -> {
                val msg = parseErrorMessage(body2)
                StepResult(false, msg)
            }
        }
    }

    // ─── 工具方法 ───────────────────────────────────────────────────

    private data class StepResult(
        val ok: Boolean,
        val message: String,
        val network: Boolean = false,
        val needCaptcha: Boolean = false
    )

    /**
     * The tag goes into the pattern unescaped. The capture stops at the first '<', so content that
     * begins with markup yields "".
     */
    private fun parseXmlField(xml: String, tag: String): String {
        val regex = Regex("<$tag>([^<]*)</$tag>")
        return regex.find(xml)?.groupValues?.get(1)?.trim() ?: ""
    }

    private fun parseHiddenField(html: String, name: String): String {
        return try {
            val doc: Document = Jsoup.parse(html)
            // When no input matches, attr returns "", which performUaapLogin then rejects.
            doc.select("input[name=$name]").attr("value")
        } catch (e: Exception) { "" }
    }

    /**
     * The selectors are tried in order and the first non-empty text wins, with runs of whitespace
     * collapsed. If nothing matches or parsing throws, the default bad-password message is
     * returned.
     */
    private fun parseErrorMessage(html: String): String {
        val default = "用户名或密码错误，请检查后重试"
        return try {
            val doc: Document = Jsoup.parse(html)
            val selectors = listOf("#msg", "#msg.errors", "#loginMessage", ".errors", ".alert", ".alert-danger")
            var msg = ""
            for (sel in selectors) {
                val text = doc.select(sel).first()?.text()?.trim() ?: ""
                if (text.isNotEmpty()) { msg = text; break }
            }
            msg.replace(Regex("\\s+"), " ").trim().ifEmpty { default }
        } catch (e: Exception) { default }
    }
}
