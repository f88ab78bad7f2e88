package com.peldalia.qiangke.ui.announcement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.databinding.DialogAnnouncementBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 公告 / 须知摘要对话框：眉标 + 标题 + 副信息 + 导语，可选「会保存 / 不会保存」两段与底部链接。
 */
object AnnouncementDialog {

    /** 一段内容：普通段落列出 items；blocked=true 的段落显示为「不会保存」提示框，正文取 freeText。 */
    data class Section(
        val title: String,
        val items: List<String> = emptyList(),
        val blocked: Boolean = false,
        val freeText: String = "",
    )

    data class Spec(
        val title: String,
        val tag: String,
        val meta: String = "",
        val message: String,
        val sections: List<Section> = emptyList(),
        val link: String = "",
        val action: (() -> Unit)? = null,
        val cancelable: Boolean = true,
        val onConfirm: (() -> Unit)? = null,
    )

    fun show(ctx: Context, spec: Spec) {
        val b = DialogAnnouncementBinding.inflate(LayoutInflater.from(ctx))
        b.tvEyebrow.text = spec.tag
        b.rowEyebrow.visibility = if (spec.tag.isBlank()) View.GONE else View.VISIBLE
        b.tvTitle.text = spec.title
        b.tvMeta.text = spec.meta
        b.tvMeta.visibility = if (spec.meta.isBlank()) View.GONE else View.VISIBLE
        b.tvLead.text = spec.message

        val save = spec.sections.firstOrNull { !it.blocked }
        b.boxSave.visibility = if (save == null) View.GONE else View.VISIBLE
        if (save != null) {
            b.tvSaveTitle.text = save.title
            save.items.forEach { item ->
                b.listSave.addView(TextView(ctx).apply {
                    text = "· $item"
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    textSize = 13f
                })
            }
        }
        val noSave = spec.sections.firstOrNull { it.blocked }
        b.boxNoSave.visibility = if (noSave == null) View.GONE else View.VISIBLE
        if (noSave != null) {
            b.tvNoSaveTitle.text = noSave.title
            b.tvNoSaveBody.text = noSave.freeText.ifBlank { noSave.items.joinToString("、") }
        }

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setView(b.root)
            .setCancelable(spec.cancelable)
            .setPositiveButton("知道了") { _, _ -> spec.onConfirm?.invoke() }
            .create()
        b.tvLink.text = spec.link
        b.tvLink.visibility = if (spec.link.isBlank()) View.GONE else View.VISIBLE
        b.tvLink.setOnClickListener {
            dialog.dismiss()
            spec.action?.invoke()
        }
        dialog.setCanceledOnTouchOutside(spec.cancelable)
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_window)
    }
}
