/*
 * Wraps every HTTP call the app makes to the control-plane gateway: device binding, remote config
 * with ETag caching, code redemption, feedback, announcement read marks, payments and ratings.
 * Authentication state lives in ControlAuthStore. bind or ensureBound writes the access token,
 * refresh token and student id there, and each authenticated call reads the token back right
 * before it builds its request. When a call gets a 401, it calls refresh once and then re-enters
 * itself with retried=true, so a call makes at most two attempts. Every request goes through the
 * shared client with the blocking execute(), so callers must stay off the main thread. Failures
 * come back as null, -1 or a Fail result rather than as thrown exceptions.
 */
package com.peldalia.qiangke.data.remote

import android.content.Context
import android.net.Uri
import android.util.Log
import com.peldalia.qiangke.util.DeviceId
import com.peldalia.qiangke.util.UpdateChecker
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 控制面（Gateway）HTTP 客户端：JWT 绑定、配置拉取、反馈、支付与评分。
 *
 * 鉴权：`POST /api/v1/auth/bind` 用 deviceId 静默换 accessToken，缓存于 [ControlAuthStore]；
 * 命中 401 自动 `POST /api/v1/auth/refresh` 续期后重试一次。
 */
object ControlPlaneClient {

    /**
     * Log tag shared by every warning below, so all control-plane failures can be filtered
     * together.
     */
    private const val TAG = "QiangKe-CP"

    /** 控制面基址（v1） */
    val BASE_URL: String = "https://api2.controlplane.example/api/v1"

    /**
     * Content type for every JSON POST body, including the hand-built ones in markAnnouncementRead
     * and createPayOrder.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One Gson instance serves both the map-to-JSON request bodies and the parsing of every
     * response type.
     */
    private val gson = Gson()

    /**
     * A single OkHttpClient is shared by all calls so they reuse its connection pool. A call that
     * hits these connect or read limits throws, and each method's catch turns that into its
     * failure value.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    /** 静默鉴权：把 deviceId 与 studentId 绑到 Gateway，存下 JWT。无网/失败返回 false。 */
    fun bind(ctx: Context, studentId: String): Boolean {
        // The body is built before the try, so it runs before any network work. The version fields
        // come from UpdateChecker and let the gateway tie the token to the installed build.
        val body = gson.toJson(
            mapOf(
                "deviceId" to DeviceId.get(ctx),
                "studentId" to studentId,
                "appVersion" to UpdateChecker.currentVersionCode(ctx),
                "versionName" to UpdateChecker.currentVersionName(ctx),
                "platform" to "android",
            ),
        )
        // Every failure path returns false and leaves ControlAuthStore untouched, so an earlier
        // token, if any, survives a failed bind.
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/auth/bind")
                .post(body.toRequestBody(JSON))
                .build()
            // use closes the response even when the return inside the block exits early. The body
            // is read once into text, because an OkHttp body can only be consumed a single time.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The error body is logged alongside the status code to help diagnose rejected
                // binds.
                if (!resp.isSuccessful) {
                    Log.w(TAG, "bind failed HTTP ${resp.code}: $text")
                    return false
                }
                val parsed = gson.fromJson(text, BindResponse::class.java)
                // A 2xx reply without a usable access token counts as failure, so a blank token is
                // never cached.
                if (parsed.accessToken.isBlank()) return false
                // The studentId passed in is stored along with the tokens. ensureBound later
                // compares it with the caller's id to decide whether to bind again.
                ControlAuthStore.save(ctx, parsed.accessToken, parsed.refreshToken, studentId)
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "bind error: ${e.message}")
            false
        }
    }

    /**
     * 拉取统一远程配置（GET /config）。解析失败/无网返回 null。
     * 用 ETag 做缓存：本地已有配置且 ETag 一致时服务端返回 304，直接复用本地缓存、省流量。
     */
    fun fetchConfig(ctx: Context, retried: Boolean = false): AppConfig? {
        // The token and stored ETag are read again on every call, so the retry after a refresh
        // sends the newly saved token.
        val token = ControlAuthStore.accessToken(ctx)
        val localEtag = ConfigRepository.etag(ctx)
        return try {
            val builder = Request.Builder()
                .url("$BASE_URL/config")
            // With no token the config request still goes out without an Authorization header, so
            // config can load before the first bind succeeds.
            if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
            // A conditional request only happens once ConfigRepository holds an ETag from an
            // earlier successful save. On the first run the server always sends the full body.
            if (localEtag.isNotBlank()) builder.header("If-None-Match", localEtag)
            val req = builder.build()
            // The 304 branch runs before the body is read and before the 401 check, because an
            // unchanged config has no body to parse.
            val call = http.newCall(req)
            call.execute().use { resp ->
                if (resp.code == 304) {
                    // 配置未变：返回本地缓存副本
                    ConfigRepository.touch(ctx)
                    // The result here is whatever ConfigRepository has cached. touch runs first so
                    // the repository can record that the cache was just confirmed fresh.
                    return ConfigRepository.cached(ctx)
                }
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w(TAG, "config failed HTTP ${resp.code}: $text")
                    // retried stops recursion after one refresh. A second 401, or a failed
                    // refresh, falls through to null.
                    if (resp.code == 401 && !retried && refresh(ctx)) return fetchConfig(ctx, true)
                    return null
                }
                // An empty or literal-null body makes Gson return null, which becomes a null
                // result without touching the stored config.
                val cfg = gson.fromJson(text, AppConfig::class.java) ?: return null
                // A response without an ETag is saved with an empty tag. The next fetch then sends
                // no If-None-Match and downloads the full config again.
                val etag = resp.header("ETag") ?: ""
                ConfigRepository.save(ctx, text, etag)
                cfg
            }
        } catch (e: Exception) {
            Log.w(TAG, "config error: ${e.message}")
            null
        }
    }

    /** Gateway 兑换授权码（POST /entitlements/redeem）结果。 */
    sealed class RedeemResult {
        /**
         * expireAt and flagKeys are copied from the gateway's redeem reply after the result has
         * been merged into ConfigRepository.
         */
        data class Success(val expireAt: String, val flagKeys: List<String>) : RedeemResult()
        /**
         * retryLocal separates transport or server-shape problems (true: the caller may fall back
         * to local validation) from business rejections (false: show the message).
         */
        data class Fail(val message: String, val retryLocal: Boolean) : RedeemResult()
    }

    /**
     * 在线兑换授权码。返回：
     * - [RedeemResult.Success]：兑换成功，结果已合并写入 ConfigRepository
     * - [RedeemResult.Fail]：业务错误（直接展示）或 [RedeemResult.Fail.retryLocal]=true 表示网络异常，可回退本地校验
     */
    fun redeem(ctx: Context, code: String, studentId: String, retried: Boolean = false): RedeemResult {
        // Redemption needs a token bound to this student. If binding fails, that is treated as a
        // network problem, so retryLocal is true.
        if (!ensureBound(ctx, studentId)) {
            return RedeemResult.Fail("无法连接授权服务，请检查网络后重试", retryLocal = true)
        }
        val body = gson.toJson(
            mapOf(
                "code" to code,
                "studentId" to studentId,
                "deviceId" to DeviceId.get(ctx),
            ),
        )
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/entitlements/redeem")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .post(body.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The 401 check runs before isSuccessful. Otherwise an expired token would be
                // reported as a business error with retryLocal=false.
                if (resp.code == 401 && !retried && refresh(ctx)) return redeem(ctx, code, studentId, true)
                if (!resp.isSuccessful) {
                    // The error code is parsed defensively. A missing or non-JSON error body gives
                    // an empty string, which mapRedeemError turns into its generic fallback
                    // message.
                    val err = runCatching { gson.fromJson(text, ApiErrorBody::class.java)?.error }.getOrNull().orEmpty()
                    return RedeemResult.Fail(mapRedeemError(err), retryLocal = false)
                }
                // If this parse yields null, for example on an empty body, the field access below
                // throws. That exception lands in the catch and becomes a retryLocal failure.
                val status = gson.fromJson(text, RedeemResponse::class.java)
                // A success status without an expiry is not trusted. It is reported as retryable
                // so the caller can try local activation.
                if (status.expireAt.isBlank()) {
                    return RedeemResult.Fail("激活失败，请稍后重试", retryLocal = true)
                }
                // The merge happens before Success is returned, so callers reading
                // ConfigRepository afterwards already see the redeemed entitlement.
                ConfigRepository.mergeRedeem(ctx, status)
                RedeemResult.Success(status.expireAt, status.flagKeys)
            }
        } catch (e: Exception) {
            // Every exception, whether from network, parsing or the merge, maps to the same
            // retryLocal failure.
            Log.w(TAG, "redeem error: ${e.message}")
            RedeemResult.Fail("网络异常，稍后将尝试本地激活", retryLocal = true)
        }
    }

    /** 确保已绑定且学号一致；未绑定或学号变更则重新 bind。 */
    fun ensureBound(ctx: Context, studentId: String): Boolean {
        // Both values come from the store that bind and refresh write.
        val token = ControlAuthStore.accessToken(ctx)
        val bound = ControlAuthStore.studentId(ctx)
        // A blank stored student id is accepted as a match. Example: token present, stored "A",
        // requested "A" returns true without a request; stored "A", requested "B" triggers a fresh
        // bind for "B".
        if (token.isNotBlank() && (bound.isBlank() || bound == studentId)) return true
        return bind(ctx, studentId)
    }

    /** 用 refreshToken 续期 accessToken。 */
    private fun refresh(ctx: Context): Boolean {
        // With no refresh token there is nothing to exchange, so the caller's 401 path simply
        // fails without a second attempt.
        val refresh = ControlAuthStore.refreshToken(ctx)
        if (refresh.isBlank()) return false
        return try {
            val body = gson.toJson(mapOf("refreshToken" to refresh))
            // The refresh request carries no Authorization header; the refresh token in the body
            // is the only credential.
            val req = Request.Builder()
                .url("$BASE_URL/auth/refresh")
                .post(body.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return false
                val parsed = gson.fromJson(text, BindResponse::class.java)
                if (parsed.accessToken.isBlank()) return false
                // The student id already stored is written back unchanged, so a refresh never
                // changes which student the tokens belong to.
                ControlAuthStore.save(ctx, parsed.accessToken, parsed.refreshToken, ControlAuthStore.studentId(ctx))
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "refresh error: ${e.message}")
            false
        }
    }

    /**
     * 提交反馈到 Gateway（POST /feedback）。contact 可选。
     * 返回服务端 feedback id，失败返回 -1。
     */
    fun submitFeedback(
        ctx: Context,
        category: String,
        content: String,
        contact: String?,
        studentId: String,
        retried: Boolean = false,
    ): Int {
        // -1 is the failure sentinel for every path, including failing to bind first.
        if (!ensureBound(ctx, studentId)) return -1
        val body = gson.toJson(
            mapOf(
                "category" to category,
                "content" to content,
                "contact" to contact,
                "appVersion" to UpdateChecker.currentVersionCode(ctx),
                "versionName" to UpdateChecker.currentVersionName(ctx),
            ),
        )
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/feedback")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .post(body.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The retry passes every original argument plus retried=true. The recursive call
                // reads the newly refreshed token when it builds its header.
                if (resp.code == 401 && !retried && refresh(ctx)) {
                    return submitFeedback(ctx, category, content, contact, studentId, true)
                }
                if (!resp.isSuccessful) {
                    Log.w(TAG, "feedback HTTP ${resp.code}: $text")
                    return -1
                }
                // A 2xx reply whose body cannot be parsed, or has no id, still returns -1.
                val parsed = runCatching { gson.fromJson(text, FeedbackResponse::class.java)?.id }.getOrNull()
                parsed ?: -1
            }
        } catch (e: Exception) {
            Log.w(TAG, "feedback error: ${e.message}")
            -1
        }
    }

    /** 标记公告已读（POST /announcements/{id}/read）。 */
    fun markAnnouncementRead(ctx: Context, announcementId: Int) {
        // No ensureBound and no refresh here. Without a token, or on any error, marking as read is
        // silently skipped and only logged.
        val token = ControlAuthStore.accessToken(ctx)
        if (token.isBlank()) return
        try {
            // The body is an empty JSON object because the endpoint needs a POST but no fields.
            val req = Request.Builder()
                .url("$BASE_URL/announcements/$announcementId/read")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(JSON))
                .build()
            // The outcome is only logged. The method returns Unit, so callers cannot tell whether
            // the mark succeeded.
            http.newCall(req).execute().use { resp -> if (!resp.isSuccessful) Log.w(TAG, "ann read HTTP ${resp.code}") }
        } catch (e: Exception) {
            Log.w(TAG, "ann read error: ${e.message}")
        }
    }

    /** 把后端返回的含义性错误码映射为友好文案。 */
    fun mapRedeemError(code: String): String = when (code) {
        "CODE_USED" -> "授权码已被使用"
        "CODE_INVALID" -> "授权码无效"
        "CODE_REVOKED" -> "授权码已失效"
        "DEVICE_MISMATCH" -> "该授权码已绑定其他设备"
        "STUDENT_MISMATCH" -> "授权码与当前学号不匹配"
        else -> "启用失败，请联系作者核对授权码"
    }

    // ---------- 支付 ----------

    sealed class PayOrderResult {
        /**
         * Wraps the parsed order, which is guaranteed to have a non-blank orderNo.
         */
        data class Success(val order: PayOrderResponse) : PayOrderResult()
        /**
         * alreadyActive is true only when the gateway returned ALREADY_ACTIVE, letting the UI
         * treat an existing licence differently from a real failure.
         */
        data class Fail(val message: String, val alreadyActive: Boolean = false) : PayOrderResult()
    }

    /** GET /payments/preview：查询支付预览。 */
    fun payPreview(ctx: Context, studentId: String, retried: Boolean = false): PayPreviewResponse? {
        // Binding is ensured first, like the other purchase calls. null covers binding failure,
        // HTTP errors, parse errors and exceptions alike.
        if (!ensureBound(ctx, studentId)) return null
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/payments/preview")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any non-401 error, or a 401 after the one retry, ends in null, with no error
                // code kept.
                if (resp.code == 401 && !retried && refresh(ctx)) return payPreview(ctx, studentId, true)
                if (!resp.isSuccessful) return null
                runCatching { gson.fromJson(text, PayPreviewResponse::class.java) }.getOrNull()
            }
        } catch (e: Exception) {
            Log.w(TAG, "pay preview error: ${e.message}")
            null
        }
    }

    /** POST /payments/orders：创建订单。`channel` 为 alipay 时按 alipay 下单，否则为 qr。 */
    fun createPayOrder(
        ctx: Context,
        studentId: String,
        channel: String = "qr",
        retried: Boolean = false,
    ): PayOrderResult {
        if (!ensureBound(ctx, studentId)) return PayOrderResult.Fail("无法连接支付服务，请检查网络后重试")
        return try {
            // The channel is reduced to exactly "alipay" or "qr" before it goes into the
            // hand-built JSON. Example: "wechat" becomes "qr", so no caller string reaches the
            // body.
            val ch = if (channel == "alipay") "alipay" else "qr"
            val req = Request.Builder()
                .url("$BASE_URL/payments/orders")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .post("""{"channel":"$ch"}""".toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The retry passes the caller's original channel, which is normalised again on
                // re-entry.
                if (resp.code == 401 && !retried && refresh(ctx)) return createPayOrder(ctx, studentId, channel, true)
                if (!resp.isSuccessful) {
                    val err = runCatching { gson.fromJson(text, ApiErrorBody::class.java)?.error }.getOrNull().orEmpty()
                    // The raw code picks both the message and the alreadyActive flag. Example:
                    // "ALREADY_ACTIVE" gives the still-valid text with alreadyActive=true.
                    return PayOrderResult.Fail(mapPayError(err), alreadyActive = err == "ALREADY_ACTIVE")
                }
                val parsed = runCatching { gson.fromJson(text, PayOrderResponse::class.java) }.getOrNull()
                // A reply without an order number is useless for polling with getPayOrder, so it
                // is turned into a failure.
                if (parsed == null || parsed.orderNo.isBlank()) {
                    return PayOrderResult.Fail("下单失败，请稍后重试")
                }
                PayOrderResult.Success(parsed)
            }
        } catch (e: Exception) {
            Log.w(TAG, "pay order error: ${e.message}")
            PayOrderResult.Fail("网络异常，请稍后重试")
        }
    }

    /** GET /payments/orders/{orderNo}：查询订单状态。 */
    fun getPayOrder(ctx: Context, orderNo: String, retried: Boolean = false): PayOrderStatusResponse? {
        // Polling skips ensureBound and needs a token already stored, on the assumption that
        // createPayOrder has bound first. orderNo is put into the path as given.
        val token = ControlAuthStore.accessToken(ctx)
        if (token.isBlank()) return null
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/payments/orders/$orderNo")
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // On success the parsed status is returned. Parse failures give null, the same as
                // HTTP errors.
                if (resp.code == 401 && !retried && refresh(ctx)) return getPayOrder(ctx, orderNo, true)
                if (!resp.isSuccessful) return null
                runCatching { gson.fromJson(text, PayOrderStatusResponse::class.java) }.getOrNull()
            }
        } catch (e: Exception) {
            Log.w(TAG, "pay poll error: ${e.message}")
            null
        }
    }

    /** GET /payments/qr：拉取收款码图片字节；失败返回 null。 */
    fun fetchPayQr(ctx: Context): ByteArray? {
        return try {
            // The QR image request sends no Authorization header and has no refresh logic. Any
            // non-2xx status gives null.
            val req = Request.Builder().url("$BASE_URL/payments/qr").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.bytes()
            }
        } catch (e: Exception) {
            Log.w(TAG, "pay qr error: ${e.message}")
            null
        }
    }

    /**
     * Turns createPayOrder error codes into display text. Unknown and empty codes share the
     * generic order-failed message.
     */
    fun mapPayError(code: String): String = when (code) {
        "AMOUNT_POOL_BUSY" -> "当前付款人数较多，请一分钟后再试"
        "ALREADY_ACTIVE" -> "当前授权仍然有效，无需购买"
        "STUDENT_REQUIRED" -> "请先登录后再购买"
        else -> "下单失败，请稍后重试"
    }

    // ---------- 评分（评价系统） ----------

    sealed class RatingSubmitResult {
        /**
         * id is the server's id for the new rating. It is only set when the reply has ok=true.
         */
        data class Success(val id: Int) : RatingSubmitResult()
        data class Fail(val message: String) : RatingSubmitResult()
    }

    /** POST /ratings：提交评分（需要 JWT，401 自动刷新）。返回 RatingSubmitResult。 */
    fun submitRating(
        ctx: Context,
        targetType: String,
        targetKey: String,
        courseName: String?,
        teacherName: String?,
        score: Int,
        content: String?,
        studentId: String,
        retried: Boolean = false,
    ): RatingSubmitResult {
        // studentId is only used for binding. It is not part of the rating body.
        if (!ensureBound(ctx, studentId)) return RatingSubmitResult.Fail("无法连接评分服务，请检查网络后重试")
        val body = gson.toJson(
            mapOf(
                "targetType" to targetType,
                "targetKey" to targetKey,
                "courseName" to courseName,
                "teacherName" to teacherName,
                "score" to score,
                "content" to content,
            ),
        )
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/ratings")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .post(body.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code == 401 && !retried && refresh(ctx)) {
                    return submitRating(ctx, targetType, targetKey, courseName, teacherName, score, content, studentId, true)
                }
                if (!resp.isSuccessful) {
                    val err = runCatching { gson.fromJson(text, ApiErrorBody::class.java)?.error }.getOrNull().orEmpty()
                    return RatingSubmitResult.Fail(mapRatingError(err))
                }
                val parsed = runCatching { gson.fromJson(text, RatingSubmitResponse::class.java) }.getOrNull()
                // A 2xx status alone is not enough; the parsed ok flag must be true, otherwise the
                // generic failure message is returned.
                if (parsed != null && parsed.ok) RatingSubmitResult.Success(parsed.id)
                else RatingSubmitResult.Fail("提交失败，请稍后重试")
            }
        } catch (e: Exception) {
            Log.w(TAG, "rating submit error: ${e.message}")
            RatingSubmitResult.Fail("网络异常，请稍后重试")
        }
    }

    /** GET /ratings/aggregate 评分聚合。 */
    fun fetchRatingAggregate(
        ctx: Context,
        type: String,
        keys: List<String>,
        retried: Boolean = false,
    ): RatingAggregateResponse? {
        // An empty key list returns null without a request, as does a missing token.
        val token = ControlAuthStore.accessToken(ctx)
        if (token.isBlank() || keys.isEmpty()) return null
        // Keys are joined before encoding, so the separator is encoded too. Example: ["a","b"]
        // becomes "a,b", and Uri.encode with no allowed characters sends "a%2Cb". type is inserted
        // as given.
        val keysParam = keys.joinToString(",")
        // A non-2xx reply is logged with its body and gives null. A 2xx body is parsed directly,
        // and an empty body yields null.
        val url = "$BASE_URL/ratings/aggregate?type=$type&keys=${Uri.encode(keysParam, "")}"
        return try {
            val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code == 401 && !retried && refresh(ctx)) return fetchRatingAggregate(ctx, type, keys, true)
                if (!resp.isSuccessful) {
                    Log.w(TAG, "rating agg HTTP ${resp.code}: $text")
                    return null
                }
                gson.fromJson(text, RatingAggregateResponse::class.java)
            }
        } catch (e: Exception) {
            Log.w(TAG, "rating agg error: ${e.message}")
            null
        }
    }

    /** GET /ratings/list 评分列表（分页）。 */
    fun fetchRatingList(
        ctx: Context,
        type: String,
        key: String,
        page: Int,
        retried: Boolean = false,
    ): RatingListResponse? {
        val token = ControlAuthStore.accessToken(ctx)
        if (token.isBlank()) return null
        // Only key is URL-encoded; type and page are inserted as given.
        val url = "$BASE_URL/ratings/list?type=$type&page=$page&key=${Uri.encode(key, "")}"
        return try {
            val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code == 401 && !retried && refresh(ctx)) return fetchRatingList(ctx, type, key, page, true)
                if (!resp.isSuccessful) {
                    Log.w(TAG, "rating list HTTP ${resp.code}")
                    return null
                }
                gson.fromJson(text, RatingListResponse::class.java)
            }
        } catch (e: Exception) {
            Log.w(TAG, "rating list error: ${e.message}")
            null
        }
    }

    /**
     * Turns rating error codes into display text for both submitRating and submitReview. Unknown
     * and empty codes fall back to the generic submit failure.
     */
    fun mapRatingError(code: String): String = when (code) {
        "RATING_DISABLED" -> "评分功能暂时关闭，稍后再来看看"
        "TARGET_KEY_REQUIRED" -> "评价对象缺失"
        "INVALID_SCORE" -> "评分必须在 1-5 星之间"
        "INVALID_TARGET_TYPE" -> "评价对象类型有误"
        "CONTENT_BLOCKED" -> "内容包含不允许的词汇，请修改后重试"
        "CONTENT_TOO_LONG" -> "内容太长了（500 字以内）"
        else -> "提交失败，请稍后重试"
    }

    // ---------- 评价系统 ----------

    /** GET /ratings/teachers?query=xxx&sort=score */
    fun fetchTeacherList(ctx: Context, query: String, sort: String): TeacherListResponse? {
        // authGet returns null when there is no token or the request throws. A completed reply,
        // even an error, comes back as a (code, body) pair checked on the next line.
        val r = authGet(ctx, "/ratings/teachers?query=${Uri.encode(query, "")}&sort=$sort&limit=50") ?: return null
        // Only exactly 200 is accepted, so any other code, 2xx included, gives null. query is
        // encoded while sort is not, and the list size is fixed at 50.
        if (r.first != 200) { Log.w(TAG, "teacher list HTTP ${r.first}"); return null }
        return runCatching { gson.fromJson(r.second, TeacherListResponse::class.java) }.getOrNull()
    }

    /** GET /ratings/courses?query=xxx&sort=score */
    fun fetchCourseList(ctx: Context, query: String, sort: String): CourseListResponse? {
        val r = authGet(ctx, "/ratings/courses?query=${Uri.encode(query, "")}&sort=$sort&limit=50") ?: return null
        if (r.first != 200) { Log.w(TAG, "course list HTTP ${r.first}"); return null }
        return runCatching { gson.fromJson(r.second, CourseListResponse::class.java) }.getOrNull()
    }

    /** GET /ratings/teacher-detail?key=xxx */
    fun fetchTeacherDetail(ctx: Context, key: String): TeacherDetailResponse? {
        // Same authGet pattern as the lists. The encoded key selects one teacher's detail.
        val r = authGet(ctx, "/ratings/teacher-detail?key=${Uri.encode(key, "")}") ?: return null
        if (r.first != 200) { Log.w(TAG, "teacher detail HTTP ${r.first}"); return null }
        return runCatching { gson.fromJson(r.second, TeacherDetailResponse::class.java) }.getOrNull()
    }

    /** GET /ratings/course-detail?key=xxx */
    fun fetchCourseDetail(ctx: Context, key: String): CourseDetailResponse? {
        val r = authGet(ctx, "/ratings/course-detail?key=${Uri.encode(key, "")}") ?: return null
        if (r.first != 200) { Log.w(TAG, "course detail HTTP ${r.first}"); return null }
        return runCatching { gson.fromJson(r.second, CourseDetailResponse::class.java) }.getOrNull()
    }

    /** GET /ratings/mine?limit=50 — 我的评价 */
    fun fetchMyRatings(ctx: Context): MyRatingsResponse? {
        // Unlike the other authGet callers, a non-200 reply is returned as null without being
        // logged.
        val r = authGet(ctx, "/ratings/mine?limit=50") ?: return null
        if (r.first != 200) return null
        return runCatching { gson.fromJson(r.second, MyRatingsResponse::class.java) }.getOrNull()
    }

    /** POST /ratings — 提交评价（UGC） */
    fun submitReview(
        ctx: Context,
        targetType: String,
        targetKey: String,
        displayName: String,
        score: Int,
        content: String?,
        scoreTeaching: Float?,
        scoreAttendance: Float?,
        scoreGrading: Float?,
        tags: List<String>,
        retried: Boolean = false,
    ): RatingSubmitResult {
        // The student id comes from the store rather than from the caller. With a token already
        // stored, the check passes without a request and this posts under the current binding.
        if (!ensureBound(ctx, ControlAuthStore.studentId(ctx))) return RatingSubmitResult.Fail("无法连接评分服务，请检查网络后重试")
        val body = mutableMapOf<String, Any?>()
        body["targetType"] = targetType
        body["targetKey"] = targetKey
        // Only "course" routes displayName to courseName. Every other targetType, for example
        // "teacher", puts it in teacherName, and the unused name field is set to null.
        if (targetType == "course") {
            body["courseName"] = displayName
            body["teacherName"] = null
        } else {
            body["courseName"] = null
            body["teacherName"] = displayName
        }
        body["score"] = score
        body["content"] = content
        body["scoreTeaching"] = scoreTeaching
        body["scoreAttendance"] = scoreAttendance
        body["scoreGrading"] = scoreGrading
        body["tags"] = tags
        val json = gson.toJson(body)
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/ratings")
                .header("Authorization", "Bearer ${ControlAuthStore.accessToken(ctx)}")
                .post(json.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The retry passes all eleven arguments again. Keep this list in sync if the
                // signature changes.
                if (resp.code == 401 && !retried && refresh(ctx)) {
                    return submitReview(
                        ctx, targetType, targetKey, displayName, score, content,
                        scoreTeaching, scoreAttendance, scoreGrading, tags, true,
                    )
                }
                if (!resp.isSuccessful) {
                    val err = runCatching { gson.fromJson(text, ApiErrorBody::class.java)?.error }.getOrNull().orEmpty()
                    return RatingSubmitResult.Fail(mapRatingError(err))
                }
                val parsed = runCatching { gson.fromJson(text, RatingSubmitResponse::class.java) }.getOrNull()
                if (parsed != null && parsed.ok) RatingSubmitResult.Success(parsed.id)
                else RatingSubmitResult.Fail("提交失败，请稍后重试")
            }
        } catch (e: Exception) {
            Log.w(TAG, "review submit error: ${e.message}")
            RatingSubmitResult.Fail("网络异常，请稍后重试")
        }
    }

    /** 已认证 GET 请求（自动注入 JWT + 401 刷新重试一次）。返回 (code, body)。 */
    private fun authGet(ctx: Context, path: String, retried: Boolean = false): Pair<Int, String>? {
        // authGet rereads the token on every entry, so after a refresh the retry carries the new
        // token.
        val token = ControlAuthStore.accessToken(ctx)
        if (token.isBlank()) return null
        return try {
            val req = Request.Builder().url("$BASE_URL$path").header("Authorization", "Bearer $token").build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The retry happens only for the first 401 and only if refresh succeeds. A second
                // 401 is returned to the caller as an ordinary pair.
                if (resp.code == 401 && !retried && refresh(ctx)) return authGet(ctx, path, true)
                // The status code and body are returned without any success check, so every caller
                // decides for itself which codes count as success.
                Pair(resp.code, text)
            }
        } catch (e: Exception) {
            Log.w(TAG, "authGet error: ${e.message}")
            null
        }
    }
}
