/*
 * Runs the activation page, where access is unlocked per student ID. refreshStatus reads
 * UnlockAccess state and chooses which panel to show: the purchase bar, the pending-order section
 * or the benefits cards. It runs on create and resume, after a remote config refresh, and whenever
 * an order or activation ends. A purchase goes from onBuyClicked to createPayOrderFor to
 * startPaying, which stores currentOrder and starts payJob; that loop counts down each second,
 * polls every fourth tick, and ends in onPaid or closePaySection. The waitingShown and
 * successShown flags for the waiting and success overlays block refreshStatus and decide what the
 * back button does, while code redemption uses redeemActivationCode and falls back to local checks
 * in demo mode or on retryLocal failures.
 */
package com.peldalia.qiangke.ui.grab

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.PayOrderResponse
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.ActivityActivationBinding
import com.peldalia.qiangke.databinding.ViewPaySuccessBinding
import com.peldalia.qiangke.util.UnlockAccess
import com.peldalia.qiangke.util.UnlockPrefs

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 为爱发电页：展示授权状态，支持扫码 / 支付宝下单、轮询到账，以及授权码兑换。
 */
class ActivationActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate; every handler and coroutine below reads it, so nothing here may run
     * before onCreate has set it.
     */
    private lateinit var binding: ActivityActivationBinding

    // 当前发起中的待支付/待确认订单；非空表示"发起中"，onResume 不会刷出申请栏
    private var currentOrder: PayOrderResponse? = null
    /**
     * Countdown-and-poll coroutine for currentOrder. startPaying, onPaid and closePaySection
     * cancel it, so at most one loop drives the countdown text at a time.
     */
    private var payJob: Job? = null

    // 支付通道（qr / alipay），由套餐预览下发
    internal var payChannel = "qr"

    /**
     * Bound to the main looper, so showHelpRunnable touches views on the UI thread. enterWaiting
     * and exitWaiting remove any pending runnable, so a timer left from an earlier wait cannot
     * reveal the help card.
     */
    private val helpHandler = Handler(Looper.getMainLooper())
    private val showHelpRunnable = Runnable { showHelpCard() }
    /**
     * Both animators repeat INFINITE, so they are kept here for exitWaiting to cancel; otherwise
     * they would keep running after the overlay is hidden.
     */
    private var ringAnimator: ObjectAnimator? = null
    private var pulseAnimator: ObjectAnimator? = null
    /**
     * Set only by enterWaiting and cleared by exitWaiting. While true, refreshStatus does nothing
     * and the back button leaves the wait instead of closing the page.
     */
    private var waitingShown = false
    private var helpCardShown = false
    /**
     * Set by onPaid (as its first step, before any async work) and by refreshAfterRemoteUnlock;
     * cleared only by dismissSuccessOverlay. While true, refreshStatus returns early.
     */
    private var successShown = false
    /**
     * True only for the "already active" overlay, where the done button closes the overlay and
     * keeps the page; a fresh activation finishes the page instead.
     */
    private var successDismissToPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 沉浸式：内容延伸到系统栏下，由监听器按 insets 手动加 padding
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system-bar insets at top and bottom and passes the same insets on
        // unconsumed, since the window no longer fits system windows.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, sb.top, 0, sb.bottom)
            insets
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnActivate.setOnClickListener { onActivateClicked() }
        binding.btnBuy.setOnClickListener { onBuyClicked() }
        // 备用入口：改用扫码通道下单
        binding.btnBuyAlt.setOnClickListener { payChannel = "qr"; onBuyClicked() }
        binding.btnCopyAmount.setOnClickListener { copyAmount() }
        // A null message closes the order silently, with no toast; the page goes back to the
        // purchase bar through refreshStatus.
        binding.btnPayCancel.setOnClickListener { closePaySection(null) }
        binding.btnPayContinue.setOnClickListener { reopenCashier() }
        // enterWaiting returns at once when currentOrder is null, so this button does nothing once
        // the order has been closed.
        binding.btnPaidDone.setOnClickListener {
            Log.d("PayFlow", "paid-done clicked, order=${currentOrder?.orderNo}")
            enterWaiting()
        }

        binding.viewPayWaiting.btnHelpQq.setOnClickListener { contactSupport() }
        binding.viewPayWaiting.btnHelpBack.setOnClickListener { exitWaiting() }
        binding.viewPaySuccess.btnSuccessDone.setOnClickListener {
            // 已开通提示页只关闭覆盖层；新开通则直接结束页面
            if (successDismissToPage) dismissSuccessOverlay() else finish()
        }

        // 系统返回：成功页时结束页面，等待页时退出等待，否则结束页面
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // successShown is checked first, so back on either success overlay finishes the
                // page, even the already-active one whose done button only closes the overlay.
                when {
                    successShown -> finish()
                    waitingShown -> exitWaiting()
                    else -> finish()
                }
            }
        })

        // 备用兑换码区展开收起、权益区按钮
        binding.btnRedeemToggle.setOnClickListener { toggleRedeem() }
        binding.btnBenefitsInfo.setOnClickListener { openPayInfoPage() }
        binding.btnBenefitsFeedback.setOnClickListener { copyAuthorQq() }

        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        // Re-renders local state right away, for example when the user returns from the Alipay
        // cashier in a browser, before the slower remote config arrives.
        refreshStatus()
        // 拉服务器最新配置，成功后再刷新一次状态
        refreshFromRemote()
    }

    /**
     * Maps the UnlockAccess state onto the status card, chip, buttons and panels; the first
     * matching branch of each when wins, so a state that is both unlocked and expired shows as
     * unlocked.
     */
    private fun refreshStatus() {
        // 等待到账 / 成功页显示时不刷新底层状态
        if (waitingShown || successShown) return
        val ctx = this
        // The state is read fresh on each call, so anything that writes UnlockPrefs becomes
        // visible on the next call to refreshStatus.
        val state = UnlockAccess.stateOf(ctx, CourseRepository.currentStudentId)
        binding.tvActivationStatus.text = when {
            state.insider -> "已启用 · 长期有效"
            state.unlocked -> "已启用 · 有效期至 ${state.expiry}"
            state.expired -> "授权已于 ${state.expiry} 到期，可重新开通或输入新授权码"
            else -> "开通后本学期内可使用全部抢课辅助功能，按学号生效。"
        }

        // 状态三态：已启用（绿）/ 已到期（红）/ 未启用（黄）
        val (chipText, chipBg, chipColor) = when {
            state.unlocked -> Triple("已启用", R.drawable.bg_chip_ok, R.color.status_ok)
            state.expired -> Triple("已到期", R.drawable.bg_chip_fail, R.color.status_fail)
            else -> Triple("未启用", R.drawable.bg_chip_warn, R.color.status_warn)
        }
        binding.tvActivationChip.text = chipText
        binding.tvActivationChip.setBackgroundResource(chipBg)
        binding.tvActivationChip.setTextColor(ContextCompat.getColor(ctx, chipColor))
        binding.cardStatus.strokeColor = ContextCompat.getColor(
            ctx,
            when {
                state.unlocked -> R.color.status_ok
                state.expired -> R.color.status_fail
                else -> R.color.card_stroke
            }
        )

        binding.btnActivate.text = when {
            state.unlocked -> "更换授权码"
            state.expired -> "输入新授权码续期"
            else -> "启用"
        }

        // 申请栏：未启用 + 无进行中订单 才显示；发起中（currentOrder != null）另行显示 paySection，两者互斥
        val notActiveNoOrder = !state.unlocked && currentOrder == null
        // Example: not unlocked and no order gives the purchase bar plus a preview fetch; once
        // startPaying sets currentOrder, the same call hides the bar and shows paySection instead.
        binding.cardPurchase.visibility = if (notActiveNoOrder) View.VISIBLE else View.GONE
        binding.llLoveNote.visibility = if (notActiveNoOrder) View.VISIBLE else View.GONE
        binding.btnBuy.visibility = if (notActiveNoOrder) View.VISIBLE else View.GONE
        // The alternate QR button only appears when the main button is Alipay; on the qr channel
        // it would repeat the main action.
        binding.btnBuyAlt.visibility =
            if (notActiveNoOrder && payChannel == "alipay") View.VISIBLE else View.GONE
        // 待支付 / 待确认 订单详情区
        binding.paySection.visibility = if (currentOrder != null) View.VISIBLE else View.GONE

        // 权益区：已启用时显示（与"未启用"互斥）
        binding.cardBenefits.visibility = if (state.unlocked) View.VISIBLE else View.GONE
        binding.llBenefitNote.visibility = if (state.unlocked) View.VISIBLE else View.GONE
        binding.btnBenefitsInfo.visibility = if (state.unlocked) View.VISIBLE else View.GONE
        binding.btnBenefitsFeedback.visibility = if (state.unlocked) View.VISIBLE else View.GONE

        // 申请栏要显示时拉取真实档位价文案；已启用 / 发起中就不必再拉
        if (notActiveNoOrder) loadPreview()
    }

    /**
     * 拉套餐预览（档位价 + 可售学期 + 支付通道），填入申请栏。
     * 演示模式 / 未登录 / 接口失败时静默保留占位文案。
     */
    private fun loadPreview() {
        // The preview is skipped without a logged-in student or in demo mode, so the layout's
        // placeholder price text stays.
        val studentId = CourseRepository.currentStudentId
        if (studentId.isBlank() || CourseRepository.isDemoMode) return
        val appCtx = applicationContext
        lifecycleScope.launch {
            val preview = withContext(Dispatchers.IO) {
                // runCatching turns any exception into null, and null leaves the placeholder
                // untouched.
                runCatching { fetchPayPreview(appCtx, studentId) }.getOrNull()
            }
            // 异步返回时页面可能已进入支付流程，避免覆盖真实订单文案
            if (isFinishing || isDestroyed || currentOrder != null) return@launch
            // A blank price is handled like a failed fetch; payChannel is then not changed either.
            if (preview == null || preview.priceText.isBlank()) return@launch
            // This is where the server can switch the channel to alipay; btnBuyAlt resets it to qr
            // just before ordering.
            payChannel = preview.payChannel
            binding.tvPriceBig.text = "¥${preview.priceText}"
            binding.tvBuySub.text = "开通至 ${preview.termEnd} · ${preview.termName}"
            // The button label follows the channel, so it matches what startPaying will do with
            // the order.
            binding.btnBuy.text = if (payChannel == "alipay") "支付宝付款" else "扫码开通本学期"
            if (currentOrder == null) {
                // 主按钮可见时，按支付通道决定是否显示备用扫码入口
                if (binding.btnBuy.visibility == View.VISIBLE) {
                    binding.btnBuyAlt.visibility =
                        if (payChannel == "alipay") View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * 拉取服务器配置，拿到后刷新状态卡。
     * 演示模式 / 未登录 / 接口失败仅静默忽略。
     */
    private fun refreshFromRemote() {
        // Same guards as loadPreview; demo mode and logged-out sessions never reach the server.
        val studentId = CourseRepository.currentStudentId
        if (studentId.isBlank() || CourseRepository.isDemoMode) return
        val appCtx = applicationContext
        lifecycleScope.launch {
            val config = withContext(Dispatchers.IO) {
                runCatching { refreshConfigFromRemote(appCtx, studentId) }.getOrNull()
            }
            if (isFinishing || isDestroyed) return@launch
            // Only a non-null config triggers a re-render; refreshStatus still returns early while
            // an overlay is showing.
            if (config != null) refreshStatus()
        }
    }

    // ── 扫码为爱发电 ──

    private fun onBuyClicked() {
        // Login is checked before demo mode, so a logged-out user in demo mode sees the login
        // toast.
        val studentId = CourseRepository.currentStudentId
        if (studentId.isBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        if (CourseRepository.isDemoMode) {
            Toast.makeText(this, "演示模式不支持线上支付，可输入任意码体验 30 天", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled while the order request is in flight, so repeated taps cannot create duplicate
        // orders; it is re-enabled only if the page still exists.
        binding.btnBuy.isEnabled = false
        val appCtx = applicationContext
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                createPayOrderFor(appCtx, studentId, this@ActivationActivity)
            }
            if (isFinishing || isDestroyed) return@launch
            binding.btnBuy.isEnabled = true
            when (result) {
                is ControlPlaneClient.PayOrderResult.Success -> startPaying(result.order)
                is ControlPlaneClient.PayOrderResult.Fail ->
                    if (result.alreadyActive) refreshAfterRemoteUnlock()
                    else Toast.makeText(this@ActivationActivity, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Switches the page into "order pending" mode, opens the chosen payment route and starts
     * payJob; currentOrder is set first so that async callbacks (loadPreview, loadPayQrImage) see
     * the order.
     */
    private fun startPaying(order: PayOrderResponse) {
        currentOrder = order
        // 进入发起中：隐藏下单按钮，显示订单详情区
        binding.btnBuy.visibility = View.GONE
        binding.btnBuyAlt.visibility = View.GONE
        binding.paySection.visibility = View.VISIBLE
        // Shows only the last 8 characters of the order number; a shorter number is shown whole.
        binding.tvPayOrderNo.text = "订单 ${order.orderNo.takeLast(8)}"
        // Placeholder until the first tick, which replaces it one second later with the time
        // computed from payDeadline.
        binding.tvPayCountdown.text = "剩余 15:00"
        val isAlipay = order.payChannel == "alipay"
        binding.tvPayChannel.text = if (isAlipay) "支付宝" else "扫码收款码"
        binding.tvPayAmount.text = "¥${order.amountText}"
        binding.tvPayTerm.text = order.termEnd
        binding.tvPayAmountBig.text = "¥${order.amountText}"

        // 支付宝：跳收银台；扫码：展示收款码 + 随机金额自动对账
        binding.llPayMeta.visibility = if (isAlipay) View.VISIBLE else View.GONE
        binding.llSteps.visibility = if (isAlipay) View.VISIBLE else View.GONE
        binding.btnPayContinue.visibility = if (isAlipay) View.VISIBLE else View.GONE
        binding.llPayQrArea.visibility = if (isAlipay) View.GONE else View.VISIBLE
        binding.btnPaidDone.visibility = if (isAlipay) View.GONE else View.VISIBLE
        binding.tvPayHint.text = if (isAlipay) {
            "已跳转支付宝收银台。付款后返回本页点「继续支付」，权益会自动同步；请勿重复付款。"
        } else {
            "扫码按显示金额付款（含随机零头，用于自动对账），完成后点「我已完成付款」。\n" +
                "不点也可以，到账后本页会自动开通。"
        }
        // When the URL is blank, this returns before payJob is launched, so no polling starts and
        // closePaySection resets the page.
        if (isAlipay) {
            val url = order.payUrl
            if (url.isNullOrBlank()) {
                closePaySection("支付宝支付链接为空，请稍后重试")
                return
            }
            // runCatching catches the case where no app can open the URL; the order stays open and
            // polling still runs, so the user can retry with the continue button.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure {
                    Toast.makeText(this, "无法打开支付宝收银台，请检查浏览器", Toast.LENGTH_LONG).show()
                }
        } else {
            loadPayQrImage()
        }

        // 倒计时 + 轮询订单状态
        payJob?.cancel()
        // Any earlier loop was cancelled just above, so only this order's loop updates the
        // countdown.
        payJob = lifecycleScope.launch {
            // If payDeadline fails to parse, the deadline becomes 0, leftSec is negative on the
            // first tick and the order closes as expired after one second.
            val deadlineMs = runCatching { Instant.parse(order.payDeadline).toEpochMilli() }
                .getOrDefault(0L)
            var tick = 0
            // The loop also stops on its own once the page is finishing or destroyed, on top of
            // lifecycleScope cancellation.
            while (isActive && !isFinishing && !isDestroyed) {
                delay(1_000)
                tick++
                val leftSec = (deadlineMs - System.currentTimeMillis()) / 1000
                // Integer division floors the time: 999 ms left gives 0, so the order closes
                // during its last partial second.
                if (leftSec <= 0) {
                    closePaySection("订单已过期，请重新发起支付")
                    return@launch
                }
                // Example: leftSec = 754 gives 754/60 = 12 and 754%60 = 34, shown as "剩余 12:34".
                binding.tvPayCountdown.text = String.format(Locale.CHINA, "剩余 %02d:%02d", leftSec / 60, leftSec % 60)
                // 每 4 秒查一次状态
                if (tick % 4 == 0) {
                    // This runs on ticks 4, 8, 12 and so on, so the first status check comes about
                    // 4 seconds after the order starts.
                    val status = withContext(Dispatchers.IO) {
                        runCatching { pollStartedPayOrderStatus(applicationContext, order) }.getOrNull()
                    }
                    // A null result (a failed poll) or any other status keeps the loop going until
                    // the deadline.
                    when (status?.status) {
                        "paid" -> {
                            onPaid(order)
                            return@launch
                        }
                        "expired", "canceled" -> {
                            closePaySection("订单已关闭，请重新发起支付")
                            return@launch
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the fetched QR image, or the bundled qr_donate drawable when the fetch or decode
     * fails; the currentOrder check skips the update if the order closed meanwhile.
     */
    private fun loadPayQrImage() {
        val appCtx = applicationContext
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching { fetchPayQrBytes(appCtx) }.getOrNull()
            }
            if (isFinishing || isDestroyed || currentOrder == null) return@launch
            // decodeByteArray returns null for bytes that are not an image; runCatching also
            // covers exceptions, and both lead to the bundled fallback.
            val bmp = bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
            if (bmp != null) {
                binding.ivPayQr.setImageBitmap(bmp)
            } else {
                binding.ivPayQr.setImageResource(R.drawable.qr_donate)
            }
        }
    }

    /**
     * Copies the exact amount text, random cents included, which the QR hint says is used for
     * automatic matching; without an order it does nothing.
     */
    private fun copyAmount() {
        val amount = currentOrder?.amountText ?: return
        val cm = ContextCompat.getSystemService(this, ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("amount", amount))
        Toast.makeText(this, "已复制金额 ¥$amount", Toast.LENGTH_SHORT).show()
    }

    /**
     * Both payJob and manualPollOnce can see "paid", so successShown is set before any async work
     * to make a second call return at once.
     */
    private fun onPaid(order: PayOrderResponse) {
        if (successShown) return
        successShown = true
        payJob?.cancel()
        currentOrder = null
        // exitWaiting runs even when the wait overlay is not shown; every step in it works when
        // already hidden.
        exitWaiting()
        val appCtx = applicationContext
        // 先同步服务端状态，再写本地到期日，保证下面 refreshStatus 看到新状态
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Failures are swallowed here and the local expiry write below still runs.
                runCatching { bindConfigAfterPayment(appCtx) }
            }
            if (isFinishing || isDestroyed) return@launch
            runCatching {
                // Prefers the expiry already synced for this student; otherwise it parses the
                // order's termEnd. The whole block is inside runCatching, so an unparsable termEnd
                // skips the local write silently.
                val expiry = UnlockAccess.stateOf(appCtx, CourseRepository.currentStudentId).expiry
                    ?: LocalDate.parse(order.termEnd)
                UnlockPrefs.activateRemote(appCtx, CourseRepository.currentStudentId, expiry)
            }
            refreshStatus()
            showSuccessOverlay(order)
        }
    }

    /**
     * Shared exit for cancel, expiry, server-closed orders and a blank Alipay URL: it stops
     * polling, clears the order and returns to the purchase bar.
     */
    private fun closePaySection(message: String?) {
        payJob?.cancel()
        currentOrder = null
        exitWaiting()
        binding.paySection.visibility = View.GONE
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        refreshStatus()   // 关闭订单回到申请栏
    }

    // 回到支付宝收银台——订单仍待付款，不取消
    private fun reopenCashier() {
        // Does nothing without a current order or a payUrl; the order itself is left pending.
        val order = currentOrder ?: return
        val url = order.payUrl ?: return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                Toast.makeText(this, "无法打开支付宝收银台，请检查浏览器", Toast.LENGTH_LONG).show()
            }
    }

    // ───── 等待到账：waiting ─────

    // 进入"确认到账中"overlay；初始 cardWaitHelp GONE，60s 后 handler 揭晓帮助卡片
    private fun enterWaiting() {
        // Log and overlay use the order as it is now; with no order the button press is ignored.
        val order = currentOrder ?: return
        Log.d("PayFlow", "enterWaiting order=${order.orderNo}")
        waitingShown = true
        binding.tvTopTitle.text = "确认到账中"
        helpCardShown = false
        binding.viewPayWaiting.apply {
            root.visibility = View.VISIBLE
            // 重置帮助卡状态：不能继承上一轮的已揭晓状态
            cardWaitHelp.visibility = View.GONE
            // 订单号 / 金额填充
            tvHelpOrder.text = "订单 ${order.orderNo.takeLast(14)} · ¥${order.amountText}"
            // The help line above keeps the last 14 characters of the order number, while the
            // order panel showed only 8.
            tvWaitAmountMeta.text = "¥${order.amountText}"
            // 第一步：已完成
            ivWaitStep1.setBackgroundResource(R.drawable.bg_step_circle_done)
            ivWaitStep1.setImageResource(R.drawable.ic_check_small)
            ivWaitStep1.setColorFilter(ContextCompat.getColor(this@ActivationActivity, R.color.status_ok))
            // 第二步：进行中
            ivWaitStep2.setBackgroundResource(R.drawable.bg_step_circle_run)
            ivWaitStep2.setImageResource(R.drawable.ic_step_dot)
            ivWaitStep2.setColorFilter(ContextCompat.getColor(this@ActivationActivity, R.color.brand_primary))
            // 动画
            startRingRotation(ivWaitRing)
            startStepPulse(ivWaitStep2)
        }
        // 60s 后揭晓帮助卡片
        helpHandler.removeCallbacks(showHelpRunnable)
        // Any pending reveal was removed first, so the 60-second timer always counts from this
        // entry.
        helpHandler.postDelayed(showHelpRunnable, HELP_CARD_DELAY_MS)
        // 入场立刻打一次状态查询，省得等下一轮轮询
        manualPollOnce(order)
    }

    // 进入等待页时立即查一次订单状态：若已 paid 直接成功
    private fun manualPollOnce(order: PayOrderResponse) {
        // Runs next to the payJob loop; a "paid" result from both is handled by onPaid's
        // successShown guard.
        val appCtx = applicationContext
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                runCatching { pollPayOrderStatus(appCtx, order) }.getOrNull()
            }
            if (isFinishing || isDestroyed) return@launch
            when (status?.status) {
                "paid" -> onPaid(order)
                "canceled", "expired" -> closePaySection("订单已关闭，请重新发起支付")
            }
        }
    }

    // 60s 后揭晓帮助卡片（由 handler 触发）
    private fun showHelpCard() {
        // The flag checks also stop a reveal that fires after exitWaiting or a second reveal in
        // the same wait.
        if (!waitingShown || helpCardShown) return
        helpCardShown = true
        binding.viewPayWaiting.cardWaitHelp.visibility = View.VISIBLE
    }

    // 关闭 waiting overlay，停止动画与帮助卡计时
    private fun exitWaiting() {
        // Called from onPaid, closePaySection and refreshAfterRemoteUnlock as well as the back
        // paths, so it must tolerate running when nothing is showing.
        waitingShown = false
        binding.tvTopTitle.text = "为爱发电"
        helpHandler.removeCallbacks(showHelpRunnable)
        ringAnimator?.cancel(); ringAnimator = null
        pulseAnimator?.cancel(); pulseAnimator = null
        binding.viewPayWaiting.root.visibility = View.GONE
    }

    // 1s 一圈，线性无限旋转
    private fun startRingRotation(target: android.view.View) {
        // Cancelling first means entering the wait again replaces the animator instead of stacking
        // a second infinite rotation on the view.
        ringAnimator?.cancel()
        ringAnimator = ObjectAnimator.ofFloat(target, View.ROTATION, 0f, 360f).apply {
            duration = 1000L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    // 0.6s 往返渐隐渐显，无限循环（当前步骤图标）
    private fun startStepPulse(target: android.view.View) {
        pulseAnimator?.cancel()
        // Fades from 1 to 0.35 over 600 ms, then reverses, so one full pulse takes 1.2 s.
        pulseAnimator = ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0.35f).apply {
            duration = 600L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    // 唤起 QQ 私聊——用 mqq 协议直接开聊天窗口，失败则复制 QQ 号
    private fun contactSupport() {
        // startActivity throws when no installed app handles this scheme; runCatching turns that
        // into opened = false, and the number is copied instead.
        val qqUri = android.net.Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$SUPPORT_QQ")
        val opened = runCatching {
            startActivity(android.content.Intent(Intent.ACTION_VIEW, qqUri))
        }.isSuccess
        if (!opened) copyAuthorQq()
    }

    // ───── 成功动画：viewPaySuccess ─────

    // 新开通（paid）→ 正常成功页
    private fun showSuccessOverlay(order: PayOrderResponse) {
        // A fresh payment always uses the normal success look, with the order's termEnd as the
        // shown expiry.
        showSuccessOverlay(order.termEnd, alreadyActiveShow = false)
    }

    // 成功页渲染；alreadyActiveShow=true 切换为"权益仍然有效"的提示视觉
    private fun showSuccessOverlay(termEnd: String, alreadyActiveShow: Boolean) {
        binding.tvTopTitle.text = "开通结果"
        // Saved here so the done button later knows whether to close only the overlay or finish
        // the page.
        successDismissToPage = alreadyActiveShow
        binding.viewPaySuccess.apply {
            if (alreadyActiveShow) {
                medal.setBackgroundResource(R.drawable.bg_medal_ok)
                tvSSub.text = "检测到本学期权益已开通"
                tvSChip.text = "✓ 无需重复购买"
                // termEnd is compared as a string; ISO yyyy-MM-dd strings sort like dates, so
                // anything at or after the threshold is shown as long-term, including the fallback
                // from refreshAfterRemoteUnlock.
                tvSTerm.text = if (termEnd >= "2099-01-01") {
                    "长期有效 · 权益绑定学号，换机登录即恢复"
                } else {
                    "有效期至 $termEnd · 到期自动失效，无自动续费"
                }
                btnSuccessDone.text = "好的"
                tvSFooter.text = "权益绑定学号，换手机重新登录即可恢复"
            } else {
                medal.setBackgroundResource(R.drawable.bg_medal)
                tvSSub.text = "感谢支持 · 为爱发电"
                tvSChip.text = "✓ 本学期权益已启用"
                tvSTerm.text = "有效期至 $termEnd · 到期自动失效，无自动续费"
                btnSuccessDone.text = "开始使用"
                tvSFooter.text = "收款将用于服务器与接口维护，感谢每一份支持"
            }
            // 标题逐字重建：每字独立 TextView 才能逐字 translationY 揭开（单 TextView 无法单字动画）
            buildCharTitle(llSTitle, if (alreadyActiveShow) "权益仍然有效" else "开通成功")
            // 布局完成后下一帧再启动动画；否则 height 读 0
            root.visibility = View.VISIBLE
            // The overlay is made visible first and animated one frame later, so that
            // animateSuccess reads measured heights instead of 0.
            root.post {
                if (isFinishing || isDestroyed) return@post
                animateSuccess(this, alreadyActiveShow)
            }
        }
    }

    // 标题逐字重建：把文本拆成每字一个 TextView，重复调用前先清空避免叠字
    private fun buildCharTitle(container: LinearLayout, text: String) {
        // Clearing first keeps a second call from adding more characters to the title.
        container.removeAllViews()
        for (ch in text) {
            // Each character goes inside its own FrameLayout; animateSuccess relies on this
            // layout, reading child 0 of each frame as a TextView.
            val frame = FrameLayout(this)
            val tv = TextView(this).apply {
                this.text = ch.toString()
                textSize = 30f
                setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.text_primary))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                letterSpacing = 0.05f
            }
            frame.addView(tv, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            container.addView(frame)
        }
    }

    /**
     * 成功页入场：medal 缩放 0→1 → 标题逐字上移入场 → 三行说明依次上移入场；新开通时播放 FxView 礼花。
     */
    private fun animateSuccess(s: ViewPaySuccessBinding, alreadyActiveShow: Boolean) {
        // 系统关闭动画（动画时长缩放为 0）时，跳过入场动画直接落到最终状态，避免内容停在初始态看不见
        val systemAnimatorScaleZero =
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        // 礼花只在新开通时播放
        if (alreadyActiveShow) s.fxView.stop() else s.fxView.start()

        // These casts only hold for views built by buildCharTitle; any other child in llSTitle
        // would throw here.
        val titleTvs = (0 until s.llSTitle.childCount).map {
            (s.llSTitle.getChildAt(it) as FrameLayout).getChildAt(0) as TextView
        }
        val infoChips = listOf(s.tvSSub, s.tvSChip, s.tvSTerm)

        // With animations scaled to 0, the views are placed straight at their end values; the
        // confetti call above has already run either way.
        if (systemAnimatorScaleZero) {
            s.medal.scaleX = 1f; s.medal.scaleY = 1f
            (titleTvs + infoChips).forEach { it.translationY = 0f }
            return
        }

        // medal: scale 0→1，650ms，带回弹
        s.medal.scaleX = 0f; s.medal.scaleY = 0f
        // OvershootInterpolator(1.6f) makes the medal grow past full size and settle back within
        // the 650 ms.
        s.medal.animate().scaleX(1f).scaleY(1f)
            .setDuration(650).setInterpolator(OvershootInterpolator(1.6f)).start()

        // 标题逐字上移入场：延迟 250ms 起，每字间隔 130ms
        titleTvs.forEachIndexed { i, tv ->
            tv.translationY = tv.height * 1.12f
            // Example: the third character (i = 2) starts after 250 + 260 = 510 ms and ends at
            // 1360 ms; each character rises from 1.12 times its own height.
            tv.animate().translationY(0f).setStartDelay(250 + 130 * i.toLong())
                .setDuration(850)
                .setInterpolator(PathInterpolator(0.16f, 1f, 0.3f, 1f))
                .start()
        }

        // 三行说明依次上移入场
        listOf(s.tvSSub to 420L, s.tvSChip to 580L, s.tvSTerm to 740L).forEach { (chip, d) ->
            chip.translationY = chip.height * 1.2f
            // The three lines start at 420, 580 and 740 ms and run 800 ms each, so the last one
            // settles at 1540 ms.
            chip.animate().translationY(0f).setStartDelay(d)
                .setDuration(800)
                .setInterpolator(PathInterpolator(0.16f, 1f, 0.3f, 1f))
                .start()
        }
    }

    // 关闭成功页，状态卡片由 refreshStatus 切回
    private fun dismissSuccessOverlay() {
        // Clearing the flag first lets the refreshStatus call at the end actually redraw the
        // status card.
        successShown = false
        binding.tvTopTitle.text = "为爱发电"
        binding.viewPaySuccess.fxView.stop()
        binding.viewPaySuccess.root.visibility = View.GONE
        refreshStatus()
    }

    // ── 调试用 ──

    // 生成调试用假订单（PODEBUG 前缀订单号，15 分钟后过期）
    private fun debugFakeOrder(): PayOrderResponse = PayOrderResponse(
        orderNo = "PODEBUG" + System.currentTimeMillis().toString(36).uppercase(Locale.CHINA),
        amountText = "20.18",
        amountCents = 2018,
        termName = "2026-2027-1",
        termEnd = "2027-01-17",
        payDeadline = Instant.now().plusSeconds(15 * 60).toString(),
        payChannel = "qr",
    )

    // 模拟到账成功：把当前订单（若有）当作已付款处理
    private fun simulatePaidForDebug() {
        Log.d("PayFlow", "simulate paid tapped")
        val target = currentOrder ?: return
        onPaid(target)
    }

    // ── 折叠区：备用兑换码 / 关于作者 ────────────────────────────────

    // 备用兑换码区展开/收起
    private fun toggleRedeem() {
        // Whether to open is taken from the current visibility, so each tap reverses it; the
        // chevron points to 270° when open and 90° when closed.
        val open = binding.llRedeemBody.visibility != View.VISIBLE
        binding.llRedeemBody.visibility = if (open) View.VISIBLE else View.GONE
        binding.ivRedeemChevron.animate()
            .rotation(if (open) 270f else 90f)
            .setDuration(160)
            .start()
    }

    // 浏览器打开支付说明页
    private fun openPayInfoPage() {
        // If no app can open the page, the failure is swallowed without any message.
        runCatching {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support.example/pay.html"),
            ))
        }
    }

    // 复制作者 QQ（无法唤起 QQ 时的兜底）
    private fun copyAuthorQq() {
        // Used both from the benefits button and as the fallback for contactSupport.
        val cm = ContextCompat.getSystemService(this, ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("qq", SUPPORT_QQ))
        Toast.makeText(this, "已复制作者 QQ $SUPPORT_QQ", Toast.LENGTH_SHORT).show()
    }

    // 已开通分支：刷新本地缓存让 refreshStatus 看到开通状态，再展示"已开通"视觉
    private fun refreshAfterRemoteUnlock() {
        // Used when order creation reports the access already active; it syncs config, then shows
        // the already-active overlay.
        val appCtx = applicationContext
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching { bindConfigAfterRemoteUnlock(appCtx) }
            }
            if (isFinishing || isDestroyed) return@launch
            // This runs before successShown is set, so refreshStatus still redraws the card with
            // the synced state.
            refreshStatus()
            val expiry = UnlockAccess.stateOf(this@ActivationActivity, CourseRepository.currentStudentId).expiry
            exitWaiting()
            successShown = true
            // Without a synced expiry, the fixed fallback string is shown and compares as
            // long-term in showSuccessOverlay.
            showSuccessOverlay(expiry?.toString() ?: "2099-12-31", alreadyActiveShow = true)
        }
    }

    /**
     * An empty code is rejected first with a field error, even for a logged-out user; login is
     * checked after that.
     */
    private fun onActivateClicked() {
        val studentId = CourseRepository.currentStudentId
        val raw = binding.etCode.text?.toString()?.trim().orEmpty()

        if (raw.isEmpty()) {
            binding.tilCode.error = "请先输入授权码"
            return
        }
        if (studentId.isBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // 演示模式：本地校验通过（verify 返回 null）则直接激活，不访问控制面
        if (CourseRepository.isDemoMode) {
            // In demo mode, a code that verify accepts (it returns null) is activated locally; any
            // other result goes on to the server, the same as outside demo mode.
            val local = UnlockPrefs.verify(raw, studentId)
            if (local == null) {
                val expiry = UnlockPrefs.activateDemo(this, studentId)
                onSuccess(expiry)
                return
            }
        }

        // Disabled while the server call runs, so the same code cannot be redeemed twice in
        // parallel.
        binding.btnActivate.isEnabled = false
        val appCtx = applicationContext
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { redeemActivationCode(appCtx, raw, studentId) }
            if (isFinishing || isDestroyed) return@launch
            binding.btnActivate.isEnabled = true
            when (result) {
                is ControlPlaneClient.RedeemResult.Success -> {
                    // 控制面确认：有效期以服务端 expire_at 为准，写入远程授权缓存
                    val expiry = try {
                        // take(10) keeps the date part of a timestamp such as yyyy-MM-ddTHH:mm:ss;
                        // if that fails to parse, today's date is stored as the expiry.
                        java.time.LocalDate.parse(result.expireAt.take(10))
                    } catch (e: Exception) {
                        java.time.LocalDate.now()
                    }
                    UnlockPrefs.activateRemote(appCtx, studentId, expiry)
                    onSuccess(expiry)
                }
                is ControlPlaneClient.RedeemResult.Fail -> {
                    // 网络/服务错误：尝试本地码兜底
                    if (result.retryLocal) {
                        // A non-null result is the local expiry; null falls through to showing the
                        // server's error message.
                        val local = UnlockPrefs.activate(appCtx, raw, studentId)
                        if (local != null) {
                            onSuccess(local)
                            return@launch
                        }
                    }
                    // 否则展示控制面给出的错误
                    binding.tilCode.error = result.message
                }
            }
        }
    }

    private fun onSuccess(expiry: java.time.LocalDate) {
        // Clears the input so the next attempt starts empty; refreshStatus then switches the
        // button text to the unlocked label.
        binding.etCode.setText("")
        // 刷新状态栏
        refreshStatus()
        Toast.makeText(this, "已启用 · 有效期至 $expiry", Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Delay before the help card shows in the waiting overlay.
         */
        private const val HELP_CARD_DELAY_MS = 60_000L
        private const val SUPPORT_QQ = "123456789"
    }
}
