/*
 * Logs a student into the campus VPN through two chained asynchronous HTTP calls. loginToVpn
 * fetches an XML reply holding a session id, an RSA key, an exponent and a random code, then
 * encrypts the password joined to that code through CryptoUtils and hands the result to
 * doVpnLogin. doVpnLogin posts a form with the session id as a cookie and sorts the reply by
 * substring checks into one of the VpnLoginCallback methods. Only the parameters passed between
 * the two steps carry state, and each callback runs on an OkHttp worker thread rather than the
 * Android main thread.
 */
package com.peldalia.qiangke.respository

import android.util.Log
import com.peldalia.qiangke.CryptoUtils
import com.peldalia.qiangke.network.NetworkManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

/**
 * Has no fields, so one instance can run several logins at once without them sharing anything.
 */
class VpnLoginRepository {

    companion object {
        private const val TAG = "QiangKe-VPN"
        /**
         * A mobile browser identity string sent as User-Agent on both the auth GET and the login
         * POST.
         */
        private const val UA = "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        private const val VPN_AUTH_URL = "https://vpn2.aufe.edu.cn/por/login_auth.csp?apiversion=1"
        private const val VPN_LOGIN_URL = "https://vpn2.aufe.edu.cn/por/login_psw.csp?anti_replay=1&encrypt=1&type=cs"
    }

    // ================================================================
    // 登录回调
    // ================================================================

    interface VpnLoginCallback {
        /** VPN 登录完成 */
        fun onSuccess()
        /** VPN 登录失败 */
        fun onFailed(reason: String)
        /** 需要验证码 */
        fun onCaptchaRequired()
        /** 网络错误 */
        fun onNetworkError(error: String)
    }

    // ================================================================
    // 主入口
    // ================================================================

    /**
     * 登录 VPN：
     *
     * Step 1: GET https://vpn2.aufe.edu.cn/por/login_auth.csp?apiversion=1
     *   → 获取 TwfID、RSA_ENCRYPT_KEY、RSA_ENCRYPT_EXP、CSRF_RAND_CODE
     *
     * Step 2: 本地 RSA 加密 (password + "_" + CSRF_RAND_CODE)
     *   → 注意：不是 studentId！是 CSRF_RAND_CODE（从Step1返回值里解析的）
     *
     * Step 3: POST login_psw.csp with加密后的密码
     *
     * @param studentId  学号（用作 VPN 用户名）
     * @param vpnPassword VPN 密码
     * @param callback   登录结果回调
     */
    fun loginToVpn(
        studentId: String,
        vpnPassword: String,
        callback: VpnLoginCallback
    ) {
        // ---- Step 1: 获取认证参数 ----
        Log.d(TAG, "Step 1: GET $VPN_AUTH_URL 获取认证参数...")

        // The GET carries no cookie: the session id for the later POST is read from this reply's
        // body, not from a cookie jar.
        val authRequest = Request.Builder()
            .url(VPN_AUTH_URL)
            .get()
            .header("User-Agent", UA)
            .header("Accept", "*/*")
            .build()

        // enqueue returns at once, so loginToVpn returns before any callback fires. Every return
        // path in the handlers below and in doVpnLogin ends in exactly one callback call.
        NetworkManager.httpClient.newCall(authRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取认证参数失败: ${e.message}")
                callback.onNetworkError("VPN 连接失败: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // A null body is read as "", so it falls into the empty-body check below
                    // instead of throwing.
                    response.body?.string() ?: ""
                } catch (e: IOException) {
                    // The response is closed on the read-failure path too, which releases its
                    // connection before the early return.
                    response.close()
                    Log.e(TAG, "读取认证参数失败: ${e.message}")
                    callback.onNetworkError("VPN 连接失败: ${e.message}")
                    return
                }
                // The status code is read before close(); the code does not need the body stream
                // to stay open.
                val httpCode = response.code
                response.close()

                Log.d(TAG, "认证参数响应: HTTP $httpCode, bodyLen=${body.length}")
                Log.d(TAG, "body 前 1000: ${body.take(1000)}")

                // ---- 检查响应 ----
                if (httpCode != 200 || body.isEmpty()) {
                    // A 200 with an empty body also ends up here, and it is reported as a network
                    // error rather than a login failure.
                    callback.onNetworkError("VPN 认证服务异常 (HTTP $httpCode)")
                    return
                }

                // ---- 提取 Step 1 返回的 4 个字段 ----
                val twfid = parseXmlField(body, "TwfID")
                val rsaEncryptKey = parseXmlField(body, "RSA_ENCRYPT_KEY")
                val rsaEncryptExp = parseXmlField(body, "RSA_ENCRYPT_EXP")
                val csrfRandCode = parseXmlField(body, "CSRF_RAND_CODE")

                Log.d(TAG, "解析结果: TwfID=${twfid.take(20)}..., " +
                        "RSA_KEY=${rsaEncryptKey.take(20)}..., " +
                        "RSA_EXP=$rsaEncryptExp, " +
                        "CSRF=$csrfRandCode")

                // CSRF_RAND_CODE is not part of this check. If it is missing, the flow goes on and
                // the plaintext becomes the password followed by a lone underscore.
                if (twfid.isEmpty() || rsaEncryptKey.isEmpty() || rsaEncryptExp.isEmpty()) {
                    Log.e(TAG, "缺少必要参数！")
                    // 检查是否有 CAPTCHA
                    if (body.contains("maybe attacked") || body.contains("CAPTCHA")) {
                        callback.onCaptchaRequired()
                    } else {
                        callback.onNetworkError("VPN 服务返回异常，缺少认证参数")
                    }
                    return
                }

                // ---- Step 2: RSA 加密密码 ----
                // 关键：password + "_" + CSRF_RAND_CODE
                // CSRF 必须是从 Step 1 返回值里解析的 CSRF_RAND_CODE
                val raw = "${vpnPassword}_${csrfRandCode}"
                // Only the random code is logged, and the password is masked with asterisks.
                Log.d(TAG, "RSA 原文: ***_${csrfRandCode}")

                val encryptedPassword = CryptoUtils.encryptByRSA(raw, rsaEncryptKey, rsaEncryptExp)
                // An empty string from CryptoUtils counts as encryption failure and is reported
                // through onFailed, not onNetworkError.
                if (encryptedPassword.isEmpty()) {
                    callback.onFailed("RSA 加密失败")
                    return
                }

                Log.d(TAG, "RSA 密文 hex: ${encryptedPassword.take(20)}...")

                // ---- Step 3: POST 登录 ----
                Log.d(TAG, "Step 2: POST $VPN_LOGIN_URL")
                doVpnLogin(studentId, encryptedPassword, csrfRandCode, twfid, callback)
            }
        })
    }

    // ================================================================
    // POST 登录
    // ================================================================

    private fun doVpnLogin(
        username: String,
        rsaPassword: String,
        csrfRandCode: String,
        twfid: String,
        callback: VpnLoginCallback
    ) {
        // 表单字段，共 5 个字段
        // 注意：header 里已经带了 TWFID cookie，表单不需要重复设置
        val formBody = FormBody.Builder()
            .add("svpn_rand_code", "")
            .add("mitm", "")
            .add("svpn_req_randcode", csrfRandCode)      // CSRF token
            .add("svpn_name", username)                   // 用户名
            .add("svpn_password", rsaPassword)             // RSA 加密后的密码
            .build()

        // TWFID is set by hand from the value parsed in step 1, which ties this POST to the
        // session that issued the RSA key and random code.
        val request = Request.Builder()
            .url(VPN_LOGIN_URL)
            .post(formBody)
            .header("User-Agent", UA)
            .header("Accept", "*/*")
            .header("Accept-Language", "zh-CN,zh;q=0.9")
            .header("Cookie", "TWFID=$twfid")
            .header("Origin", "https://vpn2.aufe.edu.cn")
            .header("Referer", "https://vpn2.aufe.edu.cn/")
            .build()

        NetworkManager.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "VPN 登录 POST 失败: ${e.message}")
                callback.onNetworkError("VPN 登录请求失败: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.body?.string() ?: ""
                } catch (e: IOException) {
                    response.close()
                    Log.e(TAG, "读取 VPN 登录响应失败: ${e.message}")
                    callback.onNetworkError("VPN 登录请求失败: ${e.message}")
                    return
                }
                val httpCode = response.code
                response.close()

                Log.d(TAG, "VPN 登录响应: HTTP $httpCode, bodyLen=${body.length}")
                Log.d(TAG, "body 前 500: ${body.take(500)}")

                // 检查 Set-Cookie
                val setCookies = response.headers("Set-Cookie")
                // Cookies the server sets here are only logged and are not saved by this class.
                if (setCookies.isNotEmpty()) {
                    Log.d(TAG, "VPN Set-Cookie: $setCookies")
                }

                // ---- 判断登录结果 ----

                // 1. 成功：返回 XML Result=1
                if (body.contains("<Result>1</Result>") || body.contains("login success")) {
                    // The success test runs first. A body holding both "<Result>1</Result>" and
                    // the word "password" is still reported as success.
                    Log.d(TAG, "✓ VPN 登录成功！")
                    callback.onSuccess()
                    return
                }

                // 2. 需要验证码
                if (body.contains("CAPTCHA") || body.contains("maybe attacked") || body.contains("验证码")) {
                    Log.w(TAG, "VPN 要求验证码")
                    callback.onCaptchaRequired()
                    return
                }

                // 3. 密码错误
                if (body.contains("Invalid username") || body.contains("password") ||
                    body.contains("用户名")) {
                    // "password" matches anywhere in the body, so a reply that merely mentions the
                    // word lands here before the 302 check below.
                    Log.e(TAG, "✗ VPN 密码错误")
                    callback.onFailed("VPN 用户名或密码错误")
                    return
                }

                // 4. 302 重定向到 index
                val location = response.header("Location")
                // A redirect counts as success only when no earlier body test matched and Location
                // contains "index". For example, a 302 to a login page goes on to
                // parseErrorMessage.
                if (httpCode == 302 && location != null && location.contains("index")) {
                    Log.d(TAG, "✓ VPN 登录成功（302→index）")
                    callback.onSuccess()
                    return
                }

                // 5. 其他错误
                val errorMsg = parseErrorMessage(body)
                Log.e(TAG, "✗ VPN 登录失败: $errorMsg")
                // In this flow the message comes from the lock, empty or short-body branches of
                // parseErrorMessage, because the earlier checks have already handled the other
                // markers.
                callback.onFailed(errorMsg)
            }
        })
    }

    // ================================================================
    // 工具方法
    // ================================================================

    /**
     * 从 XML 里提取字段值
     */
    private fun parseXmlField(xml: String, field: String): String {
        // The field name goes into the pattern unescaped, which works for the
        // letter-and-underscore names used here. [^<]* rejects values that contain nested tags,
        // and such a field yields "".
        val regex = Regex("<$field>([^<]*)</$field>")
        // Only the first match is used, and its value is trimmed. For example, "<RSA_ENCRYPT_EXP>
        // 65537 </RSA_ENCRYPT_EXP>" gives "65537", and a missing tag gives "".
        return regex.find(xml)?.groupValues?.get(1)?.trim() ?: ""
    }

    /**
     * 根据响应内容生成错误提示
     */
    private fun parseErrorMessage(xml: String): String {
        // The branches are tested in order, so a body that mentions both "password" and "locked"
        // gets the credential message.
        return when {
            xml.contains("Invalid username") || xml.contains("password") ->
                "VPN 用户名或密码错误"
            xml.contains("maybe attacked") ->
                "VPN 要求验证码验证，请稍后重试"
            xml.contains("locked") || xml.contains("锁定") ->
                "VPN 账号被锁定"
            xml.isEmpty() ->
                "VPN 返回空响应"
            // Short non-empty bodies are echoed back after trimming. For example, a 12-character
            // body "  bad request" becomes "VPN 错误: bad request", while a body of 100 characters
            // or more gets the generic text.
            xml.length < 100 ->
                "VPN 错误: ${xml.trim()}"
            else ->
                "VPN 登录失败（未知原因）"
        }
    }
}
