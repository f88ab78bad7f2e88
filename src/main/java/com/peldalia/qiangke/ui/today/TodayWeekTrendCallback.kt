/*
 * Buckets the last seven days of spending into a daily cost array, caches it with the day, and
 * asks the fragment to redraw; errors only clear the loading flag.
 */
package com.peldalia.qiangke.ui.today

import com.peldalia.qiangke.data.repository.CardBillRepository
import com.peldalia.qiangke.util.TodayUiCache
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal class TodayWeekTrendCallback(
    private val cache: TodayUiCache,
    private val today: String,
    private val fragment: TodayFragment
) : CardBillRepository.Callback<List<CardBillRepository.BillRecord>> {

    override fun onLoaded(data: List<CardBillRepository.BillRecord>) {
        val costs = DoubleArray(7)
        data.forEach { record ->
            val date = try {
                /**
                 * Records whose time doesn't start with an ISO date are skipped.
                 */
                LocalDate.parse(record.time.take(10))
            } catch (e: Exception) {
                return@forEach
            }
            // Today maps to 6 and six days ago to 0; e.g. a record from two days ago lands at
            // index 4.
            val index = 6 - ChronoUnit.DAYS.between(date, LocalDate.now()).toInt()
            if (index !in 0..6 || !(record.amount < 0)) return@forEach
            costs[index] += -record.amount
        }
        cache.weeklyCosts = costs
        cache.weeklyDay = today
        cache.weeklyLoading = false
        fragment.view?.post { fragment.applyWeekTrend() }
    }

    override fun onError(message: String) {
        cache.weeklyLoading = false
    }
}
