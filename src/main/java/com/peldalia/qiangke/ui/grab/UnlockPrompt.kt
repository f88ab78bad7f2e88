/*
 * Gates an action behind the unlock state for one student. The action runs only when UnlockAccess
 * reports that student as unlocked. Otherwise a dialog explains why, with an expiry-specific
 * message when access has lapsed, and offers to open ActivationActivity.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.util.UnlockAccess
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** 未启用时点击入口功能，统一引导去激活码界面（键值对当前学号隔离）。 */
object UnlockPrompt {

    /**
     * Uses the repository's current student id, so the check follows whichever student is active
     * at call time.
     */
    fun requireUnlocked(ctx: Context, action: () -> Unit) =
        requireUnlockedForStudent(ctx, CourseRepository.currentStudentId, action)

    fun requireUnlockedForStudent(ctx: Context, studentId: String, action: () -> Unit) {
        val st = UnlockAccess.stateOf(ctx, studentId)
        if (st.unlocked) action() else {
            MaterialAlertDialogBuilder(ctx)
                .setTitle("该功能暂未启用")
                .setMessage(
                    if (st.expired) "授权已于 ${st.expiry} 到期。\n可在「我的 · 为爱发电」中重新开通。"
                    else "本功能需要启用后使用。\n可在「我的 · 为爱发电」中开通，或输入授权码。"
                )
                .setPositiveButton("去激活") { _, _ ->
                    val intent = Intent(ctx, ActivationActivity::class.java)
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK; an AppCompatActivity context launches into its own
                    // task instead.
                    if (ctx !is AppCompatActivity)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
}
