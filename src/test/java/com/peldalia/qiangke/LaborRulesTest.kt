/*
 * Checks the rule functions the labour jobs rely on, and needs no server except for the
 * wrong-password case. Failure messages are sorted into ApplyFailureKind, session failures are
 * turned into user texts depending on two flags, a wrong password is shown to give no ticket, and
 * activities are grouped by their sign-up window and fill. The grouping test builds its times
 * relative to now, so it holds on any run date.
 */
package com.peldalia.qiangke

import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.data.repository.ApplyFailureKind
import com.peldalia.qiangke.data.repository.LaborClubRepository
import com.peldalia.qiangke.data.repository.LaborGrabRules
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The rules the labour jobs rest on: failure kinds, session-failure texts, grouping of activities. */
@RunWith(RobolectricTestRunner::class)
class LaborRulesTest {

    @Test
    fun failureKindsFromThePlatformWords() {
        // The cases worth noting: a message with both 未开始 and 名额 counts as NOT_OPEN; one with both
        // 会话失效 and 名额已满 counts as SESSION, so the session words win; a blank message and 报名已结束
        // both fall to OTHER.
        val kinds = listOf("报名未开始，开放时间 2026-12-20 08:00:00", "登录已过期，请重新登录", "名额已满", "报名已结束", " ",
            "报名未开始，名额 20", "会话失效，名额已满").map(LaborGrabRules::classifyFailure)
        assertEquals(listOf(ApplyFailureKind.NOT_OPEN, ApplyFailureKind.SESSION, ApplyFailureKind.FULL, ApplyFailureKind.OTHER,
            ApplyFailureKind.OTHER, ApplyFailureKind.NOT_OPEN, ApplyFailureKind.SESSION), kinds)
    }

    @Test
    fun sessionFailureTexts() {
        // The text's opening depends on the two flags: (false, false) gives 未保存登录密码, (true, false)
        // gives 劳动平台登录态已失效, and (true, true) gives 网络异常.
        assertTrue(LaborGrabRules.describeSessionFailure("未获取到统一认证凭据", false, false).startsWith("未保存登录密码"))
        assertTrue(LaborGrabRules.describeSessionFailure("劳动平台会话重建后仍失败", true, false).startsWith("劳动平台登录态已失效"))
        assertTrue(LaborGrabRules.describeSessionFailure("timeout", true, true).startsWith("网络异常"))
        // An empty reason gives the whole fixed text ending in 未知原因.
        assertEquals("劳动平台会话恢复失败：未知原因", LaborGrabRules.describeSessionFailure("", true, false))
    }

    @Test
    fun wrongPasswordGivesNoTicket() {
        // Resets the stub and clears any cached labour session, so ensureSessionBlocking has to
        // sign in anew.
        StubServer.ensureStarted(); StubServer.reset()
        LaborClubRepository.resetSession()
        // The provider returns the student id with a wrong password.
        LaborClubRepository.setCredentialsProvider { "20231010101" to "wrong" }
        // The !! makes the test fail if no exception was thrown.
        val e = runCatching { LaborClubRepository.ensureSessionBlocking() }.exceptionOrNull()!!
        assertTrue(e.message, e.message!!.contains("未获取到") && e.message!!.contains("密码错误"))
        // That exception's message, with the first flag true, maps to the session-expired text.
        assertTrue(LaborGrabRules.describeSessionFailure(e.message!!, true, false).startsWith("劳动平台登录态已失效"))
    }

    @Test
    fun availableActivitiesGrouped() {
        // Uses the same pattern as the activities' sign-up times.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // Formats a time min minutes from now; a negative min gives a time in the past.
        fun at(min: Long) = f.format(Date(System.currentTimeMillis() + min * 60_000))
        // totalCount is 10, so cur = 10 makes the activity full.
        fun act(id: String, open: Long, close: Long, cur: Int = 0) =
            LaborActivity(id, id, currentCount = cur, totalCount = 10, signUpStartAt = at(open), signUpEndAt = at(close))
        // Expected groups: open and nowindow (no window at all) can be grabbed; full is full;
        // later has not opened; over has closed; mine is in the passed id set and appears in none
        // of the four groups. The input order is kept within each group.
        val g = LaborClubRepository.categorizeAvailable(listOf(
            act("open", -5, 60), act("full", -5, 60, cur = 10), act("later", 30, 90), act("over", -90, -30),
            act("mine", -5, 60), LaborActivity("nowindow", "nowindow"),
        ), setOf("mine"))
        assertEquals(listOf("open", "nowindow"), g.grabbable.map { it.id })
        assertEquals(listOf("full"), g.full.map { it.id })
        assertEquals(listOf("later"), g.notStarted.map { it.id })
        assertEquals(listOf("over"), g.expired.map { it.id })
    }
}
