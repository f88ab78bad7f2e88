/*
 * Checks the decisions the scheduled grab rests on, using Robolectric's application for the stores
 * and the alarm manager. These are how restoreArm treats a saved grab time relative to now,
 * per-student order and limits in GrabPlanStore, SelectResultVerifier's comparison with the
 * before-submit baseline, the unlock merge and code check, and FeatureGate's flags. The objects
 * keep shared state per student or globally, so tests undo what later tests would see through
 * disarm, a null baseline or ConfigRepository.clear.
 */
package com.peldalia.qiangke

import android.app.AlarmManager
import android.os.Looper
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.data.repository.SelectResultVerifier
import com.peldalia.qiangke.util.FeatureGate
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.UnlockAccess
import com.peldalia.qiangke.util.UnlockPrefs
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the grab jobs rest on: arm restore / missed fire, the plan store, result checking, the gates. */
@RunWith(RobolectricTestRunner::class)
class GrabRulesTest {

    private val sid = "20231010101"
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CourseRepository.currentStudentId = sid
    }

    /**
     * Writes all four arm fields together so each case starts clean. missedAt is reset so an
     * earlier case's mark cannot leak in, and lastFire 0 means no fire was recorded.
     */
    private fun armAt(at: Long, lastFire: Long = 0L) {
        GrabPlanStore.setGrabAt(app, sid, at)
        GrabPlanStore.setArmed(app, sid, true)
        GrabPlanStore.setLastFireMs(app, sid, lastFire)
        GrabPlanStore.setMissedAt(app, sid, 0L)
    }

    @Test
    fun restoreArmTellsAMissedFireFromAFiredOneAndReschedulesAFuturePlan() {
        val now = System.currentTimeMillis()
        // Passed 5 minutes ago and no fire recorded: missed, offered as a catch-up.
        val missed = now - 5 * 60_000L
        armAt(missed)
        GrabPlanExecutor.restoreArm(app)
        assertEquals(missed, GrabPlanStore.missedAt(app, sid))
        assertFalse(GrabPlanStore.armed(app, sid))
        assertEquals(0L, GrabPlanStore.grabAt(app, sid))
        assertEquals("布阵未触发（错过开抢），可补抢", GrabPlanExecutor.state.value.message)

        // The alarm fired 30 s after the grab time: not missed, just disarmed.
        armAt(missed, lastFire = missed + 30_000L)
        GrabPlanExecutor.restoreArm(app)
        assertEquals(0L, GrabPlanStore.missedAt(app, sid))
        assertFalse(GrabPlanStore.armed(app, sid))
        assertEquals("布阵时间已过", GrabPlanExecutor.state.value.message)

        // Still inside the 2-minute grace: left armed, the alarm may be running.
        val justPassed = now - 30_000L
        armAt(justPassed)
        GrabPlanExecutor.restoreArm(app)
        assertTrue(GrabPlanStore.armed(app, sid))
        assertEquals(justPassed, GrabPlanStore.grabAt(app, sid))

        // Ahead: the alarm clock is set again for the same time.
        val future = now + 3_600_000L
        armAt(future)
        GrabPlanExecutor.restoreArm(app)
        assertEquals(GrabPlanExecutor.Phase.ARMED, GrabPlanExecutor.state.value.phase)
        // The rescheduled alarm clock triggers at exactly the saved time. The disarm below clears
        // it for later tests.
        assertEquals(future, app.getSystemService(AlarmManager::class.java).nextAlarmClock.triggerTime)
        GrabPlanExecutor.disarm(app)
    }

    @Test
    fun planStoreKeepsOrderPerStudentAndClampsItsParameters() {
        val other = "20231010102"
        GrabPlanStore.clear(app, sid)
        listOf("a", "b", "c", "d").forEach {
            // appendItem returns true for each new item; the repeat below is refused by courseId.
            assertTrue(GrabPlanStore.appendItem(app, sid, GrabPlanItem("jwc_$it", it, it)))
        }
        assertFalse("a course is planned once", GrabPlanStore.appendItem(app, sid, GrabPlanItem("jwc_a", "a", "a")))
        fun order() = GrabPlanStore.items(app, sid).joinToString("") { it.courseCode }
        // Moving c by -1 swaps it one place up. In the next two steps, -2 carries d to the front
        // and +2 back to the end. +1 on the last item leaves the order unchanged.
        GrabPlanStore.moveItem(app, sid, "jwc_c", -1); assertEquals("acbd", order())
        GrabPlanStore.moveItem(app, sid, "jwc_d", -2); assertEquals("dacb", order())
        GrabPlanStore.moveItem(app, sid, "jwc_d", 2); assertEquals("acbd", order())
        GrabPlanStore.moveItem(app, sid, "jwc_d", 1); assertEquals("acbd", order())
        // The stored item with the same courseId is replaced, here with waitForSeats turned on.
        GrabPlanStore.updateItem(app, sid, GrabPlanItem("jwc_b", "b", "b", waitForSeats = true))
        assertTrue(GrabPlanStore.items(app, sid).first { it.courseId == "jwc_b" }.waitForSeats)
        // Another student's plan is kept apart and stays empty.
        assertTrue(GrabPlanStore.items(app, other).isEmpty())

        // 90 minutes is capped at 60 and a 1 s poll is raised to 2, while an untouched student
        // gets the default window of 10.
        GrabPlanStore.setWindowMinutes(app, sid, 90); assertEquals(60, GrabPlanStore.windowMinutes(app, sid))
        GrabPlanStore.setPollIntervalSec(app, sid, 1); assertEquals(2, GrabPlanStore.pollIntervalSec(app, sid))
        assertEquals(10, GrabPlanStore.windowMinutes(app, other))
    }

    /**
     * Records whichever callback fired; a null field means that callback did not.
     */
    private class Captured : CourseApiRepository.SelectCallback {
        var ok: String? = null
        var failed: String? = null
        override fun onSuccess(courseId: String, message: String) { ok = message }
        override fun onFailed(courseId: String, reason: String) { failed = reason }
    }

    @Test
    fun selectResultCountsOnlyANewlySelectedClass() {
        val course = Course("jwc_CS101_01", "数据结构", "李老师", 3f, "专业必修", Priority.NORMAL,
            "龙湖校区", "CS101", 60, 10, 0f, 0, "", "", "")
        fun entry(code: String, status: String) =
            """{"id":{"coureNumber":"$code","coureSequenceNumber":"01"},"selectCourseStatusName":"$status","selectCourseStatusCode":""}"""
        fun check(json: String, attempt: Int = 1): Captured = Captured().also {
            // The verifier is invoked with the result JSON and an empty timetable parse, and
            // reports through the Captured callback.
            SelectResultVerifier(course, attempt, it, "CS101@01")(json, MyTimetableParser.ParseResult())
        }
        val other = MyTimetableParser.SelectedEntry("MA200", "01", "选中", "001")
        // The baseline holds only MA200, so CS101 showing as selected counts as newly selected.
        CourseApiRepository.selectedBaseline = mapOf(other.key to other)
        val selected = "[${entry("MA200", "选中")},${entry("CS101", "选中")}]"

        assertEquals("选课成功，已确认选中", check(selected).ok)
        // Any status other than the selected one fails, and the message names that status.
        assertTrue(check("[${entry("CS101", "待审核")}]").failed!!.contains("待审核"))
        assertTrue(check("[${entry("MA200", "选中")}]", attempt = 2).failed!!.contains("未在选课结果中确认"))
        val mine = MyTimetableParser.SelectedEntry("CS101", "01", "选中", "001")
        CourseApiRepository.selectedBaseline = mapOf(mine.key to mine)
        // CS101 was already in the baseline, so its selected status is not taken as this
        // submission's success.
        assertTrue(check(selected).failed!!.contains("提交前就已在"))
        CourseApiRepository.selectedBaseline = null
        // With no baseline the check fails rather than guessing.
        assertTrue(check(selected).failed!!.contains("未取得提交前状态"))
    }

    @Test
    fun unlockMergeLetsAFreshRemoteDecideAndOfflineCodesMustMatch() {
        val day = LocalDate.now().plusDays(30)
        val local = UnlockPrefs.State(unlocked = true, expiry = day)
        val remoteNone = ConfigRepository.RemoteUnlock(known = true)
        val remoteOn = ConfigRepository.RemoteUnlock(known = true, unlocked = true, expiry = day)
        // A fresh remote answer that knows of no unlock overrides a local unlock. When the remote
        // answer is not fresh, the local unlock stands.
        assertFalse(UnlockAccess.merge(remoteNone, local, remoteFresh = true).unlocked)
        assertTrue(UnlockAccess.merge(remoteNone, local, remoteFresh = false).unlocked)
        // A remote unlock applies even when the local state is locked and the answer is not fresh.
        assertTrue(UnlockAccess.merge(remoteOn, UnlockPrefs.State(unlocked = false), remoteFresh = false).unlocked)
        assertFalse(UnlockAccess.merge(ConfigRepository.RemoteUnlock(), UnlockPrefs.State(unlocked = false), true).unlocked)

        // Codes of these shapes give null for this student.
        assertNull(UnlockPrefs.verify("20991231-ABCDEF12", sid))
        assertNull(UnlockPrefs.verify("20991231-XYZ", sid))
        assertNull(UnlockPrefs.verify("garbage", sid))
    }

    @Test
    fun featureGateSwallowsTheActionWhileItsFlagIsClosed() {
        // A maintenance flag, an open flag and an off flag with maxAffected; the second argument
        // of save is empty here.
        ConfigRepository.save(app, """{"flags":[
            {"key":"grab.console","status":"maintenance","message":"调度中台维护中"},
            {"key":"grab.cart","status":"on"},
            {"key":"grab.progress","status":"off","maxAffected":1}]}""", "")
        var ran = 0
        // The closed flag returns false and skips the action.
        assertFalse(FeatureGate.require(app, "grab.console") { ran++ })
        // Idling the looper lets the toast be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ran)
        assertEquals("调度中台维护中", ShadowToast.getTextOfLatestToast())
        assertTrue(FeatureGate.require(app, "grab.cart") { ran++ })
        assertTrue("a flag outside its version window is open", FeatureGate.require(app, "grab.progress") { ran++ })
        // A key absent from the config is treated as open.
        assertTrue(FeatureGate.require(app, "grab.zone") { ran++ })
        // Three actions ran: cart, progress and zone.
        assertEquals(3, ran)
        ConfigRepository.clear(app)
    }
}
