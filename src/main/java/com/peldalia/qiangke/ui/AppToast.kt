/*
 * Shows one short-lived banner at the bottom of an activity's window, with an icon chosen by kind,
 * a title and an optional subtitle. The three public calls all go through show, which works on the
 * UI thread: it removes any banner still showing, inflates a new one into the decor view, lifts it
 * above the navigation bar, fades and slides it in, then posts a delayed hide. The fields current,
 * hideRunnable and lastHost are shared across calls, so only one banner is tracked at a time.
 */
package com.peldalia.qiangke.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.peldalia.qiangke.R

/**
 * 页面底部浮层提示：成功 / 错误 / 说明 + 标题与可选副标题，自动消失。
 */
object AppToast {
    /**
     * Time from adding the banner until the exit animation starts; the 180 ms entrance runs inside
     * this span.
     */
    private const val DURATION_MS = 2200L
    private const val IN_MS = 180L
    private const val OUT_MS = 140L

    /**
     * The banner now on screen, or null; animateOut and dismissNow read it and remove clears it.
     */
    private var current: LinearLayout? = null
    /**
     * Kept so a newer banner can cancel the old one's pending hide before it fires.
     */
    private var hideRunnable: Runnable? = null
    private var lastHost: ViewGroup? = null

    private enum class Kind { SUCCESS, ERROR, INFO }

    fun success(activity: Activity, title: String, subtitle: String? = null) {
        show(activity, Kind.SUCCESS, title, subtitle)
    }

    fun error(activity: Activity, title: String, subtitle: String? = null) {
        show(activity, Kind.ERROR, title, subtitle)
    }

    fun info(activity: Activity, title: String, subtitle: String? = null) {
        show(activity, Kind.INFO, title, subtitle)
    }

    private fun show(activity: Activity, kind: Kind, title: String, subtitle: String?) {
        // Returns early for a finishing or destroyed activity, so no view is added to a window
        // that is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            val host = activity.window?.decorView as? ViewGroup ?: return@runOnUiThread
            // Removes the previous banner at once, with no exit animation, and cancels its pending
            // hide before the new one is built.
            dismissNow()
            lastHost = host
            val toast = LayoutInflater.from(activity).inflate(R.layout.view_app_toast, host, false) as LinearLayout
            val icon = toast.findViewById<ImageView>(R.id.toastIcon)
            val titleView = toast.findViewById<TextView>(R.id.toastTitle)
            val subtitleView = toast.findViewById<TextView>(R.id.toastSubtitle)
            icon.setImageResource(when (kind) {
                Kind.SUCCESS -> R.drawable.ic_toast_success
                Kind.ERROR -> R.drawable.ic_toast_error
                Kind.INFO -> R.drawable.ic_toast_info
            })
            titleView.text = title
            // A blank subtitle such as "  " is hidden with GONE, so it takes no space in the
            // layout.
            if (subtitle.isNullOrBlank()) {
                subtitleView.visibility = View.GONE
            } else {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = subtitle
            }
            // 16 dp in pixels; at density 2.75 this gives 44 px.
            val margin = (16f * host.resources.displayMetrics.density).toInt()
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                marginStart = margin
                marginEnd = margin
            }
            toast.layoutParams = lp
            // The banner starts invisible and 16 dp lower, and the animation below brings it to
            // alpha 1 and offset 0 over IN_MS.
            toast.alpha = 0f
            toast.translationY = 16f * host.resources.displayMetrics.density
            ViewCompat.setOnApplyWindowInsetsListener(toast) { v, insets ->
                val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val density = v.resources.displayMetrics.density
                // Extra gap when a bottom nav exists so the toast floats above it.
                val navHeight = v.rootView.findViewById<View>(R.id.bottom_nav)
                val extraForNav = if (navHeight != null) (72f * density).toInt() else 0
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = (16f * density).toInt()
                params.marginEnd = (16f * density).toInt()
                // For example, with a 63 px navigation inset, density 2.625 and a bottom_nav
                // present, the margin is 63 + 189 + 42 = 294 px.
                params.bottomMargin = nav.bottom + extraForNav + (16f * density).toInt()
                v.layoutParams = params
                insets
            }
            host.addView(toast)
            // Asks for insets to be sent now that the banner is attached, so the listener above
            // sets the bottom margin.
            androidx.core.view.ViewCompat.requestApplyInsets(toast)
            current = toast
            toast.animate().alpha(1f).translationY(0f).setDuration(IN_MS).start()

            hideRunnable = Runnable { animateOut() }
            // The hide is posted on the banner itself, so dismissNow can cancel it through
            // current.removeCallbacks.
            toast.postDelayed(hideRunnable, DURATION_MS)
        }
    }

    private fun animateOut() {
        // If the banner was already replaced or removed, current is null and nothing animates.
        val toast = current ?: return
        toast.animate()
            .alpha(0f)
            .translationY(12f * toast.resources.displayMetrics.density)
            .setDuration(OUT_MS)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    remove(toast)
                }
            })
            .start()
    }

    private fun dismissNow() {
        hideRunnable?.let { runnable ->
            current?.removeCallbacks(runnable)
            lastHost?.removeCallbacks(runnable)
        }
        hideRunnable = null
        current?.let { remove(it) }
    }

    private fun remove(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // Shared state is cleared only when the removed view is still the tracked one, so a late
        // animation end on an old banner leaves a newer banner's state alone.
        if (current === view) {
            current = null
            lastHost = null
        }
    }
}
