/*
 * Sums the spending in loaded card bill records, then on the view's message queue caches the total
 * and shows it on the today card.
 */
package com.peldalia.qiangke.ui.today

import com.peldalia.qiangke.data.repository.CardBillRepository
import com.peldalia.qiangke.databinding.FragmentTodayBinding
import com.peldalia.qiangke.util.TodayUiCache

internal class TodayCampusCardCallback(
    private val binding: FragmentTodayBinding,
    private val fragment: TodayFragment,
    private val cache: TodayUiCache
) : CardBillRepository.Callback<List<CardBillRepository.BillRecord>> {

    override fun onLoaded(records: List<CardBillRepository.BillRecord>) {
        // Only negative amounts count as spending; e.g. amounts -3.5, 10 and -2 give 5.5.
        val todayCost = records
            .filter { it.amount < 0 }
            .sumOf { -it.amount }
        binding.root.post {
            // The post runs later, so the fragment's binding may be gone; then nothing is cached
            // or shown.
            val currentBinding = fragment._binding ?: return@post
            cache.cardTodayCost = todayCost
            cache.hasTodayCost = true
            val text = if (todayCost > 0) "今日消费 -¥%.1f".format(todayCost) else "今日暂无消费"
            // Only touch the view when the text actually changes
            if (currentBinding.tvCardTodayCost.text.toString() != text) {
                currentBinding.tvCardTodayCost.text = text
            }
        }
    }

    override fun onError(message: String) {
        // 保持卡片默认文案。
    }
}
