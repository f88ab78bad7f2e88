/*
 * Checks for labor activities that have newly appeared for the current student and can post a
 * notification about them. checkNow runs its cheap gates on the calling thread, then starts a new
 * thread that runs runCheck behind an atomic flag. runCheck restores a cold campus session from
 * the saved login if it can, then loads the dashboard. handleLoaded compares the candidate pool
 * with the stored per-student set of seen ids. Each outcome, whether success, skip or failure, is
 * saved through record as the last-check status together with its trigger.
 */
package com.peldalia.qiangke.notify

import android.content.Context
import android.util.Log

import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborClubRepository
import com.peldalia.qiangke.data.repository.LaborDashboard
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.NotifyPrefs
import com.peldalia.qiangke.util.SessionSelfHeal
import com.peldalia.qiangke.util.UnlockAccess

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 后台检测新出现的劳动活动。
 *
 * 每用户维护 [NotifyPrefs] 的已见活动 id 基线；尚无基线视为首次开启（播种不告警）。
 */
object LaborNewChecker {

    private const val TAG = "QiangKe-LaborNew"
    /**
     * Upper bound on how many seen ids are kept per student, so the stored set cannot grow without
     * limit.
     */
    private const val MAX_SEEN = 500
    private val checking = AtomicBoolean(false)

    fun checkNow(ctx: Context, allowNotify: Boolean = true, trigger: String = "manual") {
        if (CourseRepository.isDemoMode) {
            Log.i(TAG, "演示模式跳过劳动新课检测")
            return
        }
        val sid = CourseRepository.currentStudentId
            .ifBlank { LoginPrefs.load(ctx).studentId }
        // With no id from the repository or from the saved login, there is no per-student baseline
        // to compare against, so nothing is checked or recorded.
        if (sid.isBlank()) return
        if (!NotifyPrefs.laborNewEnabled(ctx)) return

        if (!UnlockAccess.isUnlocked(ctx, sid)) {
            Log.i(TAG, "未解锁，跳过劳动新课检测")
            record(ctx, sid, "未解锁，授权续期后自动恢复", trigger)
            return
        }

        // Only the caller that flips the flag from false to true starts a thread; any other call
        // made while it is set returns without recording anything.
        if (!checking.compareAndSet(false, true)) {
            Log.i(TAG, "已有检查在进行，跳过本次")
            return
        }

        Thread {
            try {
                runCheck(ctx, sid, allowNotify, trigger)
            } catch (e: Exception) {
                Log.w(TAG, "劳动新课检测异常: ${e.message}")
                record(ctx, sid, "检测异常：${e.message ?: "未知错误"}", trigger)
            } finally {
                // The flag is cleared once runCheck returns or throws, so a failed check does not
                // block later ones.
                checking.set(false)
            }
        }.start()
    }

    private fun runCheck(ctx: Context, sid: String, allowNotify: Boolean, trigger: String) {
        if (!SessionSelfHeal.vpnReady()) {
            val saved = LoginPrefs.load(ctx)
            // A relogin needs both the student id and the CAS password, so without them the check
            // stops here.
            if (saved.studentId.isBlank() || saved.casPassword.isBlank()) {
                Log.w(TAG, "冷会话且未保存密码，无法后台检测")
                record(ctx, sid, "后台检测需在登录页勾选「记住密码」", trigger)
                return
            }
            Log.i(TAG, "劳动新课检测冷会话，自动重登校内")
            val ok = SessionSelfHeal.reloginBlocking(saved)
            if (!ok) {
                Log.w(TAG, "劳动新课检测重登失败")
                record(ctx, sid, "校内登录恢复失败（账号密码或验证码问题）", trigger)
                return
            }
            LaborClubRepository.resetSession()
        }

        // The provider reloads the saved login each time it is invoked, so it returns the values
        // stored at that moment.
        LaborClubRepository.setCredentialsProvider {
            val saved = LoginPrefs.load(ctx)
            saved.studentId to saved.casPassword
        }

        LaborClubRepository.loadDashboard(object : LaborClubRepository.SvcCallback<LaborDashboard> {
            override fun onLoaded(data: LaborDashboard) {
                try {
                    handleLoaded(ctx, sid, data, allowNotify, trigger)
                } catch (e: Exception) {
                    Log.w(TAG, "处理劳动新课失败: ${e.message}")
                    record(ctx, sid, "处理失败：${e.message ?: "未知错误"}", trigger)
                }
            }

            override fun onError(message: String) {
                Log.w(TAG, "劳动新课检测失败: $message")
                record(ctx, sid, "检测失败：$message", trigger)
            }
        })
    }

    private fun handleLoaded(
        ctx: Context,
        sid: String,
        data: LaborDashboard,
        allowNotify: Boolean,
        trigger: String
    ) {
        val candidates = candidatePool(data)
        val seen = NotifyPrefs.laborSeenIds(ctx, sid)

        // No stored baseline counts as the first enable. The current pool is stored and nothing is
        // announced; a stored empty baseline is an ordinary one.
        if (seen == null) {
            // 首次开启：只记基线不告警
            NotifyPrefs.saveLaborSeenIds(ctx, sid, candidates.map { it.id }.toSet())
            Log.i(TAG, "劳动新课基线播种 ${candidates.size} 项")
            record(ctx, sid, "首次开启，已记录 ${candidates.size} 个存量活动为基线", trigger)
            return
        }

        // Only ids missing from the baseline count as new; activities that drop out of the pool
        // are not removed from the baseline.
        val fresh = candidates.filter { it.id !in seen }
        if (fresh.isNotEmpty()) {
            // For example, 499 seen ids plus 3 fresh ones give a list of 502. takeLast keeps the
            // last 500 in the set's iteration order, so the cap holds.
            val updated = (seen + fresh.map { it.id }).toList().takeLast(MAX_SEEN).toSet()
            NotifyPrefs.saveLaborSeenIds(ctx, sid, updated)
            // The ids are saved even when notification is off, so those activities are never
            // announced by a later check.
            if (allowNotify) NotifyAlarmReceiver.postLaborNew(ctx, fresh)
        }
        Log.i(TAG, "劳动新课检测完成：候选 ${candidates.size}，新增 ${fresh.size}")
        record(
            ctx, sid,
            if (fresh.isEmpty()) "正常（候选 ${candidates.size}，无新增）"
            else "发现 ${fresh.size} 个新活动${if (allowNotify) "" else "（未通知）"}",
            trigger
        )
    }

    private fun record(ctx: Context, sid: String, result: String, trigger: String) {
        // Failures while saving the status are swallowed, so record can be called safely from
        // catch blocks and callbacks.
        runCatching {
            NotifyPrefs.setLaborLastCheck(ctx, sid, System.currentTimeMillis(), result, trigger)
        }
    }

    /** 候选池 = 可抢 + 未开放，按报名开始时间升序。 */
    fun candidatePool(data: LaborDashboard): List<LaborActivity> {
        val myIds = data.myActivities.map { it.id }.toSet()
        val groups = LaborClubRepository.categorizeAvailable(data.availableActivities, myIds)
        // Only the grabbable and not-yet-open groups from categorizeAvailable enter the pool.
        return (groups.grabbable + groups.notStarted).sortedBy { it.signUpStartAt }
    }
}
