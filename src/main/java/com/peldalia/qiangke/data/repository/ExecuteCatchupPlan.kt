/*
 * Runs the given plan items through GrabPlanExecutor tagged "catchup".
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.GrabPlanItem

suspend fun executeCatchupPlan(items: List<GrabPlanItem>) = GrabPlanExecutor.execute(items, "catchup")
