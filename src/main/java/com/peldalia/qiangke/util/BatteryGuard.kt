/*
 * Guides the user to exempt the app from battery optimization and remembers, per scene, whether
 * the guide card has been shown. It checks the exemption through PowerManager and opens either the
 * system request screen or a vendor startup-manager screen. shouldPrompt combines the exemption
 * check with the stored flag, and markPrompted sets that flag. A marked scene is never prompted
 * again, and no scene is prompted while the app is exempt.
 */
package com.peldalia.qiangke.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 电池优化引导工具——避免后台会话被系统的省电策略杀掉。
 *
 *  - 原生入口 `Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS`（请求"忽略电池优化"）。
 *  - 华为/荣耀/小米的自启动管理无公开 API：尽力而为跳到厂商的管理页让用户手动设置；
 *    找不到组件就退到本 App 详情页。
 *  - 引导卡"不再提示"标记按场景存本地 SharedPreferences。
 */
object BatteryGuard {

    private const val PREFS = "qiangke_battery_guard"
    private const val KEY_PROMPTED = "prompted_" // key: prompted_<scene>，值 true = 该场景已提示过

    /** 本 App 是否已忽略电池优化（true = 无需再引导）。 */
    fun isIgnoring(ctx: Context): Boolean {
        // Without a PowerManager the app counts as not exempt, so the guide may still appear.
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * 拉起系统「忽略电池优化」授权页。
     * @return true=已拉起；false=启动失败（调用方退手动）。
     */
    fun requestIgnore(ctx: Context): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; any exception, such
        // as no activity handling the action, becomes false.
        ctx.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: Exception) {
        false
    }

    /** 设备是否为华为/荣耀/小米系（有厂商自启动管理）。 */
    fun isHuaweiLike(): Boolean {
        // Matches Build.MANUFACTURER case-insensitively by substring against a fixed list of
        // names.
        val m = Build.MANUFACTURER.orEmpty()
        return m.contains("HUAWEI", ignoreCase = true) || m.contains("HONOR", ignoreCase = true) ||
            m.contains("hihonor", ignoreCase = true) || m.contains("XIAOMI", ignoreCase = true) ||
            m.contains("Redmi", ignoreCase = true)
    }

    /**
     * 尽力跳手机厂商的自启动管理页（无公开 API，组件名可能随机型/版本变化——找不到就退回本 App 详情页）。
     */
    fun openStartupManager(ctx: Context) {
        val candidates = listOf(
            // 华为/荣耀「启动管理」
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            // 小米「自启动管理」
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        val pm = ctx.packageManager
        // Candidates are tried in list order; the first whose activity resolves on this device
        // wins, and a lookup that throws counts as absent.
        val target = candidates.firstOrNull { runCatching { pm.getActivityInfo(it, 0) }.getOrNull() != null }
        val intent = if (target != null) {
            Intent().setComponent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            // 退回本 App 详情页，让用户至少能手动找到电池优化项
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failed launch is swallowed, so the caller gets no signal either way.
        runCatching { ctx.startActivity(intent) }
    }

    // ---- 「不再提示」标记（每个场景独立）----

    /** 该场景是否应弹引导卡：未忽略电池优化 且 未标记过。 */
    fun shouldPrompt(ctx: Context, scene: String): Boolean {
        if (isIgnoring(ctx)) return false
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each scene has its own key, e.g. scene "x" uses prompted_x, so marking one scene leaves
        // the others unaffected.
        return !sp.getBoolean(KEY_PROMPTED + scene, false)
    }

    fun markPrompted(ctx: Context, scene: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PROMPTED + scene, true).apply()
    }
}
