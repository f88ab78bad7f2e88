/*
 * Suspends while collecting the login-completed flow; each true value redraws the campus card,
 * week trend and grab-plan sections, and false is ignored.
 */
package com.peldalia.qiangke.ui.today

import com.peldalia.qiangke.data.repository.LifeServiceRepository

internal suspend fun observeLoginCompleted(fragment: TodayFragment) {
        LifeServiceRepository.loginCompleted.collect { completed ->
            if (completed) {
                fragment.renderCampusCard()
                fragment.renderWeekTrend()
                fragment.renderGrabPlan()
            }
        }
}
