/*
 * Shows the dorm door-card lookup screen. loadData reads the saved binding from the
 * "doorcard_bind" preferences and either logs in at once or shows a bind form. doLogin fetches the
 * user info from LifeServiceRepository and saves the three fields once the login succeeds;
 * onLoginOk then fetches rooms by personId, and render builds the result cards. Each repository
 * callback moves to the UI thread before it touches views. userInfo records whether a login has
 * succeeded, and unbinding clears both the preferences and that state before returning to the
 * form.
 */
package com.peldalia.qiangke.ui.services

import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.DoorCardRoom
import com.peldalia.qiangke.data.model.DoorCardUserInfo
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.util.LoginPrefs

/**
 * 门禁查询：绑定宿舍门卡账号后查看门卡与房间信息。
 * - 绑定账号保存在本应用的 SharedPreferences 中
 * - 蓝牙开门功能目前只做 UI 占位
 */
class DoorActivity : BaseSvcActivity() {

    /**
     * Set only in onLoginOk and reset to null on unbind; a null value tells doLogin's error path
     * to fall back to the bind form.
     */
    private var userInfo: DoorCardUserInfo? = null
    private var rooms: List<DoorCardRoom> = emptyList()

    override val pageTitle: String = "门禁查询"

    override fun loadData() {
        val creds = LoginPrefs.load(this)
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // A student number saved by an earlier bind takes priority; otherwise the student ID from
        // LoginPrefs is used as the default.
        val savedUserno = (prefs.getString("dc_userno", null) ?: creds.studentId)!!
        val savedUsername = prefs.getString("dc_username", null) ?: ""
        val savedPassword = prefs.getString("dc_password", null) ?: ""

        // Auto-login needs all three fields to be non-blank; for example, a saved number with an
        // empty name opens the form with the number filled in.
        if (savedUserno.isNotBlank() && savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
            doLogin(savedUserno, savedUsername, savedPassword)
        } else {
            showBindForm(savedUserno)
        }
    }

    private fun showBindForm(presetUserno: String) {
        layoutContent.removeAllViews()
        val ctx = this
        val inputUserno = EditText(ctx).apply {
            hint = "学号"
            setText(presetUserno)
            textSize = 14f
        }
        val inputUsername = EditText(ctx).apply {
            hint = "姓名（如：张三）"
            textSize = 14f
        }
        val inputPassword = EditText(ctx).apply {
            hint = "门卡系统密码（与 VPN 密码不同）"
            transformationMethod = PasswordTransformationMethod.getInstance()
            textSize = 14f
        }
        val btnLogin = Button(ctx).apply {
            text = "绑定并查询"
            setOnClickListener {
                val u = inputUserno.text.toString().trim()
                val name = inputUsername.text.toString().trim()
                val pwd = inputPassword.text.toString()
                // The number and name are trimmed but the password is not, so any spaces in it are
                // sent as typed.
                if (u.isEmpty() || name.isEmpty() || pwd.isEmpty()) {
                    Toast.makeText(this@DoorActivity, "请填写完整", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                doLogin(u, name, pwd)
            }
        }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(inputUserno, lpTop())
            addView(inputUsername, lpTop())
            addView(inputPassword, lpTop())
        }
        addCard(
            textView("绑定宿舍门卡", 15f, R.color.text_primary, bold = true),
            textView(
                "此功能使用宿舍门卡管理系统账号，与校园 VPN 账号不同。" +
                    "如不清楚密码请联系宿管。",
                11f, R.color.text_muted
            ),
            form,
            btnLogin,
            textView(
                "绑定后可使用手机蓝牙开门（后续版本），当前支持查看门卡与房间信息。",
                11f, R.color.text_muted
            ),
        )
        showContent()
    }

    private fun lpTop(): LinearLayout.LayoutParams {
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = dp(8)
        return lp
    }

    private fun doLogin(userno: String, username: String, password: String) {
        showLoading("登录门禁平台…")
        LifeServiceRepository.loadDoorUserInfo(
            userno, username, password,
            object : LifeServiceRepository.SvcCallback<DoorCardUserInfo> {
                // Credentials are written only after the server accepts them, so a failed bind
                // leaves any earlier saved values as they were.
                override fun onLoaded(data: DoorCardUserInfo) = runOnUiThread {
                    // 登录成功 → 保存凭据，下次自动登录
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("dc_userno", userno)
                        .putString("dc_username", username)
                        .putString("dc_password", password)
                        .apply()
                    onLoginOk(data)
                }

                override fun onError(message: String) = runOnUiThread {
                    showError(message)
                    // 尚未登录成功时回到绑定表单
                    if (userInfo == null) showBindForm(userno)
                }
            }
        )
    }

    private fun onLoginOk(info: DoorCardUserInfo) {
        userInfo = info
        showLoading("获取房间信息…")
        // Rooms are looked up by the personId from the login response, so this request can only
        // follow a successful login.
        LifeServiceRepository.loadDoorRooms(
            info.personId,
            object : LifeServiceRepository.SvcCallback<List<DoorCardRoom>> {
                override fun onLoaded(data: List<DoorCardRoom>) = runOnUiThread { render(info, data) }
                // userInfo stays set here, so a room-loading failure shows the error without
                // returning to the bind form.
                override fun onError(message: String) = runOnUiThread { showError(message) }
            }
        )
    }

    /**
     * Rebuilds the page from scratch in this order: an identity card with the unbind link, then
     * either the room list or an empty notice, then the Bluetooth note.
     */
    private fun render(info: DoorCardUserInfo, roomList: List<DoorCardRoom>) {
        layoutContent.removeAllViews()
        addCard(
            rowLabelValue("姓名", info.personName.ifBlank { "未提供" }),
            rowLabelValue("卡号", info.cardId.ifBlank { "未提供" }),
            unbindView(),
        )
        if (roomList.isEmpty()) {
            addCard(textView("暂无关联宿舍房间", 13f, R.color.text_muted))
        } else {
            val rows = mutableListOf<View>(sectionTitle("我的房间 · ${roomList.size} 间"))
            for (r in roomList) rows.add(roomRow(r))
            addCard(*rows.toTypedArray())
        }
        addCard(
            textView(
                "蓝牙开门功能开发中，敬请期待", 11f, R.color.text_muted
            ),
        )
        showContent()
    }

    private fun unbindView(): TextView = textView(
        "解绑（清除保存的门卡账号）", 12f, R.color.status_warn
    ).apply {
        setPadding(0, dp(10), 0, 0)
        setOnClickListener {
            // clear() empties every key in this preferences file, not just the three binding
            // fields.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply()
            userInfo = null
            rooms = emptyList()
            // An empty preset keeps the unbound account's student number out of the new form.
            showBindForm("")
        }
    }

    private fun roomRow(r: DoorCardRoom): LinearLayout {
        // Lock battery bands: for example, power 15 gives status_fail, 35 gives status_warn, and
        // 50 or higher gives status_ok.
        val color = when {
            r.power < 20 -> R.color.status_fail
            r.power < 50 -> R.color.status_warn
            else -> R.color.status_ok
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            val top = LinearLayout(this@DoorActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // A zero width with weight 1 lets the room name take the leftover width, which
                // keeps the battery text at the right edge.
                addView(
                    textView("${r.buildName} ${r.roomName}", 14f, R.color.text_primary, bold = true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(textView("门锁电量 ${r.power}%", 12f, color, bold = true))
            }
            addView(top)
            // The expiry line is left out when the server gives no end date.
            if (r.endDateTime.isNotBlank()) {
                addView(textView(
                    "卡有效期至 ${r.endDateTime}", 11f, R.color.text_muted
                ))
            }
        }
    }

    private fun sectionTitle(text: String): TextView =
        textView(text, 14f, R.color.text_primary, bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(4) }
        }

    companion object {
        /**
         * The same preferences file is used by loadData, doLogin and unbind.
         */
        private const val PREFS = "doorcard_bind"
    }
}
