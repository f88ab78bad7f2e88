/*
 * Shows a dialog explaining that a feature is closed or under maintenance, driven by a remote
 * FlagState. show resolves the hosting Activity, fills a custom layout from the flag's status and
 * key, and cleans up the message with normalizeMessage. It then builds and shows the Material
 * dialog. The module label table maps flag keys to display names, and unknown keys simply get no
 * module chip.
 */
package com.peldalia.qiangke.ui.gate

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.FlagState
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 功能未开放 / 维护中 的统一对话框。
 *
 * 页面被远程开关阻断时弹出：状态/模块标签 + 多行详情 + 「知道了」按钮。
 */
object BlockedDialog {

    /** 后端 flag key → 用户可见的中文模块名。 */
    private val MODULE_LABELS = mapOf(
        "grab.courses" to "课程检索",
        "grab.cart" to "志愿篮",
        "grab.progress" to "抢课实况",
        "grab.console" to "选课调度",
        "grab.zone" to "抢课专区",
        "grab.labor_plan" to "预选课",
        "study.grades" to "成绩查询",
        "study.exam" to "考试安排",
        "study.plan" to "培养计划",
        "study.labor_club" to "劳动俱乐部",
        "study.aac_credit" to "爱安财二课",
        "study.timetable" to "本周课表",
        "study.evaluate" to "评教",
        "life.card" to "校园卡",
        "life.power" to "电费",
        "life.door" to "门禁",
        "life.fix" to "报修",
    )

    /**
     * 显示阻断提示对话框。
     *
     * @param context 触发请求的上下文（需能回溯到 Activity，否则不弹）。
     * @param message 阻断说明文案。
     * @param flag 触发阻断的开关对象；为 null 时不展示模块标签。
     * @return 已显示的对话框，上下文无效时返回 null。
     */
    fun show(context: Context, message: String, flag: FlagState?): AlertDialog? {
        // A context that cannot be traced back to an Activity makes show return null without
        // showing anything.
        val activity = context.findActivity() ?: return null
        // A finishing or destroyed Activity can no longer host a window, so show returns null
        // early instead of failing.
        if (activity.isFinishing || activity.isDestroyed) return null

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_blocked, null, false)
        val tvEyebrow = view.findViewById<TextView>(R.id.tvEyebrow)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val rowChips = view.findViewById<View>(R.id.rowChips)
        val chipModule = view.findViewById<TextView>(R.id.chipModule)
        val chipStatus = view.findViewById<TextView>(R.id.chipStatus)
        val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)

        // Both a null flag and a null status give an empty string. Only the exact value
        // "maintenance" picks the maintenance eyebrow, and every other status, including empty,
        // shows the "not open" wording.
        val status = flag?.status.orEmpty()
        tvEyebrow.text = if (status == "maintenance") "维护提示" else "未开放"
        tvTitle.text = "暂时无法使用"
        tvMessage.text = normalizeMessage(message)

        // A key missing from MODULE_LABELS gives null. For example, "life.card" maps to 校园卡, while
        // an unknown "life.bus" hides the module chip.
        val moduleName = flag?.key?.let { MODULE_LABELS[it] }
        // The chip row is hidden only when both chips are hidden. With a null flag, moduleName is
        // null and status is empty, so the row is GONE.
        val showChips = !moduleName.isNullOrBlank() || status.isNotBlank()
        rowChips.visibility = if (showChips) View.VISIBLE else View.GONE
        if (!moduleName.isNullOrBlank()) {
            chipModule.visibility = View.VISIBLE
            chipModule.text = moduleName
        } else {
            chipModule.visibility = View.GONE
        }
        if (status.isNotBlank()) {
            chipStatus.visibility = View.VISIBLE
            chipStatus.text = status
        } else {
            chipStatus.visibility = View.GONE
        }

        // The dialog can be closed by back, by an outside touch, or by the confirm button.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.setCanceledOnTouchOutside(true)
        btnConfirm.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // 显示后再替换窗口背景为专用的 @drawable/bg_dialog_window
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
        return dialog
    }

    /**
     * 规范化阻断说明文案。
     *
     * 保证文案非空、去首尾空白，并在中英文之间补空格，便于阅读。
     */
    internal fun normalizeMessage(raw: String): String {
        val trimmed = raw.trim().ifEmpty { "当前版本此功能维护中，工程师正在抢修" }
        // 在中英文混排处补一个空格，避免「Content精选」这类粘连
        val withSpace = trimmed
            .replace(Regex("(?<=[\\u4e00-\\u9fa5])(?=[A-Za-z])"), " ")
            .replace(Regex("(?<=[A-Za-z0-9])(?=[\\u4e00-\\u9fa5])"), " ")
        // The lookarounds insert a space without consuming characters, so "升级v2版本" becomes "升级 v2
        // 版本". Digits only gain a space when Chinese follows them.
        return withSpace
    }

    /** 沿 ContextWrapper 链回溯到承载上下文的 Activity（最多 8 层）。 */
    private fun Context.findActivity(): Activity? {
        var inner: Context? = this
        var depth = 0
        // An Activity is itself a ContextWrapper, so it is found inside the loop. A base context
        // that is not a wrapper, or more than 8 unwrapping steps, ends with null.
        while (inner is ContextWrapper && depth < 8) {
            if (inner is Activity) return inner
            inner = inner.baseContext
            depth++
        }
        return null
    }
}
