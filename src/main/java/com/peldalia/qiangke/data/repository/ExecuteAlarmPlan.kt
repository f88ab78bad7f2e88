/*
 * Runs the given plan items through GrabPlanExecutor tagged "alarm".
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.GrabPlanItem

suspend fun executeAlarmPlan(items: List<GrabPlanItem>) = GrabPlanExecutor.execute(items, "alarm")
