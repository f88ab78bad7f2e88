package com.peldalia.qiangke.ui.services

import android.view.View

import androidx.core.content.ContextCompat

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.AacCreditDashboard
import com.peldalia.qiangke.data.repository.AacCreditRepository

/**
 * 爱安财二课：第二课堂总分、分类审核结果与各分类下的得分条目。
 */
class AacCreditActivity : BaseSvcActivity() {

    override val pageTitle: String = "爱安财二课"

    override fun loadData() {
        showLoading("加载二课学分…")
        AacCreditRepository.loadDashboard(object : AacCreditRepository.SvcCallback<AacCreditDashboard> {
            override fun onLoaded(data: AacCreditDashboard) = runOnUiThread { render(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun render(d: AacCreditDashboard) {
        layoutContent.removeAllViews()
        addCard(
            textView("二课总分", 12f, R.color.aac_mut),
            textView("%.1f".format(d.info.totalScore), 28f, R.color.aac_ink, bold = true),
            textView(
                d.info.typeAdoptResult.ifBlank { if (d.info.isTypeAdopt) "分类要求已达标" else "分类要求未达标" },
                12f, if (d.info.isTypeAdopt) R.color.aac_ok_text else R.color.aac_warn_text
            ),
        ).background = ContextCompat.getDrawable(this, R.drawable.bg_aac_card)
        if (d.categories.isEmpty()) {
            addCard(textView("暂无二课记录", 13f, R.color.text_muted))
        }
        for (c in d.categories) {
            val rows = mutableListOf<View>(
                rowLabelValue(c.typeName, "%.1f 分".format(c.totalScore), R.color.aac_ink)
            )
            for (item in c.children) {
                rows.add(rowLabelValue(item.title, "+%.1f".format(item.score)))
                if (item.addTime.isNotBlank()) rows.add(textView(item.addTime, 11f, R.color.text_muted))
            }
            addCard(*rows.toTypedArray())
        }
        showContent()
    }
}
