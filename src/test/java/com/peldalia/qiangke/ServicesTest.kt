/*
 * Runs each campus-service activity under Robolectric after a real login through LoginRepository
 * against StubServer, then checks what the screen shows. signInForServices resets the server and
 * the cookies and sets the static student ids on CourseRepository and LifeServiceRepository, so it
 * must run before an activity is opened, which is why it is the @Before step. The helpers read the
 * screen as the visible texts of the window's view tree. waitFor and waitGone poll those texts
 * while idling the main looper. click and pickInDialog act the way a user would, then idle the
 * looper so the results are applied.
 */
package com.peldalia.qiangke

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.respository.LoginRepository
import com.peldalia.qiangke.ui.services.AacCreditActivity
import com.peldalia.qiangke.ui.services.CardActivity
import com.peldalia.qiangke.ui.services.DoorActivity
import com.peldalia.qiangke.ui.services.EvaluationActivity
import com.peldalia.qiangke.ui.services.ExamActivity
import com.peldalia.qiangke.ui.services.FixActivity
import com.peldalia.qiangke.ui.services.GradesActivity
import com.peldalia.qiangke.ui.services.PowerActivity
import com.peldalia.qiangke.ui.services.ServicesFragment
import com.peldalia.qiangke.ui.services.ZongceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Signs in as MainActivity does (school login, then the ids the services read) against the stand-ins. */
internal fun signInForServices() {
    // reset runs after ensureStarted so that server-side state left by an earlier test is wiped,
    // and the cookies are cleared so that each test logs in from scratch.
    StubServer.ensureStarted(); StubServer.reset()
    NetworkManager.clearCookies()
    // Exactly one of the three callbacks counts the latch down, so await returns as soon as the
    // login succeeds or fails in either way.
    val latch = CountDownLatch(1)
    // Written on the callback thread and read after await; countDown happens-before the return of
    // await, so the assertion sees the reason.
    var failure: String? = null
    LoginRepository().loginToSchool("20231010101", "Campus@2024", "Vpn@2024", object : LoginRepository.LoginCallback {
        override fun onLoginSuccess(redirectUrl: String) = latch.countDown()
        override fun onLoginFailed(reason: String) { failure = reason; latch.countDown() }
        override fun onNetworkError(error: String) { failure = error; latch.countDown() }
    })
    assertTrue("login timed out", latch.await(30, TimeUnit.SECONDS))
    assertNull(failure)
    // Set only after both assertions pass, so a failed login stops the test before any ids are
    // stored.
    CourseRepository.currentStudentId = "20231010101"
    LifeServiceRepository.userId = "20231010101"
    LifeServiceRepository.notifyLoginSuccess()
}

/** The campus-service screens, each job run against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Before
    fun setUp() = signInForServices()

    /**
     * setup() takes the activity through create, start, resume and visible, so its layout is
     * attached before the test reads it.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * Buttons and EditTexts are TextViews too, so their text counts. isShown also checks the
     * ancestors, so a view inside a hidden or GONE parent is left out.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    private fun screen(a: Activity) = texts(a.window.decorView).joinToString("\n")

    /**
     * Each round sleeps 20 ms so that background threads can finish, then idles the main looper so
     * that their posted UI updates run. The match is a substring of all visible texts joined by
     * newlines, and after 15 s the assertion fails with the whole screen.
     */
    private fun waitFor(a: Activity, what: String) {
        val end = System.currentTimeMillis() + 15_000
        while (!screen(a).contains(what)) {
            assertTrue("'$what' not shown; screen:\n${screen(a)}", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Mirror of waitFor. The tests use it to let a loading label disappear before they open the
     * next picker.
     */
    private fun waitGone(a: Activity, what: String) {
        val end = System.currentTimeMillis() + 15_000
        while (screen(a).contains(what)) {
            assertTrue("'$what' still shown", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Walks the tree breadth-first, one level of children per step; ifEmpty turns an empty level
     * into null, which ends the sequence. The first EditText whose hint starts with the prefix
     * wins, and first throws NoSuchElementException when none matches.
     */
    private fun editText(a: Activity, hint: String): EditText =
        generateSequence(listOf(a.window.decorView)) { l ->
            l.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first { it.hint.toString().startsWith(hint) }

    /**
     * Depth-first in child order; the full text must match exactly, unlike waitFor's substring
     * test.
     */
    private fun view(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) view(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the view showing [text], or its nearest clickable parent (a card or a row). */
    private fun click(a: Activity, text: String) {
        // error throws IllegalStateException with the whole screen, so a missing label shows what
        // was displayed instead.
        var v: View? = view(a.window.decorView, text) ?: error("no '$text' on screen:\n${screen(a)}")
        // Climbs parents until one has a click listener. If none up to the root has one, v ends
        // null and the !! below throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        // Idling runs the click's posted work, so a dialog it opens can be read by pickInDialog
        // right after.
        v!!.performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Uses the most recently shown dialog and throws ClassCastException if it is not an appcompat
     * AlertDialog. Items match by their toString, and the list child at index i is taken as the
     * row of position i, which holds while the list is scrolled to the top.
     */
    private fun pickInDialog(item: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val list = d.listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The term picker is opened only after GPA appears, so the first load has finished before
     * another term is requested.
     */
    @Test
    fun gradesOfATerm() {
        val a = open(GradesActivity::class.java)
        waitFor(a, "GPA")
        click(a, "学期")
        pickInDialog("2025-2026学年上")
        waitFor(a, "程序设计基础")
        val s = screen(a)
        // Checks a make-up exam shown next to the failed score, a text grade, and the course
        // count.
        assertTrue(s, s.contains("55（补考 68）") && s.contains("良好") && s.contains("3 门"))
        // GPA (4×4.0 + 5×2.0) / 9 and average (4×92 + 5×68) / 9; 良好 has no number and is left out.
        assertTrue(s, s.contains("2.89") && s.contains("78.7"))
    }

    /**
     * Two exams are expected, with one listed before the other; the second assertion checks time,
     * place and a category label.
     */
    @Test
    fun examsListed() {
        val a = open(ExamActivity::class.java)
        waitFor(a, "共 2 场考试")
        val s = screen(a)
        assertTrue(s, s.indexOf("操作系统") < s.indexOf("大学英语四级"))
        assertTrue(s, s.contains("09:00-11:00") && s.contains("博学楼 A201") && s.contains("其他考试"))
    }

    /**
     * Each choice of building and then of floor loads the next list, so waitGone lets the loading
     * text clear before the next picker is opened and would otherwise be empty.
     */
    @Test
    fun electricityBindThenBalance() {
        val a = open(PowerActivity::class.java)
        waitFor(a, "选择宿舍房间")
        click(a, "楼栋"); pickInDialog("1号楼")
        waitGone(a, "加载中…")
        click(a, "楼层"); pickInDialog("1层")
        waitGone(a, "加载中…")
        click(a, "房间"); pickInDialog("101")
        click(a, "绑定并查询")
        waitFor(a, "购电余额")
        val s = screen(a)
        assertTrue(s, s.contains("1号楼 1层 101") && s.contains("23.50 度") && s.contains("33.50 度"))
        assertTrue(s, s.contains("50.00 元") && s.contains("3.20 度"))
        // The bound room is stored as a code, not as the displayed label, under the
        // electricity_room preferences.
        assertEquals("B01-1-101", a.getSharedPreferences("electricity_room", Context.MODE_PRIVATE).getString("room_code", null))
    }

    /**
     * Fields are found by hint prefix; the student id is always the signed-in one, and only the
     * name and the password vary.
     */
    private fun fillDoorForm(a: Activity, name: String, pwd: String) {
        editText(a, "学号").setText("20231010101"); editText(a, "姓名").setText(name); editText(a, "门卡").setText(pwd)
        click(a, "绑定并查询")
    }

    /**
     * Binding with the right card password lists the rooms with their door and lock details, and
     * stores the name in doorcard_bind.
     */
    @Test
    fun doorCardBindThenRooms() {
        val a = open(DoorActivity::class.java)
        waitFor(a, "绑定宿舍门卡")
        fillDoorForm(a, "张三", "Door@2024")
        waitFor(a, "我的房间 · 2 间")
        val s = screen(a)
        assertTrue(s, s.contains("C88001") && s.contains("门锁电量 76%") && s.contains("卡有效期至 2027-07-01"))
        assertEquals("张三", a.getSharedPreferences("doorcard_bind", Context.MODE_PRIVATE).getString("dc_username", null))
    }

    /**
     * A rejected bind keeps the form on screen and must not persist the password.
     */
    @Test
    fun doorCardWrongPasswordShowsTheMessage() {
        val a = open(DoorActivity::class.java)
        waitFor(a, "绑定宿舍门卡")
        fillDoorForm(a, "张三", "wrong")
        waitFor(a, "姓名、学号或密码错误")
        assertTrue(screen(a).contains("绑定宿舍门卡"))
        assertFalse(a.getSharedPreferences("doorcard_bind", Context.MODE_PRIVATE).contains("dc_password"))
    }

    /**
     * Waits for the balance first, then for the bill list, which may fill in later. Both an income
     * and a spending line are expected.
     */
    @Test
    fun cardBalanceAndBills() {
        val a = open(CardActivity::class.java)
        waitFor(a, "¥ 86.50")
        waitFor(a, "+100.00 元")
        assertTrue(screen(a), screen(a).contains("-4.50 元"))
    }

    /**
     * Tab labels carry per-state counts; clicking an order's title opens its detail with
     * description, place and status.
     */
    @Test
    fun repairOrdersAndADetail() {
        val a = open(FixActivity::class.java)
        waitFor(a, "进行中 · 1")
        assertTrue(screen(a).contains("已完成 · 1"))
        click(a, "灯管不亮")
        waitFor(a, "更换灯管")
        val s = screen(a)
        assertTrue(s, s.contains("宿舍顶灯不亮") && s.contains("1号楼101") && s.contains("已完工"))
    }

    /**
     * A separate host activity carries ServicesFragment, and commitNow attaches it synchronously.
     * Its badge must count the same two pending courses that the evaluation screen offers.
     */
    @Test
    fun evaluationSubmittedAndTheBadgeDrops() {
        val a = open(EvaluationActivity::class.java)
        waitFor(a, "一键评教 2 门")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val fragment = ServicesFragment()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val badge = fragment.requireView().findViewById<TextView>(R.id.svcEvaluateBadge)
        assertEquals("2 待评", badge.text.toString())

        click(a, "一键评教 2 门")
        waitFor(a, "已全部评教")
        // The badge is only re-read through the host's pause and resume; the assertion expects
        // resume to hide it once nothing is pending.
        host.pause().resume()
        assertEquals(View.GONE, badge.visibility)
    }

    /**
     * The bonus entered for the current year gives 65.00. Switching to another year must show that
     * year's own result and not this input, and switching back must restore 65.00.
     */
    @Test
    fun zongceInputKeptPerYear() {
        val a = open(ZongceActivity::class.java)
        waitFor(a, "保存并计算")
        editText(a, "德育加分").setText("5")
        click(a, "保存并计算")
        waitFor(a, "65.00")
        click(a, "学年"); pickInDialog("2025-2026 学年")
        waitFor(a, "79.25")   // 智: the plain mean of that year's numeric scores
        assertFalse(screen(a), screen(a).contains("65.00"))
        click(a, "学年"); pickInDialog("2026-2027 学年")
        waitFor(a, "65.00")
    }

    /**
     * Checks a category name, a score, an activity title and the remaining-credit hint.
     */
    @Test
    fun aacCreditsShown() {
        val a = open(AacCreditActivity::class.java)
        waitFor(a, "思想成长")
        val s = screen(a)
        assertTrue(s, s.contains("6.5") && s.contains("主题团日活动") && s.contains("还差文体类 0.5 分"))
    }
}
