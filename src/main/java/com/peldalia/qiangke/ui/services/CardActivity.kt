package com.peldalia.qiangke.ui.services

import android.view.View

import androidx.core.content.ContextCompat

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.CardBalance
import com.peldalia.qiangke.data.repository.CardBillRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository

import java.time.LocalDate

/**
 * 校园卡：一卡通余额与近 30 天流水（负数为消费）。
 */
class CardActivity : BaseSvcActivity() {

    override val pageTitle: String = "校园卡"

    override fun loadData() {
        showLoading("查询校园卡余额…")
        LifeServiceRepository.loadCardBalance(object : LifeServiceRepository.SvcCallback<CardBalance> {
            override fun onLoaded(data: CardBalance) = runOnUiThread { renderBalance(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun renderBalance(b: CardBalance) {
        layoutContent.removeAllViews()
        addCard(
            textView("校园卡余额", 12f, R.color.text_secondary),
            textView("¥ %.2f".format(b.balance), 28f, R.color.text_primary, bold = true),
        ).background = ContextCompat.getDrawable(this, R.drawable.bg_campus_balance_card)
        val billsCard = addCard(textView("近 30 天流水", 14f, R.color.text_primary, bold = true))
        val status = textView("加载流水…", 12f, R.color.text_muted)
        billsCard.addView(status)
        showContent()
        val today = LocalDate.now()
        CardBillRepository.loadBills(
            CourseRepository.currentStudentId, today.minusDays(30), today,
            object : CardBillRepository.Callback<List<CardBillRepository.BillRecord>> {
                override fun onLoaded(data: List<CardBillRepository.BillRecord>) = runOnUiThread {
                    if (data.isEmpty()) { status.text = "近 30 天没有流水"; return@runOnUiThread }
                    status.visibility = View.GONE
                    for (r in data) {
                        billsCard.addView(rowLabelValue(
                            r.time, "%+.2f 元".format(r.amount),
                            if (r.amount < 0) R.color.status_fail else R.color.status_ok
                        ))
                    }
                }
                override fun onError(message: String) = runOnUiThread { status.text = "流水加载失败：$message" }
            }
        )
    }
}
