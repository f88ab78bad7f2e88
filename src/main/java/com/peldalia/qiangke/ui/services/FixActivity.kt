package com.peldalia.qiangke.ui.services

import android.view.View

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.RepairOrder
import com.peldalia.qiangke.data.model.RepairOrderDetail
import com.peldalia.qiangke.data.model.RepairOrderSummary
import com.peldalia.qiangke.data.repository.LifeServiceRepository

/**
 * 零星维修：我的报修工单（进行中 / 已完成），点开查看详情与处理进度。
 */
class FixActivity : BaseSvcActivity() {

    override val pageTitle: String = "报修工单"

    private var summary: RepairOrderSummary? = null

    override fun loadData() {
        showLoading("加载报修工单…")
        LifeServiceRepository.loadRepairOrders(object : LifeServiceRepository.SvcCallback<RepairOrderSummary> {
            override fun onLoaded(data: RepairOrderSummary) = runOnUiThread { summary = data; renderList(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun renderList(s: RepairOrderSummary) {
        layoutContent.removeAllViews()
        if (s.pending.isEmpty() && s.completed.isEmpty()) {
            addCard(textView("暂无报修记录", 13f, R.color.text_muted))
        }
        addSection("进行中 · ${s.pending.size}", s.pending)
        addSection("已完成 · ${s.completed.size}", s.completed)
        showContent()
    }

    private fun addSection(title: String, orders: List<RepairOrder>) {
        if (orders.isEmpty()) return
        layoutContent.addView(textView(title, 12f, R.color.text_muted).apply { setPadding(dp(4), dp(6), 0, dp(2)) })
        for (o in orders) {
            val meta = listOf(o.location, o.createTime, o.workHours.takeIf { it.isNotBlank() }?.let { "工时 $it" })
                .filter { !it.isNullOrBlank() }.joinToString(" · ")
            addCard(
                rowLabelValue(o.title.ifBlank { "工单 ${o.taskId}" }, o.statusText,
                    if (o.status <= 1) R.color.status_warn else R.color.status_ok),
                textView(meta, 11f, R.color.text_muted),
            ).setOnClickListener { openDetail(o) }
        }
    }

    private fun openDetail(o: RepairOrder) {
        showLoading("加载工单详情…")
        LifeServiceRepository.loadRepairDetail(o.taskId, object : LifeServiceRepository.SvcCallback<RepairOrderDetail> {
            override fun onLoaded(data: RepairOrderDetail) = runOnUiThread { renderDetail(o, data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun renderDetail(o: RepairOrder, d: RepairOrderDetail) {
        layoutContent.removeAllViews()
        layoutContent.addView(textView("‹ 返回工单列表", 13f, R.color.brand_primary).apply {
            setPadding(dp(4), dp(4), 0, dp(6))
            setOnClickListener { summary?.let { renderList(it) } }
        })
        addCard(
            textView(o.title.ifBlank { "工单 ${d.taskId}" }, 15f, R.color.text_primary, bold = true),
            rowLabelValue("单号", o.orderNumber.ifBlank { d.taskId }),
            rowLabelValue("校区", d.area.ifBlank { "—" }),
            rowLabelValue("项目", d.building.ifBlank { "—" }),
            rowLabelValue("地址", d.address.ifBlank { "—" }),
            rowLabelValue("电话", d.phone.ifBlank { "—" }),
            textView(d.desc, 13f, R.color.text_secondary),
        )
        if (d.progress.isNotEmpty()) {
            val rows = mutableListOf<View>(textView("处理进度", 14f, R.color.text_primary, bold = true))
            for (p in d.progress) {
                rows.add(rowLabelValue(p.stage, p.time))
                if (p.desc.isNotBlank()) rows.add(textView(p.desc, 11f, R.color.text_muted))
            }
            addCard(*rows.toTypedArray())
        }
        showContent()
    }
}
