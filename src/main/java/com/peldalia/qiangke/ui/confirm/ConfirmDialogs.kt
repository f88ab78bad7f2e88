/*
 * Shows a logout confirmation inside a Material alert dialog that uses a custom layout, with an
 * account line built from the repository's current student id and name. showLogout fills the
 * layout's text views, makes both buttons dismiss the dialog, and calls the caller's callback only
 * on confirm.
 */
package com.peldalia.qiangke.ui.confirm

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 统一确认交互（Material 对话框 + 自定义布局）。
 */
object ConfirmDialogs {

    /**
     * 退出登录前确认。用户确认后由调用方执行后续逻辑。
     */
    fun showLogout(activity: Activity, onConfirm: () -> Unit) {
        // Returns early for a finishing or destroyed activity, so no dialog is shown from it.
        if (activity.isFinishing || activity.isDestroyed) return
        val ctx = activity
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_logout_confirm, null, false)
        view.findViewById<TextView>(R.id.tvEyebrow).text = "账号"
        view.findViewById<TextView>(R.id.tvTitle).text = "退出登录"
        view.findViewById<TextView>(R.id.tvAccount).text = accountLine()
        view.findViewById<TextView>(R.id.tvBody).text =
            "退出后需重新输入教务密码；本机「记住的密码」仍保留，可在设置里单独清除。"
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnCancel)
        val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.setCanceledOnTouchOutside(true)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before onConfirm runs, so the callback starts with it
            // already closed.
            onConfirm()
        }
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
    }

    private fun accountLine(): String {
        val sid = CourseRepository.currentStudentId
        // A blank id gives "未登录"; otherwise id "123" with name " X " gives "123 · X", and a blank
        // trimmed name leaves only the id.
        if (sid.isBlank()) return "未登录"
        val name = CourseRepository.studentInfo.value.name.trim()
        return if (name.isNotBlank()) "$sid · $name" else sid
    }
}
