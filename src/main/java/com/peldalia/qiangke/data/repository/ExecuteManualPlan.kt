/*
 * Runs the given plan items through GrabPlanExecutor tagged "manual".
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.GrabPlanItem

suspend fun executeManualPlan(items: List<GrabPlanItem>) = GrabPlanExecutor.execute(items, "manual")
