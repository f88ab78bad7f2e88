/*
 * Drives the Me tab's pages and the behaviour that the remote config controls: the first-run
 * notice gate, an announcement shown once and reported read, the feedback sheet, night mode being
 * kept, the update check with a download whose checksum does not match, and feature flags,
 * including their version windows. setUp resets the stub server before each test, so control-plane
 * records such as reads and feedback start empty. Results that Robolectric does not deliver by
 * itself, such as an activity result or a finished download, are handed to the code under test by
 * hand.
 */
package com.peldalia.qiangke

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.announcement.AnnouncementCenter
import com.peldalia.qiangke.ui.notice.NoticeActivity
import com.peldalia.qiangke.ui.settings.SettingsActivity
import com.peldalia.qiangke.ui.trating.TeacherRatingActivity
import com.peldalia.qiangke.util.AnnouncementPrefs
import com.peldalia.qiangke.util.NoticePrefs
import com.peldalia.qiangke.util.SettingsPrefs
import com.peldalia.qiangke.util.UpdateInstallReceiver
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ControlPlaneStub
import stubs.StubServer
import stubs.UpdateStub

/** The Me tab's pages: notice, announcements, feedback, settings, about and update, feature flags. */
@RunWith(RobolectricTestRunner::class)
class MePagesTest {

    /**
     * A getter, so each read returns the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensureStarted(); StubServer.reset()
    }

    /**
     * Runs the main-looper tasks that are already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Selecting the nav item switches the tab; the idle lets the new fragment attach before its
     * views are used.
     */
    private fun MainActivity.openTab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
    }

    @Test
    fun noticeMustBeAgreedOnFirstRun() {
        // On first run, MainActivity starts NoticeActivity for a result.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(NoticeActivity::class.java.name, intent.component!!.className)

        val notice = Robolectric.buildActivity(NoticeActivity::class.java, intent).setup().get()
        val next = notice.findViewById<View>(R.id.btn_notice_next)
        // After six presses the next button is disabled until the agree box is ticked.
        repeat(6) { next.performClick() }
        assertFalse(next.isEnabled)
        // Back does not close the notice before it is agreed to.
        notice.onBackPressed()
        assertFalse(notice.isFinishing)
        notice.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // With the box ticked, next saves the agreement and finishes with RESULT_OK.
        next.performClick()

        assertTrue(NoticePrefs.agreed(ctx))
        assertEquals(Activity.RESULT_OK, shadowOf(notice).resultCode)
        assertTrue(notice.isFinishing)
        // Robolectric does not route the result back by itself, so it is handed to main, which
        // then ticks its notice box.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(main.findViewById<CheckBox>(R.id.cbNotice).isChecked)
    }

    @Test
    fun announcementFromConfigShowsOnceAndIsMarkedRead() {
        val main = startMain()
        main.logIn()
        // The announcement from config shows as a dialog after login.
        waitUntil("announcement") { dialogWith("选课周安排") != null }
        (dialogWith("选课周安排") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The stub records the read as the student id paired with the announcement's id.
        waitUntil("read reported") { (SID to 7) in ControlPlaneStub.reads }

        val cfg = ConfigRepository.cached(ctx)!!
        // With the read stored, pickNext finds nothing left to show.
        assertNull(AnnouncementCenter.pickNext(main, cfg))
    }

    @Test
    fun feedbackReachesTheControlPlaneAndEmptyContentIsRefused() {
        val main = startMain()
        main.openTab(R.id.profileFragment)
        main.findViewById<View>(R.id.row_feedback).performClick()
        idle()
        val sheet = dialogWith("反馈与建议")!!
        // Submitting with empty content shows the error and sends nothing.
        sheet.findViewById<View>(R.id.btn_feedback_submit).performClick()
        assertTrue(sheet.findViewById<View>(R.id.tv_content_error).isShown)
        assertTrue(ControlPlaneStub.feedback.isEmpty())

        // The chip chosen becomes the category, ux here.
        sheet.findViewById<View>(R.id.chip_ux).performClick()
        sheet.findViewById<TextView>(R.id.et_content).text = "课表页希望能显示教室楼层"
        sheet.findViewById<View>(R.id.btn_feedback_submit).performClick()
        // The sheet closes only after a successful submit.
        waitUntil("sheet closed") { !sheet.isShowing }
        val fb = ControlPlaneStub.feedback.single()
        assertEquals("ux", fb.category)
        assertEquals("课表页希望能显示教室楼层", fb.content)
    }

    @Test
    fun nightModeIsKept() {
        // The switch recreates every live AppCompat activity: forget those that earlier test classes left undestroyed.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
        // Finds the clickable row holding 深色模式, whatever its position in the layout.
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = allViews(a.findViewById(R.id.layoutContent))
            .first { v -> v.hasOnClickListeners() && texts(v).contains("深色模式") }
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the third choice in the list, which the asserts require to be MODE_NIGHT_YES.
        dialog.listView.performItemClick(null, 2, 2)
        idle()
        // The choice is both stored in SettingsPrefs and applied as the default mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingsPrefs.nightMode(ctx))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Puts the process-wide default back, so later tests do not run in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Lazy pre-order walk: each view comes before its children.
     */
    private fun allViews(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) yieldAll(allViews(v.getChildAt(i)))
    }

    @Test
    fun updateCheckFindsNewerVersionAndReceiverRefusesWrongMd5() {
        val main = startMain()
        main.openTab(R.id.profileFragment)
        main.findViewById<View>(R.id.row_about).performClick()
        idle()
        dialogWith("检查更新")!!.findViewById<View>(R.id.btnCheckUpdate).performClick()
        // The stub offers v1.7.0, which the check reports as newer.
        waitUntil("update dialog") { dialogWith("发现新版本 v1.7.0") != null }
        // Grants the install-permission check before confirming the download.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        dialogWith("发现新版本")!!.findViewById<View>(R.id.btnConfirm).performClick()

        // Confirming stores the download id and the expected md5 in the app_update preferences.
        val prefs = ctx.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val id = prefs.getLong("download_id", -1L)
        assertEquals(UpdateStub.md5(UpdateStub.apk), prefs.getString("download_md5", ""))
        val dm = ctx.getSystemService(DownloadManager::class.java)
        // Marks the queued download as finished in the shadow DownloadManager.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        val apk = File(ctx.getExternalFilesDir("update"), "qiangke_update.apk")
        // Content that cannot match the stored md5.
        apk.writeBytes("corrupted".toByteArray())

        // On the mismatch, the receiver deletes the file, clears the stored id and starts no
        // installer.
        UpdateInstallReceiver().onReceive(
            ctx, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
        )
        assertFalse(apk.exists())
        assertEquals(-1L, prefs.getLong("download_id", -1L))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun closedFlagBlocksItsTileAndRatingFlagOpensRatings() {
        // Puts the campus-card tile's flag into maintenance with a message, then refreshes the
        // config for the student.
        ControlPlaneStub.setFlag("life.card", "maintenance", "校园卡系统升级维护中")
        assertNotNull(ConfigRepository.bindAndRefresh(ctx, SID))
        val main = startMain()

        // The flagged tile shows the maintenance message instead of opening its page.
        main.findViewById<View>(R.id.qkCard).performClick()
        assertNotNull(dialogWith("校园卡系统升级维护中"))
        assertNull(shadowOf(main).nextStartedActivity)

        main.findViewById<View>(R.id.qkRating).performClick()
        // The rating tile opens TeacherRatingActivity.
        assertEquals(TeacherRatingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun announcementShowModes() {
        // A fixed date, so the results do not depend on the clock. once shows only if it was never
        // shown, daily shows only if it was last shown before today, and every always shows.
        val today = LocalDate.of(2026, 12, 16)
        assertTrue(AnnouncementPrefs.shouldShowGiven(null, today, "once"))
        assertFalse(AnnouncementPrefs.shouldShowGiven(today.minusDays(30), today, "once"))
        assertTrue(AnnouncementPrefs.shouldShowGiven(today.minusDays(1), today, "daily"))
        assertFalse(AnnouncementPrefs.shouldShowGiven(today, today, "daily"))
        assertTrue(AnnouncementPrefs.shouldShowGiven(today, today, "every"))
    }

    @Test
    fun flagOfHonoursTheVersionWindow() {
        val cur = BuildConfig.VERSION_CODE
        // Windows around the current version code: b.old ends one below it, c.new starts one above
        // it, d.hit covers exactly it, e.all has no bounds.
        ConfigRepository.save(
            ctx,
            """{"flags":[
                {"key":"a.open","status":"on"},
                {"key":"b.old","status":"maintenance","maxAffected":${cur - 1}},
                {"key":"c.new","status":"maintenance","minAffected":${cur + 1}},
                {"key":"d.hit","status":"off","minAffected":$cur,"maxAffected":$cur},
                {"key":"e.all","status":"maintenance"}]}""",
            "",
        )
        // A flag with status on gives null, as do flags whose window excludes this version and an
        // unknown key.
        assertNull(ConfigRepository.flagOf(ctx, "a.open"))
        assertNull(ConfigRepository.flagOf(ctx, "b.old"))
        assertNull(ConfigRepository.flagOf(ctx, "c.new"))
        assertNull(ConfigRepository.flagOf(ctx, "missing"))
        // Flags whose window includes this version are returned, whatever their status.
        assertEquals("d.hit", ConfigRepository.flagOf(ctx, "d.hit")?.key)
        assertEquals("e.all", ConfigRepository.flagOf(ctx, "e.all")?.key)
    }
}
