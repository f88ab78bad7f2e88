/*
 * Picks the highest-priority dialog-level announcement that AnnouncementPrefs still allows and
 * shows it in a dialog. Only the user's confirmation records it as shown and reports it as read in
 * the background, so an announcement that is dismissed without confirming can be picked again.
 */
package com.peldalia.qiangke.ui.announcement

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.data.remote.AnnouncementItem
import com.peldalia.qiangke.data.remote.AppConfig
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.util.AnnouncementPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 公告中心：挑选并弹出 dialog 级公告。
 */
object AnnouncementCenter {

    private const val TAG = "QiangKe-Ann"

    /**
     * 从 cfg.announcements 里挑出应弹的 dialog 级公告；
     * priority 高的优先。没有可弹的返回 null。
     */
    fun pickNext(activity: Activity, cfg: AppConfig): AnnouncementItem? {
        // If several announcements share the top priority, maxByOrNull keeps the one that comes
        // first in cfg.announcements.
        return cfg.announcements
            .filter { it.level == "dialog" && AnnouncementPrefs.shouldShow(activity, it) }
            .maxByOrNull { it.priority }
    }

    /**
     * 弹出这条公告；确认后记录已展示，并在后台上报已读。
     */
    fun maybeShow(activity: AppCompatActivity, cfg: AppConfig) {
        // When nothing qualifies, no dialog appears and nothing is logged.
        val item = pickNext(activity, cfg) ?: return
        val appCtx = activity.applicationContext
        AnnouncementDialog.show(
            activity,
            AnnouncementDialog.Spec(
                message = item.body,
                title = item.title.ifBlank { "公告" },
                tag = "公告",
                cancelable = true,
                onConfirm = {
                    AnnouncementPrefs.markShown(appCtx, item.id)
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        // Launching in lifecycleScope cancels this report if the activity is
                        // destroyed before it finishes. Dispatchers.IO keeps the network call off
                        // the main thread.
                        ControlPlaneClient.markAnnouncementRead(appCtx, item.id)
                    }
                },
            ),
        )
        // This logs as soon as the dialog is requested, before any confirmation.
        Log.d(TAG, "公告已展示: #${item.id} ${item.title}")
    }
}
