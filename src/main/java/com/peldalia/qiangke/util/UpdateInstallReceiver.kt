/*
 * Handles the download-complete broadcast for the one download whose id is stored under
 * "download_id" in the "app_update" preferences, and opens the system installer for the downloaded
 * APK. It checks three things in order: the status reported by DownloadManager, that the file
 * exists and is not empty, and, when a hash was stored, its MD5. The stored id is removed on the
 * failure, mismatch and launch paths, so a later broadcast for the same id is ignored. If
 * startActivity throws, a tappable notification carrying the same install intent is posted. A
 * toast is shown if that fails too.
 */
package com.peldalia.qiangke.util

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.peldalia.qiangke.R
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 监听 DownloadManager 下载完成广播；校验文件 + MD5 通过后拉起安装页。
 *
 * 直接 startActivity 失败时，用「通知 + PendingIntent」兜底，
 * 点一下通知即可弹出安装页。
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        val watchedId = prefs.getLong("download_id", -1L)
        // Both reads default to -1, so a missing extra or no recorded download stops here.
        // Downloads other than the recorded one never match.
        if (finishedId == -1L || finishedId != watchedId) return

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var succeeded = false
        try {
            // A null cursor, an empty cursor or any exception from the query leaves succeeded
            // false, which sends control to the failure path below.
            dm.query(DownloadManager.Query().setFilterById(finishedId))?.use { c ->
                if (c.moveToFirst()) {
                    val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    succeeded = status == DownloadManager.STATUS_SUCCESSFUL
                }
            }
        } catch (_: Exception) {}

        // This path has to name the same file the download was written to, or the exists check
        // below fails.
        val dir = context.getExternalFilesDir("update") ?: File(context.filesDir, "update")
        val apk = File(dir, "qiangke_update.apk")
        // A zero-length file counts as a failed download, just like a non-successful status.
        if (!succeeded || !apk.exists() || apk.length() == 0L) {
            Log.w("QK-UpdDbg", "fail-path ok=$succeeded exists=${apk.exists()} len=${apk.length()}")
            clearDownloadId(prefs)
            Toast.makeText(context, "更新包下载失败，请在「检查更新」里重试", Toast.LENGTH_LONG).show()
            return
        }

        // MD5 完整性校验
        val expectedMd5 = prefs.getString("download_md5", "") ?: ""
        // A blank stored hash skips verification. md5Of yields lowercase hex, so only a lowercase
        // stored hash can compare equal.
        if (expectedMd5.isNotBlank() && md5Of(apk) != expectedMd5) {
            Log.w("QK-UpdDbg", "md5 mismatch: expect=$expectedMd5 got=${md5Of(apk)}")
            // Deleting the file keeps a bad package from being installed later.
            apk.delete()
            prefs.edit().remove("download_id").apply()
            Toast.makeText(context, "更新包校验失败已清理，请重新下载", Toast.LENGTH_LONG).show()
            return
        }

        // The id is cleared before launching, so a repeated broadcast for this id cannot open the
        // installer a second time.
        clearDownloadId(prefs)
        Log.w("QK-UpdDbg", "all checks passed, launching installer len=${apk.length()}")
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because a receiver context is not an activity. The read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(install)
            Log.w("QK-UpdDbg", "startActivity OK")
        } catch (e: Exception) {
            Log.w("QK-UpdDbg", "startActivity failed: $e")
            postInstallNotification(context, install)
        }
    }

    private fun clearDownloadId(prefs: SharedPreferences) {
        prefs.edit().remove("download_id").apply()
    }

    /** 拉不起安装页时，发可点通知兜底。 */
    private fun postInstallNotification(context: Context, install: Intent) {
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
            // and refresh its intent.
            val pi = PendingIntent.getActivity(
                context, 0, install,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created only on the first post and reused afterwards.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "更新包下载完成提醒"
                    }
                )
            }
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tip)
                .setContentTitle("更新包下载完成")
                .setContentText("点按安装新版本")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The fixed id makes a new post replace any earlier update notification instead of
            // stacking.
            nm.notify(NOTIF_ID, notif)
        } catch (_: Exception) {
            Toast.makeText(context, "更新包已下载完成，请重新进入应用点击立即更新安装", Toast.LENGTH_LONG).show()
        }
    }

    private fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buf = ByteArray(65536)
            var n: Int
            // Reads 64 KiB at a time until read returns -1 at end of stream.
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, for example byte -1 gives "ff", so the
        // result is always 32 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val CHANNEL_ID = "app_update"
        private const val NOTIF_ID = 20401
    }
}
