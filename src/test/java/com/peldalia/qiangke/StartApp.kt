/*
 * Produces screenshots instead of assertions about content. It resolves the launcher activity
 * through the package manager, builds it and makes it visible at a fixed screen qualifier with
 * native graphics, then draws its decor view into a PNG. If the launcher started another activity,
 * that one is built and saved too. With the login property it fills the form, waits for the
 * overlay to close, saves and dismisses every dialog still showing, then saves each
 * bottom-navigation tab in turn.
 */
package com.peldalia.qiangke

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldalia.qiangke.util.NoticePrefs
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/**
 * The README's start command (not part of the normal test run): starts the launcher activity named
 * in the manifest with the stand-ins serving and saves screenshots to target/screenshots/.
 * With -Dstart.login=true it logs in with the stand-in's account and shows every tab.
 *
 *   mvn -B -o test -Dtest=StartApp [-Dstart.login=true]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    /**
     * The bitmap takes the view's laid-out size, so the view must already be measured.
     * createBitmap rejects a zero width or height.
     */
    private fun save(root: View, name: String) {
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File(dir, "$name.png")
        f.outputStream().use { assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("screenshot: ${f.absolutePath} ${bmp.width}x${bmp.height}")
    }

    /**
     * Unlike waitUntil, this runs for the full time with no condition, giving asynchronous loading
     * a fixed window.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        StubServer.ensureStarted(); StubServer.reset()
        val ctx = RuntimeEnvironment.getApplication()
        val login = System.getProperty("start.login") == "true"
        // A returning user has agreed to the notice already; a first run shows it over the login.
        if (login) NoticePrefs.agree(ctx)
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        assertNotNull("no LAUNCHER activity in the manifest", launch)
        // The unchecked cast is the reason for the @Suppress on this method.
        val cls = Class.forName(launch!!.component!!.className) as Class<out Activity>
        // visible() attaches the window so that the decor view is laid out and has a size to draw.
        val a = Robolectric.buildActivity(cls, launch).setup().visible().get()
        idle(300)
        save(a.window.decorView, cls.simpleName)
        // If the launcher started another activity, for example on its way to the notice or a main
        // screen, that activity is built from the recorded intent and saved under its short class
        // name.
        shadowOf(a).nextStartedActivity?.let { next ->
            val started = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next)
                .setup().visible().get()
            idle(300)
            save(started.window.decorView, next.component!!.shortClassName.substringAfterLast('.'))
        }
        if (!login) return

        a.findViewById<TextView>(R.id.etStudentId).text = "20231010101"
        a.findViewById<TextView>(R.id.etPassword).text = "Campus@2024"
        a.findViewById<TextView>(R.id.etVpnPassword).text = "Vpn@2024"
        a.findViewById<View>(R.id.btnLogin).performClick()
        val end = System.currentTimeMillis() + 30_000
        // The loop stops when the overlay hides or after 30 s, without asserting, so a login that
        // fails still leads to the remaining screenshots.
        while (a.findViewById<View>(R.id.layoutLoginOverlay).isShown && System.currentTimeMillis() < end) idle(100)
        idle(3000)
        // Each dialog is numbered by its index among all dialogs ever shown, and it is dismissed
        // after saving so the tab screenshots are not covered.
        for (d in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            save(d.window!!.decorView, "${cls.simpleName}-dialog-${ShadowDialog.getShownDialogs().indexOf(d)}")
            d.dismiss()
        }
        idle(200)
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Each tab gets 1.5 s of idling to load before its screenshot.
        for ((id, name) in listOf(
            R.id.todayFragment to "today", R.id.timetableFragment to "timetable",
            R.id.servicesFragment to "services", R.id.profileFragment to "profile",
        )) {
            nav.selectedItemId = id
            idle(1500)
            save(a.window.decorView, "${cls.simpleName}-$name")
        }
    }
}
