/*
 * Runs at process start: it publishes the application as a global context, clears the
 * "poscard_binding" preferences and applies the saved night mode. It then restores the student id,
 * demo mode and the armed grab executors, and installs an uncaught-exception logger that chains to
 * the previous handler. Each startup block sits in runCatching, so one failure does not abort
 * startup, but a throw inside the third block skips the rest of that block.
 */
package com.peldalia.qiangke

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.data.repository.LaborGrabExecutor
import com.peldalia.qiangke.notify.NotifyAlarmReceiver
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.SettingsPrefs

class QiangKeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so the calls below can use it. Reading appContext before onCreate throws
        // UninitializedPropertyAccessException.
        appContext = this
        // 清除本地绑定缓存。
        runCatching {
            getSharedPreferences("poscard_binding", Context.MODE_PRIVATE).edit().clear().apply()
        }
        // 应用深色模式偏好。
        runCatching { AppCompatDelegate.setDefaultNightMode(SettingsPrefs.nightMode(this)) }
        // 启动时恢复会话与抢课引擎，并初始化通知。
        runCatching {
            // The saved id only fills a blank one, so an id already set in memory is kept.
            if (CourseRepository.currentStudentId.isBlank()) {
                val saved = LoginPrefs.load(this).studentId
                if (saved.isNotBlank()) CourseRepository.currentStudentId = saved
            }
            CourseRepository.restoreDemoMode()
            GrabPlanExecutor.restoreArm(this)
            LaborGrabExecutor.restoreArm(this)
            NotifyAlarmReceiver.bootstrap(this)
        }
        // 安装崩溃日志捕获器
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Logs only the first 10 frames and the direct cause, then hands off to the previous
        // handler so the default crash behaviour still runs. If no handler existed, it just
        // returns after logging.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            Log.e(TAG, "UNCAUGHT EXCEPTION", ex)
            Log.e(TAG, "Thread: ${thread.name}")
            Log.e(TAG, "Exception: ${ex.javaClass.name}")
            Log.e(TAG, "Message: ${ex.message}")
            ex.stackTrace.take(10).forEach { sf ->
                Log.e(TAG, "  at $sf")
            }
            ex.cause?.let { Log.e(TAG, "Caused by: ${it.javaClass.name}: ${it.message}") }
            defaultHandler?.uncaughtException(thread, ex)
        }
        Log.i(TAG, "Application started")
    }

    companion object {
        private const val TAG = "QiangKeApp"
        lateinit var appContext: android.content.Context
            private set
    }
}
