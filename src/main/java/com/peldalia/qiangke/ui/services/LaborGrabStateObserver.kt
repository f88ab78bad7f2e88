package com.peldalia.qiangke.ui.services

import com.peldalia.qiangke.data.repository.LaborGrabExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 订阅 [LaborGrabExecutor] 状态：每次状态变化刷新 stage 文本，
 * 结果列表变化时刷新计划；另起一个协程每 1s 刷新一次 ARMED 状态下的显示。
 */
internal fun CoroutineScope.observeLaborGrabState(activity: LaborGrabPlanActivity) {
  launch {
    LaborGrabExecutor.state.collect { s ->
      activity.renderState(s)
      // 结果列表换了新实例才刷新计划
      if (s.results !== activity.lastResults) {
        activity.lastResults = s.results
        activity.refreshPlan()
      }
    }
  }
  // stage 文本按 1s 频率刷新；仅 ARMED 才动态
  launch {
    while (true) {
      val s = LaborGrabExecutor.state.value
      // Other phases are redrawn only on state emissions, which the collector above handles.
      if (s.phase == LaborGrabExecutor.Phase.ARMED) {
        activity.renderState(s)
      }
      // The delay is the cancellation point; this loop only ends when the scope is cancelled.
      delay(1_000)
    }
  }
}
