/*
 * Builds the settings page from stored preferences: a night-mode row and a row for clearing saved
 * login data. Each change is written first, and then loadData rebuilds both cards so their labels
 * show the new values.
 */
package com.peldalia.qiangke.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import com.peldalia.qiangke.R
import com.peldalia.qiangke.ui.AppToast
import com.peldalia.qiangke.ui.services.BaseSvcActivity
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.SettingsPrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 设置：深色模式；清除本机记住的学号与密码。
 */
class SettingsActivity : BaseSvcActivity() {

    override val pageTitle: String = "设置"

    override fun loadData() {
        layoutContent.removeAllViews()
        val mode = SettingsPrefs.nightMode(this)
        addCard(
            textView("外观", 14f, R.color.text_primary, bold = true),
            rowLabelValue("深色模式", SettingsPrefs.nightModeLabel(mode)).apply {
                setOnClickListener { chooseNightMode() }
            },
        )
        addCard(
            textView("账号", 14f, R.color.text_primary, bold = true),
            rowLabelValue("清除记住的密码", if (LoginPrefs.load(this).remember) "已记住" else "未记住").apply {
                setOnClickListener { confirmClearPassword() }
            },
        )
        showContent()
    }

    private fun chooseNightMode() {
        val options = SettingsPrefs.NIGHT_OPTIONS
        // indexOf gives -1 when the stored mode is not among the options, and the list then opens
        // with nothing selected.
        val current = options.indexOf(SettingsPrefs.nightMode(this))
        MaterialAlertDialogBuilder(this)
            .setTitle("深色模式")
            .setSingleChoiceItems(options.map { SettingsPrefs.nightModeLabel(it) }.toTypedArray(), current) { d, which ->
                d.dismiss()
                // The chosen mode is saved and applied at once; loadData then redraws the row
                // label.
                SettingsPrefs.setNightMode(options[which], this)
                AppCompatDelegate.setDefaultNightMode(options[which])
                loadData()
            }
            .show()
    }

    /**
     * Stored data is cleared only after confirmation; the page then reloads so the row reflects
     * LoginPrefs' new state.
     */
    private fun confirmClearPassword() {
        MaterialAlertDialogBuilder(this)
            .setTitle("清除记住的密码")
            .setMessage("将删除本机保存的学号、教务密码与 VPN 密码，定时开抢将无法自动重新登录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                LoginPrefs.clear(this)
                AppToast.success(this, "已清除记住的密码")
                loadData()
            }
            .show()
    }
}
