/*
 * Holds process-wide mutable state for the Today tab: weather, campus card figures and a seven-day
 * cost array. Weather counts as fresh only with a temperature set under thirty minutes ago.
 */
package com.peldalia.qiangke.util

/**
 * 「今日」Tab 的内存缓存 — 天气 / 校园卡流水 / 本周图表。 单例对象，进程级生命周期。
 */
object TodayUiCache {
  // --- 天气（30 分钟新鲜度）---
  var weatherEmoji: String = ""
  var weatherDesc: String = ""
  var weatherTemp: Int? = null
  var weatherAtMs: Long = 0L

  val isWeatherFresh: Boolean
    get() = weatherTemp != null && System.currentTimeMillis() - weatherAtMs < 30 * 60 * 1000L

  // --- 校园卡 ---
  var cardBalance: Double? = null
  var cardTodayCost: Double? = null
  var hasTodayCost: Boolean = false

  // --- 本周 7 天消费 ---
  var weeklyCosts: DoubleArray? = null
  var weeklyDay: String? = null
  var weeklyLoading: Boolean = false
}
