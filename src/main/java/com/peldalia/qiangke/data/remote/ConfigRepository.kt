/*
 * Caches one remote configuration as JSON in private SharedPreferences, with its ETag and the time
 * it was stored, and answers feature-gate questions from that cache. flagOf combines the cached
 * flags with the installed versionCode to find a flag that closes a feature; isFlagOn and
 * flagClosedMessage build on it. syncNow uses the poll interval and stored timestamp to reuse the
 * cache or call bindAndRefresh. mergeRedeem appends an entitlement, and grabUnlockFrom turns
 * entitlements into an unlock state.
 */
package com.peldalia.qiangke.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import java.time.LocalDate

/**
 * 远程控制面配置的本地持久层 + 门控判定（零 Compose 依赖）。
 *
 * 一份 [AppConfig] 整包缓存在 SharedPreferences，连同 ETag 与拉取时间一并落盘。
 * flag 缺席一律按"开启"处理——未配置时不锁任何功能。
 */
object ConfigRepository {

    private const val PREFS = "qiangke_remote_config"
    private const val KEY_JSON = "config_json"
    private const val KEY_ETAG = "config_etag"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val TAG = "QiangKe-Config"

    private val gson = Gson()

    /** 默认全开门禁 flag：服务端下发 status 非 "on" 才锁。 */
    const val FLAG_RATING = "campus.rating"

    /** 测评抢课相关门禁（grab.* 前缀）：未过期的兑换权益命中其中任一 flag 即解锁。 */
    val GRAB_FLAGS = setOf(
        "grab.courses", "grab.cart", "grab.progress",
        "grab.console", "grab.zone", "grab.labor_plan",
    )

    /** flag 不存在 / status=="on" / 版本越界 → 开启；其余 status 且版本命中才关闭。 */
    fun isFlagOn(ctx: Context, key: String): Boolean = flagOf(ctx, key) == null

    /** 命中且应关闭的那条 flag（用于拿服务端下发的拒绝文案）；开启返回 null。 */
    fun flagOf(ctx: Context, key: String): FlagState? {
        // Only the first flag with a matching key counts; with no cache, an unreadable cache or no
        // such key, the feature stays open.
        val f = cached(ctx)?.flags?.firstOrNull { it.key == key } ?: return null
        if (f.status == "on") return null
        // 版本窗口：当前 versionCode 不在 [min_affected, max_affected] 内 → 该版不受此 flag 控制
        val cur = currentVersionCode(ctx)
        // Example: minAffected 120, maxAffected 130 and an installed versionCode of 135 leave the
        // flag without effect, so null is returned; a null bound leaves that side of the window
        // open.
        if (f.minAffected != null && cur < f.minAffected) return null
        if (f.maxAffected != null && cur > f.maxAffected) return null
        return f
    }

    /** 关闭态下的拒绝文案：优先用 flag.message；空串则按 status 回退默认。非关闭态返回 null。 */
    fun flagClosedMessage(ctx: Context, key: String): String? {
        val f = flagOf(ctx, key) ?: return null
        // A blank or whitespace-only message falls back to a status-specific default; only
        // "maintenance" gets its own text.
        val msg = f.message.trim()
        if (msg.isNotEmpty()) return msg
        return if (f.status == "maintenance") "当前版本此功能维护中，工程师正在抢修" else "服务未开放"
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(ctx: Context): Int = try {
        // longVersionCode is narrowed to Int, and any exception yields 0, which sits below any
        // positive minAffected bound.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
    } catch (e: Exception) { 0 }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun cached(ctx: Context): AppConfig? {
        val raw = prefs(ctx).getString(KEY_JSON, "")
        // An absent or blank entry means no cache; unparseable JSON is logged and also yields
        // null, so callers see the same result as when nothing is cached.
        if (raw.isNullOrBlank()) return null
        return try {
            gson.fromJson(raw, AppConfig::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "bad cached config: ${e.message}")
            null
        }
    }

    fun etag(ctx: Context): String = prefs(ctx).getString(KEY_ETAG, "") ?: ""

    fun lastFetchedAt(ctx: Context): Long = prefs(ctx).getLong(KEY_FETCHED_AT, 0L)

    /** 近 6h 内是否有过一次成功的远端拉取。 */
    fun hasFreshRemote(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val last = lastFetchedAt(ctx)
        // A timestamp of 0 means no fetch was recorded. Six hours is 21,600,000 ms, so a check at
        // last + 21,599,999 still counts as fresh.
        if (last <= 0L) return false
        return now - last < 6 * 60 * 60 * 1000L
    }

    /**
     * Body, ETag and current time go into one edit, so they are replaced together; apply()
     * persists asynchronously.
     */
    fun save(ctx: Context, json: String, etag: String) {
        prefs(ctx).edit()
            .putString(KEY_JSON, json)
            .putString(KEY_ETAG, etag)
            .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
            .apply()
    }

    /** 只刷新拉取时间戳，不改缓存内容。 */
    fun touch(ctx: Context) {
        // Restarts the freshness window read by hasFreshRemote and syncNow while keeping the
        // stored JSON and ETag.
        prefs(ctx).edit().putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply()
    }

    fun clear(ctx: Context) {
        // Removes JSON, ETag and timestamp together, so afterwards cached returns null and
        // lastFetchedAt returns 0.
        prefs(ctx).edit().clear().apply()
    }

    /**
     * 兑换成功后把服务端回的权益快照追加进本地缓存配置，让 flag 即时可判。
     */
    fun mergeRedeem(ctx: Context, redeemed: RedeemResponse) {
        // With no usable cache the entitlement is added to an empty AppConfig; the stored ETag is
        // written back unchanged while save resets the fetch time to now.
        val base = cached(ctx) ?: AppConfig()
        val merged = base.copy(
            entitlements = base.entitlements + EntitlementSnapshot(
                flagKeys = redeemed.flagKeys,
                expireAt = redeemed.expireAt,
            ),
        )
        save(ctx, gson.toJson(merged), etag(ctx))
    }

    /**
     * 学号非空时先确保设备已绑定，再拉取一次配置。同步调用。
     */
    fun bindAndRefresh(ctx: Context, studentId: String): AppConfig? {
        // A blank student id skips binding and fetching and returns null.
        if (studentId.isBlank()) return null
        ControlPlaneClient.ensureBound(ctx, studentId)
        return ControlPlaneClient.fetchConfig(ctx)
    }

    /**
     * 按 poll 间隔（限定 10s~86400s，无缓存时 60s）决定是否复用缓存；
     * 超时或无缓存才同步拉取一次。
     */
    fun syncNow(ctx: Context, studentId: String): AppConfig? {
        val cfg = cached(ctx)
        // Example: pollIntervalSec 5 is raised to 10, giving 10,000 ms; 100,000 is cut to 86,400,
        // one day; with no cache or no interval the window is 60,000 ms.
        val freshMs = (cfg?.pollIntervalSec?.coerceIn(10, 86_400) ?: 60) * 1000L
        val stale = System.currentTimeMillis() - lastFetchedAt(ctx) > freshMs
        // When a refresh is needed its result is returned as is, so a blank student id gives null
        // even if a cached config exists.
        return if (stale || cfg == null) bindAndRefresh(ctx, studentId) else cfg
    }

    /** 由控制面权益推导出的抢课解锁状态；insider 表示到期日不早于 2099-01-01。 */
    data class RemoteUnlock(
        val known: Boolean = false,
        val unlocked: Boolean = false,
        val insider: Boolean = false,
        val expiry: LocalDate? = null,
    )

    /** 取未过期且含 grab.* flag 的权益中最晚的到期日，据此得出解锁状态。 */
    fun grabUnlockFrom(cfg: AppConfig?, today: LocalDate = LocalDate.now()): RemoteUnlock {
        if (cfg == null) return RemoteUnlock()
        /**
         * An entitlement counts only when its date parses, is today or later, and at least one of
         * its keys is in GRAB_FLAGS.
         */
        val dates = cfg.entitlements.mapNotNull { entitlement ->
            parseDate(entitlement.expireAt)
                ?.takeIf { !it.isBefore(today) }
                ?.takeIf { entitlement.flagKeys.any { key -> key in GRAB_FLAGS } }
        }
        /**
         * known = true with unlocked = false separates a config lacking any live grab entitlement
         * from having no config at all.
         */
        if (dates.isEmpty()) return RemoteUnlock(known = true)
        /**
         * The non-null assertion holds because the list was just checked as non-empty; the latest
         * date decides both expiry and insider.
         */
        val latest = dates.maxOrNull()!!
        return RemoteUnlock(
            known = true,
            unlocked = true,
            insider = !latest.isBefore(LocalDate.of(2099, 1, 1)),
            expiry = latest,
        )
    }

    private fun parseDate(value: String): LocalDate? =
        try { LocalDate.parse(value.take(10)) } catch (_: Exception) { null }
}
