package com.peldalia.qiangke.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborClubRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.databinding.ActivityMainBinding
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.respository.LoginRepository
import com.peldalia.qiangke.ui.announcement.AnnouncementCenter
import com.peldalia.qiangke.ui.courses.CourseFocusBus
import com.peldalia.qiangke.ui.notice.NoticeActivity
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.NoticePrefs
import com.peldalia.qiangke.util.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动页与各 Tab 的宿主：登录浮层（学号 / 教务密码 / 可选 VPN 密码）+ 底部导航 + NavHost。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var nav: NavController
    private val vm: MainViewModel by viewModels()

    private val tabs = setOf(R.id.todayFragment, R.id.timetableFragment, R.id.servicesFragment, R.id.profileFragment)

    /** 用户须知：首次引导同意后勾上复选框 */
    private val notice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        b.cbNotice.isChecked = NoticePrefs.agreed(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        current = this

        nav = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        b.bottomNav.setOnItemSelectedListener { item ->
            if (nav.currentDestination?.id != item.itemId) {
                nav.navigate(
                    item.itemId, null,
                    NavOptions.Builder().setLaunchSingleTop(true)
                        .setPopUpTo(nav.graph.startDestination, false).build(),
                )
            }
            true
        }
        nav.addOnDestinationChangedListener { _, dest, args ->
            if (dest.id in tabs) b.bottomNav.menu.findItem(dest.id)?.isChecked = true
            b.bottomNav.isVisible = !b.layoutLoginOverlay.isVisible && args?.getBoolean("hideBar") != true
        }

        // 登录表单：从本机记住的账号回填
        val saved = LoginPrefs.load(this)
        b.etStudentId.setText(saved.studentId)
        b.etPassword.setText(saved.casPassword)
        b.etVpnPassword.setText(saved.vpnPassword)
        b.cbRemember.isChecked = saved.remember
        b.cbNotice.isChecked = NoticePrefs.agreed(this)
        b.tvLoginVersion.text = "v${UpdateChecker.currentVersionName(this)}"
        b.tvOpenNotice.setOnClickListener { notice.launch(Intent(this, NoticeActivity::class.java)) }
        b.btnNetworkSettings.setOnClickListener {
            val show = !b.layoutVpnSettings.isVisible
            b.layoutVpnSettings.isVisible = show
            b.btnNetworkSettings.setText(
                if (show) R.string.activity_main_network_settings_collapse else R.string.activity_main_network_settings,
            )
        }
        b.btnLogin.setOnClickListener { login("") }

        NetworkManager.onSessionExpired = { runOnUiThread { showLogin(true) } }

        // 调度中台等页面请求打开课程检索（可带预填课程）
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                CourseFocusBus.pending.filterNotNull().collect { req ->
                    nav.navigate(
                        R.id.coursesFragment,
                        bundleOf(
                            "hideBar" to true,
                            "focusName" to req.course?.name.orEmpty(),
                            "focusId" to req.course?.id.orEmpty(),
                        ),
                    )
                    CourseFocusBus.pending.value = null
                }
            }
        }

        // 重建（如切换深色模式）时保持已登录状态
        showLogin(savedInstanceState?.getBoolean(KEY_LOGGED_IN) != true)
        // 首次使用：先阅读并同意用户须知
        if (savedInstanceState == null && !NoticePrefs.agreed(this)) {
            notice.launch(Intent(this, NoticeActivity::class.java))
        }
    }

    private fun login(captcha: String) {
        val id = b.etStudentId.text?.toString().orEmpty().trim()
        val pwd = b.etPassword.text?.toString().orEmpty()
        val vpn = b.etVpnPassword.text?.toString().orEmpty()
        if (id.isBlank() || pwd.isBlank()) {
            AppToast.error(this, "请输入学号和密码")
            return
        }
        if (!NoticePrefs.agreed(this)) {
            notice.launch(Intent(this, NoticeActivity::class.java))
            return
        }
        if (!b.cbNotice.isChecked) {
            AppToast.info(this, "请先勾选同意《用户须知》")
            return
        }
        b.btnLogin.isEnabled = false
        b.btnLogin.text = "登录中…"
        LoginRepository().loginToSchool(id, pwd, vpn, object : LoginRepository.LoginCallback {
            override fun onLoginSuccess(redirectUrl: String) {
                runOnUiThread { (current ?: this@MainActivity).onLoggedIn(id, pwd, vpn) }
            }

            override fun onLoginFailed(reason: String) {
                runOnUiThread {
                    resetLoginButton()
                    AppToast.error(this@MainActivity, "登录失败", reason)
                }
            }

            override fun onNetworkError(error: String) {
                runOnUiThread {
                    resetLoginButton()
                    AppToast.error(this@MainActivity, "网络异常", error)
                }
            }

            override fun onCaptchaRequired(captchaBytes: ByteArray) {
                runOnUiThread {
                    resetLoginButton()
                    askCaptcha(captchaBytes)
                }
            }
        }, captcha)
    }

    /** 图形验证码：显示图片，输入后带验证码重新登录 */
    private fun askCaptcha(bytes: ByteArray) {
        if (isFinishing || isDestroyed) return
        val pad = (16 * resources.displayMetrics.density).toInt()
        val image = ImageView(this).apply { setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }
        val input = EditText(this).apply {
            hint = "请输入图中字符"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(image)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("需要验证码")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("登录") { _, _ ->
                val code = input.text.toString().trim()
                if (code.isNotEmpty()) login(code)
            }
            .show()
    }

    private fun onLoggedIn(id: String, pwd: String, vpn: String) {
        CourseRepository.currentStudentId = id
        LoginPrefs.save(this, id, pwd, vpn, b.cbRemember.isChecked)
        LaborClubRepository.setCredentialsProvider { id to pwd }
        LifeServiceRepository.userId = id
        LifeServiceRepository.notifyLoginSuccess()
        CourseRepository.restoreCartFromPlan(this, id)
        vm.loadCoursesFromServer()
        vm.loadStudentInfo(force = true)
        vm.loadMyTimetable()
        showLogin(false)

        val appCtx = applicationContext
        lifecycleScope.launch {
            val cfg = withContext(Dispatchers.IO) { ConfigRepository.syncNow(appCtx, id) }
            if (cfg != null) AnnouncementCenter.maybeShow(this@MainActivity, cfg)
        }
        UpdateChecker.maybeAutoCheck(this)
    }

    /** 退出登录：清会话（Cookie / 本次志愿篮 / 开课状态）回到登录页；记住的密码保留在本机。 */
    fun logoutToLogin() {
        NetworkManager.clearCookies()
        CourseRepository.resetSessionCart()
        CourseRepository.clearOpenStates()
        LifeServiceRepository.loginCompleted.value = false
        b.etStudentId.setText(LoginPrefs.load(this).studentId)
        b.etPassword.setText("")
        nav.popBackStack(nav.graph.startDestination, false)
        showLogin(true)
    }

    private fun resetLoginButton() {
        b.btnLogin.isEnabled = true
        b.btnLogin.setText(R.string.activity_main_android_text_270_1)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_LOGGED_IN, !b.layoutLoginOverlay.isVisible)
    }

    private fun showLogin(show: Boolean) {
        b.layoutLoginOverlay.isVisible = show
        resetLoginButton()
        b.bottomNav.isVisible = !show && nav.currentBackStackEntry?.arguments?.getBoolean("hideBar") != true
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkManager.onSessionExpired = null
        if (current === this) current = null
    }

    companion object {
        private const val KEY_LOGGED_IN = "logged_in"

        /** 当前存活的实例（重建后由新实例接收登录结果） */
        private var current: MainActivity? = null
    }
}
