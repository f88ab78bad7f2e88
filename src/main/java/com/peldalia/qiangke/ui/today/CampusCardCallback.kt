/*
 * Builds the callback that receives the campus card balance from the life-service source, stores
 * it in TodayUiCache and shows it on the Today screen. If that source fails and nothing is cached
 * yet, it asks CardBillRepository for the current student's balance instead, or shows placeholders
 * when no student id is set. Every view write is posted to the root view and skipped if the
 * fragment's binding is gone by then.
 */
package com.peldalia.qiangke.ui.today

import com.peldalia.qiangke.data.model.CardBalance
import com.peldalia.qiangke.data.repository.CardBillRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.databinding.FragmentTodayBinding
import com.peldalia.qiangke.util.TodayUiCache

internal fun campusCardCallback(cache: TodayUiCache, binding: FragmentTodayBinding, fragment: TodayFragment) =
    object : LifeServiceRepository.SvcCallback<CardBalance> {
        override fun onLoaded(data: CardBalance) {
            val changed = cache.cardBalance != data.balance
            cache.cardBalance = data.balance
            // The cache is always updated, but the view is only redrawn when the balance actually
            // changed.
            if (!changed) return
            binding.root.post {
                // Reads the fragment's current binding instead of the captured one, because the
                // view may be destroyed before the posted block runs.
                val b = fragment._binding ?: return@post
                b.tvCardBalance.text = "%.2f".format(data.balance)
            }
        }
        override fun onError(message: String) {
            // A balance already cached stays on screen, so the error is ignored.
            if (cache.cardBalance != null) return
            // A blank student id counts as not logged in.
            val sid = CourseRepository.currentStudentId.ifBlank { null }
            if (sid == null) {
                binding.root.post {
                    val b = fragment._binding ?: return@post
                    b.tvCardBalance.text = "--"
                    // The login prompt goes in the today-cost line.
                    b.tvCardTodayCost.text = "登录后展示余额"
                }
                return
            }
            CardBillRepository.loadBalance(sid, object : CardBillRepository.Callback<Double> {
                override fun onLoaded(data: Double) {
                    binding.root.post {
                        val b = fragment._binding ?: return@post
                        // The fallback balance is cached only if the view still exists when the
                        // block runs.
                        cache.cardBalance = data
                        b.tvCardBalance.text = "%.2f".format(data)
                    }
                }
                override fun onError(message: String) {
                    binding.root.post {
                        val b = fragment._binding ?: return@post
                        b.tvCardBalance.text = "--"
                        b.tvCardTodayCost.text = "登录后展示余额"
                    }
                }
            })
        }
    }
