/*
 * Checks how the service repositories read StubServer's pages: building, floor and room lists,
 * repair orders, term scores, exams and the course questionnaire. setUp signs in with
 * signInForServices before each test. call turns a callback-style load into a blocking one by
 * waiting on a latch until either the success or the error callback fires. life and jwc adapt the
 * same two lambdas to the SvcCallback interfaces of LifeServiceRepository and ServiceRepository.
 */
package com.peldalia.qiangke

import com.peldalia.qiangke.data.model.ExamInfo
import com.peldalia.qiangke.data.model.RepairOrderDetail
import com.peldalia.qiangke.data.model.RoomOption
import com.peldalia.qiangke.data.repository.EvaluationRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.data.repository.ServiceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The parsing rules and error paths the service screens rest on, read from the stand-ins' pages. */
@RunWith(RobolectricTestRunner::class)
class ServicesParsingTest {

    @Before
    fun setUp() = signInForServices()

    /** Runs an async load and returns its data (Right) or its message (Left). */
    private fun <T> call(load: (ok: (T) -> Unit, err: (String) -> Unit) -> Unit): Pair<T?, String?> {
        // A count of one is enough: whichever callback fires first releases the wait, and the
        // other value stays null.
        val latch = CountDownLatch(1)
        var data: T? = null
        var msg: String? = null
        load({ data = it; latch.countDown() }, { msg = it; latch.countDown() })
        // Fails after 20 seconds if neither callback ran; countDown followed by await also makes
        // the callback thread's writes visible here.
        assertTrue("no answer", latch.await(20, TimeUnit.SECONDS))
        // first holds the data on success and second the message on error.
        return data to msg
    }

    private fun <T> life(ok: (T) -> Unit, err: (String) -> Unit) = object : LifeServiceRepository.SvcCallback<T> {
        override fun onLoaded(data: T) = ok(data)
        override fun onError(message: String) = err(message)
    }

    private fun <T> jwc(ok: (T) -> Unit, err: (String) -> Unit) = object : ServiceRepository.SvcCallback<T> {
        override fun onLoaded(data: T) = ok(data)
        override fun onError(message: String) = err(message)
    }

    @Test
    fun isimListsDropThePlaceholderAndKeepCodeNamePairs() {
        // The placeholder entry is gone, and each option keeps its code and name in order.
        val b = call<List<RoomOption>> { ok, err -> LifeServiceRepository.loadBuildings(life(ok, err)) }.first
        assertEquals(listOf(RoomOption("B01", "1号楼"), RoomOption("B02", "2号楼")), b)
        val f = call<List<RoomOption>> { ok, err -> LifeServiceRepository.loadFloors("B01", life(ok, err)) }.first
        assertEquals(listOf(RoomOption("B01-1", "1层"), RoomOption("B01-2", "2层")), f)
        val r = call<List<RoomOption>> { ok, err -> LifeServiceRepository.loadRooms("B01-1", life(ok, err)) }.first
        assertEquals(listOf("101", "102"), r!!.map { it.name })
    }

    @Test
    fun repairOrdersFillTheirFieldsByNameAndAMissingDetailFails() {
        val s = call<com.peldalia.qiangke.data.model.RepairOrderSummary> { ok, err ->
            LifeServiceRepository.loadRepairOrders(life(ok, err))
        }.first!!
        // single requires exactly one pending order.
        val o = s.pending.single()
        assertEquals(listOf("5001", "202612010001", "1.5", "西校区 1号楼", "12-01 09:30", "待接单"),
            listOf(o.taskId, o.orderNumber, o.workHours, o.location, o.createTime, o.statusText))
        assertEquals("已完成", s.completed.single().statusText)
        val missing = call<RepairOrderDetail> { ok, err -> LifeServiceRepository.loadRepairDetail("9999", life(ok, err)) }
        // An unknown detail id gets HTTP 404, which reaches onError as this text.
        assertEquals("详情 HTTP 404", missing.second)
    }

    @Test
    fun scoreRowsReadMakeupAndBlankAsAbsent() {
        val r = call<com.peldalia.qiangke.data.model.TermScoreResponse> { ok, err ->
            ServiceRepository.loadTermScores("2025-2026-1-1", jwc(ok, err))
        }.first!!.records
        val math = r.first { it.courseCode == "MA101" }
        assertEquals(listOf("高等数学（上）", "5", "55", "68", "必修", "考试"),
            listOf(math.courseName, math.credits, math.score, math.makeupScore, math.courseType, math.examType))
        assertNull(math.retakeScore)
        // A score of 55 with a makeup of 68 still counts as passed.
        assertTrue(math.passed)
        assertTrue(r.first { it.courseCode == "PE101" }.passed)
    }

    @Test
    fun examRowsOfBothSourcesMergeByDate() {
        val e = call<List<ExamInfo>> { ok, err -> ServiceRepository.loadExams(jwc(ok, err)) }.first
        // Today-relative ISO dates, matching exam rows that are dated relative to today.
        val day = { n: Long -> LocalDate.now().plusDays(n).toString() }
        // Rows from both sources come back as one list ordered by date, day 22 before day 24.
        assertEquals(listOf(
            ExamInfo("操作系统", day(22), "09:00-11:00", "博学楼 A201", "校统考"),
            ExamInfo("大学英语四级", day(24), "09:00-11:20", "求是楼 B105", "其他考试"),
        ), e)
    }

    @Test
    fun aQuestionnaireSubmittedTwiceIsRefusedWithTheServersMessage() {
        val list = EvaluationRepository.loadCoursesSync()
        // The first course not yet evaluated, so this test can submit it.
        val course = list.courses.first { !it.evaluated }
        val prepared = EvaluationRepository.prepareSync(course, 2)
        assertTrue(EvaluationRepository.submitSync(prepared).success)
        // The same prepared submission, sent again after it succeeded, is refused with the
        // server's message.
        val again = EvaluationRepository.submitSync(prepared)
        assertFalse(again.success)
        assertEquals("页面已过期，请刷新后重试", again.message)
    }
}
