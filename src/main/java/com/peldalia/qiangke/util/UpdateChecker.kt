/*
 * Checks a remote JSON manifest for a newer app build and, when one exists, shows an update dialog
 * and downloads the APK. fetchLatest tries each manifest source in turn and parses the first
 * usable one. checkAndPrompt compares its versionCode with the installed one and then shows a
 * toast, an optional dialog or a forced dialog. Confirming the dialog runs startDownload, which
 * needs install permission, keeps a pending or running DownloadManager job, and otherwise enqueues
 * a new one and stores its id and expected md5 in the app_update preferences. When there is no
 * direct link or enqueueing throws, openDownloadPage falls back to the browser.
 */
package com.peldalia.qiangke.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.R
import com.peldalia.qiangke.ui.AppToast
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {

    // 检查更新的 manifest（按顺序逐个尝试）
    private val MANIFEST_URLS = listOf(
        "https://api.update.example/apk/update.json",
        "https://api2.update.example/apk/update.json",
        "https://gitee.com/example-user/modern-era/raw/main/update.json",
        "https://raw.githubusercontent.com/example-user/heidai/main/update.json"
    )

    /**
     * One parsed manifest entry. Every string field has passed through cleanNull, so an empty
     * string means the field was absent or JSON null.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val changelog: String,
        val minVersionCode: Int,
        val apkUrl: String,      // 自建/外部直链（可空）
        val md5: String,
        val apkGitee: String,     // Gitee 发行版（直链为空时的下载源）
        val apkGitHub: String     // GitHub 发行版（浏览器兜底）
    ) { val hasUpdate get() = false }

    /**
     * Built on first use and shared by all manifest sources. Each source that times out costs up
     * to 8 s to connect, plus 10 s for any stalled read, before the loop moves on.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** 依次拉取远端版本信息；全部失败返回 null。 */
    suspend fun fetchLatest(): UpdateInfo? = withContext(Dispatchers.IO) {
        // List order is priority: the first source that returns valid JSON with a positive
        // versionCode wins, and later sources are not contacted.
        for (url in MANIFEST_URLS) {
            try {
                // `use` closes the response in every case. A non-2xx status or a missing body
                // yields null, and `continue` skips to the next source.
                val body = client.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build()
                ).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
                    ?: continue
                // A body that is not a JSON object throws here; the empty catch below swallows it
                // and the loop tries the next source.
                val json = JSONObject(body)
                // optInt defaults missing numbers to 0, so a manifest without versionCode is
                // rejected below. md5 is lowercased so later comparisons do not depend on hex
                // case.
                val info = UpdateInfo(
                    versionCode = json.optInt("versionCode", 0),
                    versionName = json.optString("versionName", ""),
                    changelog = json.optString("changelog", "").cleanNull(),
                    minVersionCode = json.optInt("minVersionCode", 0),
                    apkUrl = json.optString("apkUrl", "").cleanNull(),
                    md5 = json.optString("md5", "").cleanNull().lowercase(),
                    apkGitee = json.optString("apkGitee", "").cleanNull(),
                    apkGitHub = json.optString("apkGitHub", "").cleanNull()
                )
                // 版本号无效（≤0）时继续试下一个源
                if (info.versionCode > 0) return@withContext info
            } catch (_: Exception) {
            }
        }
        // Reached only when every source failed or reported versionCode ≤ 0.
        null
    }

    /**
     * Public, so code outside this object can open the same preferences file and read the download
     * id and md5 keys.
     */
    const val PREFS_NAME = "app_update"
    private const val KEY_LAST_AUTO = "last_auto_check"
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private const val AUTO_CHECK_INTERVAL_MS = 2 * 60L * 60 * 1000  // 2 小时
    const val APK_DIR = "update"
    const val APK_FILE = "qiangke_update.apk"
    const val KEY_DOWNLOAD_ID = "download_id"
    const val KEY_MD5 = "download_md5"

    /**
     * 距上次检查超过 2 小时才真正去查。
     * 有新版则弹自定义更新弹窗。
     */
    fun maybeAutoCheck(activity: Activity) {
        val prefs = activity.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // On first run the stored value is 0, so the check goes ahead. If the clock moves
        // backwards the difference is negative, and checks stay skipped until two hours past the
        // stored time.
        if (now - prefs.getLong(KEY_LAST_AUTO, 0L) < AUTO_CHECK_INTERVAL_MS) return
        // Stamped before the fetch starts, so a failed check also waits the full interval before
        // the next automatic attempt.
        prefs.edit().putLong(KEY_LAST_AUTO, now).apply()
        (activity as? LifecycleOwner)?.lifecycleScope?.launch { checkAndPrompt(activity, manual = false) }
    }

    /** 手动 / 自动检查主入口。 */
    suspend fun checkAndPrompt(activity: Activity, manual: Boolean) {
        val ctx = activity.applicationContext
        // fetchLatest already catches per-source errors; this catch also covers anything thrown
        // outside that loop and maps it to the same failure path.
        val info = try { fetchLatest() } catch (_: Exception) { null }
        // Automatic checks stay silent on failure; only manual checks give feedback, through
        // AppToast on the main thread for AppCompatActivity hosts and a plain Toast otherwise.
        if (info == null) {
            // 手动：给明确反馈
            if (manual && activity is AppCompatActivity) {
                withContext(Dispatchers.Main) { AppToast.error(activity, "检查失败", "请稍后再试") }
            } else if (manual) Toast.makeText(ctx, "检查失败，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        // "Newer" compares versionCode only; versionName is used only for display.
        if (!info.hasNewer(ctx)) {
            if (manual && activity is AppCompatActivity) {
                withContext(Dispatchers.Main) { AppToast.success(activity, "已是最新版本", "v${info.versionName}") }
            } else if (manual) Toast.makeText(ctx, "当前已是最新版本 v${info.versionName}", Toast.LENGTH_SHORT).show()
            return
        }
        // 切回主线程弹窗
        withContext(Dispatchers.Main) {
            // Forced only when the installed code is below minVersionCode. For example, installed
            // 5, latest 8, minimum 6 gives a forced dialog, while installed 6 gives an optional
            // one.
            showUpdateDialog(activity, info, mustUpdate = info.versionCode > currentVersionCode(ctx) && currentVersionCode(ctx) < info.minVersionCode)
        }
    }

    fun UpdateInfo.hasNewer(ctx: Context) = versionCode > currentVersionCode(ctx)

    /**
     * Any lookup failure returns 0, so any manifest with versionCode > 0 then counts as newer.
     */
    fun currentVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.longVersionCode.toInt()
        } catch (e: Exception) { 0 }
    }

    /**
     * "?" is what the dialog shows after "当前 v" when the name is missing or the lookup fails.
     */
    fun currentVersionName(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (e: Exception) { "?" }
    }

    /** 自定义更新弹窗，确认后开始下载。 */
    private fun showUpdateDialog(activity: Activity, info: UpdateInfo, mustUpdate: Boolean) {
        // The coroutine may resume after the activity has started finishing, and a dialog cannot
        // be attached to such a window, so return instead.
        if (activity.isFinishing || activity.isDestroyed) return
        val ctx = activity
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_update_confirm, null, false)

        val eyebrow = view.findViewById<TextView>(R.id.tvEyebrow)
        eyebrow.text = if (mustUpdate) "必须更新" else "更新"
        eyebrow.setBackgroundResource(if (mustUpdate) R.drawable.bg_dialog_eyebrow else R.drawable.bg_dialog_eyebrow_neutral)
        eyebrow.setTextColor(ContextCompat.getColor(ctx, if (mustUpdate) R.color.brand_600 else R.color.text_secondary))

        view.findViewById<TextView>(R.id.tvCurrent).text = "当前 v${currentVersionName(ctx)}"
        view.findViewById<TextView>(R.id.tvTitle).text = "发现新版本 v${info.versionName}"

        val tvForce = view.findViewById<TextView>(R.id.tvForce)
        if (mustUpdate) { tvForce.visibility = View.VISIBLE; tvForce.text = "当前版本过旧，更新后才能继续使用" } else tvForce.visibility = View.GONE

        val log = info.changelog.trim()
        val boxChangelog = view.findViewById<View>(R.id.boxChangelog)
        if (log.isBlank()) {
            boxChangelog.visibility = View.GONE
        } else {
            boxChangelog.visibility = View.VISIBLE
            // Each line is stripped of one leading "·" and then one leading "-", blank lines are
            // dropped, and a uniform bullet is added. For example, "- fix\n\n·add" becomes "·
            // fix\n· add".
            view.findViewById<TextView>(R.id.tvChangelog).text =
                log.lines().map { it.trim().removePrefix("·").removePrefix("-").trim() }
                    .filter { it.isNotBlank() }.joinToString("\n") { "· $it" }
        }
        view.findViewById<TextView>(R.id.tvNote).text =
            "安装时若提示「软件包与现有软件包存在冲突」，请先在系统里卸载旧版本再安装；授权按学号保存在服务器，卸载不会丢失。"

        val btnCancel = view.findViewById<MaterialButton>(R.id.btnCancel)
        val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)

        // In forced mode the back key and outside taps do not close the dialog.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setView(view)
            .setCancelable(!mustUpdate)
            .create()
        dialog.setCanceledOnTouchOutside(!mustUpdate)

        btnCancel.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before the download starts, so an early return in startDownload
        // leaves no dialog on screen.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            startDownload(activity, info)
        }

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
    }

    /**
     * 在应用内用 DownloadManager 下载 APK 到应用私有目录；
     * 已有进行中的下载任务则不重复创建。
     * 不可用时兜底打开下载页。
     */
    private fun startDownload(activity: Activity, info: UpdateInfo) {
        val ctx = activity.applicationContext

        // 需要允许「安装未知来源」
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // Opens this package's "install unknown apps" settings page. No download is started;
            // the user must return and tap the button again.
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                )
                Toast.makeText(ctx, "请先允许「安装未知应用」，返回后再点一次立即更新", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "请在系统设置中允许本应用「安装未知应用」", Toast.LENGTH_LONG).show()
            }
            return
        }

        // 优先用直链 apkUrl，为空则用 apkGitee；都为空时打开下载页
        val url = info.apkUrl.ifBlank { info.apkGitee }
        // The direct link is preferred and apkGitee is the second choice. When both are blank, no
        // DownloadManager job is created.
        if (url.isBlank()) { openDownloadPage(activity, info); return }

        try {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // -1 marks "no download recorded".
            val existingId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
            if (existingId != -1L) {
                val st = downloadStatus(dm, existingId)
                // A queued or running job is kept, so repeated taps do not start parallel
                // downloads of the same file.
                if (st == DownloadManager.STATUS_PENDING || st == DownloadManager.STATUS_RUNNING) {
                    Toast.makeText(ctx, "更新包正在下载中，完成后会自动弹出安装", Toast.LENGTH_SHORT).show()
                    return
                }
                // Any other state, including -1 from a vanished entry, removes the old record; a
                // failed removal is ignored so a fresh download can still start.
                try { dm.remove(existingId) } catch (_: Exception) {}
            }

            val dir = ctx.getExternalFilesDir(APK_DIR) ?: File(ctx.filesDir, APK_DIR).apply { mkdirs() }
            // Deletes a leftover APK from an earlier attempt so the new download does not collide
            // with an existing file of the same name.
            File(dir, APK_FILE).delete()

            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("智选抢课 v${info.versionName}")
                .setDescription("正在下载更新包")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(ctx, APK_DIR, APK_FILE)
                .setAllowedOverRoaming(false)
            val id = dm.enqueue(req)
            // The id and expected md5 are saved together, so both keys describe the same job; md5
            // may be empty if the manifest had none.
            prefs.edit().putLong(KEY_DOWNLOAD_ID, id).putString(KEY_MD5, info.md5).apply()
            Toast.makeText(ctx, "开始下载 v${info.versionName}，完成后自动弹出安装", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any failure while creating or enqueueing the job, such as unavailable external
            // storage, falls back to the browser download page.
            openDownloadPage(activity, info)
        }
    }

    /**
     * Returns -1 for a null cursor, a missing row or a query error; startDownload treats -1 as
     * "not in progress".
     */
    private fun downloadStatus(dm: DownloadManager, id: Long): Int = try {
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1
        } ?: -1
    } catch (_: Exception) { -1 }

    /** 应用内下载不可用时兜底：浏览器（Gitee 优先，GitHub releases 兜底）。 */
    private fun openDownloadPage(activity: Activity, info: UpdateInfo) {
        // Tries the Gitee page first. If no activity can open it, tries the GitHub link or a
        // built-in releases page, and otherwise only shows a toast.
        val gitee = info.apkGitee
        val github = info.apkGitHub.ifBlank { "https://github.com/example-user/heidai/releases/latest" }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gitee)))
        } catch (e: Exception) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(github)))
            } catch (e2: Exception) {
                Toast.makeText(activity, "无法打开下载页", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * org.json's optString returns the text "null" for a JSON null value, so that text is
     * normalized to "" like a missing field.
     */
    private fun String.cleanNull() = if (this.isEmpty() || this == "null") "" else this
}
