/*
 * Builds a cancelable About card from a layout, titles it with the running version name, and wires
 * its links and buttons. The dialog is created before any listener is attached because the
 * handlers capture it to dismiss it. Every handler except the notice link dismisses the card
 * before acting, so the toast, sheet or update prompt appears without the card on top. The shown
 * dialog is returned to the caller.
 */
package com.peldalia.qiangke.ui.about

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.peldalia.qiangke.R
import com.peldalia.qiangke.ui.AppToast
import com.peldalia.qiangke.ui.feedback.FeedbackSheet
import com.peldalia.qiangke.ui.notice.NoticeActivity
import com.peldalia.qiangke.util.UpdateChecker
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Floating About card.
 *
 * - Cancelable
 * - Internal actions:
 *     1. 免责声明 → link opens NoticeActivity (read-only)
 *     2. 联系方式 → copies the contact QQ to the clipboard
 *     3. 反馈 / 建议 → opens FeedbackSheet
 *     4. 检查更新 → calls UpdateChecker.checkAndPrompt
 */
object AboutDialog {

    /** 用户联系 QQ */
    private const val AUTHOR_QQ = "123456789"

    /**
     * The host must be attached, since requireActivity and requireContext throw otherwise.
     */
    fun show(host: Fragment): AlertDialog {
        val activity = host.requireActivity()
        val ctx = host.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_about, null, false)
        view.findViewById<TextView>(R.id.tvTitle).text =
            "智选抢课 v${UpdateChecker.currentVersionName(ctx)}"

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(true)
            .create()

        // This link leaves the card open, so it is still showing when the user returns from
        // NoticeActivity.
        view.findViewById<TextView>(R.id.tvLinkNotice).setOnClickListener {
            ctx.startActivity(
                Intent(ctx, NoticeActivity::class.java)
                    .putExtra("extra_read_only", true)
            )
        }
        view.findViewById<TextView>(R.id.tvLinkContact).setOnClickListener {
            // 点联系方式链接 = 直接复制联系 QQ 并提示
            ContextCompat.getSystemService(ctx, ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("qq", AUTHOR_QQ))
            // If no clipboard service is found, the copy is skipped, but the dialog is still
            // dismissed and the success toast still shows.
            dialog.dismiss()
            AppToast.success(activity, "已复制 QQ 号", "$AUTHOR_QQ · 反馈问题 / 获取授权码")
        }
        view.findViewById<MaterialButton>(R.id.btnFeedback).setOnClickListener {
            dialog.dismiss()
            FeedbackSheet.show(host)
        }
        view.findViewById<MaterialButton>(R.id.btnCheckUpdate).setOnClickListener {
            dialog.dismiss()
            // The check runs in the activity's lifecycleScope, so it is tied to the activity and
            // not to the host fragment.
            activity.lifecycleScope.launch {
                UpdateChecker.checkAndPrompt(activity, true)
            }
        }

        dialog.show()
        // The background is set after show(), and the safe call skips it when the dialog has no
        // window.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
        return dialog
    }
}
