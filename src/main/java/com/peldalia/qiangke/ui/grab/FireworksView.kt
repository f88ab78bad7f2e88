/*
 * Draws a celebratory fireworks animation on a custom View. start picks one of two modes. When the
 * system animator duration scale is 0, it lays down four bursts once and draws them as a still
 * frame. Otherwise onDraw runs a loop that reschedules itself, launches rockets on a timer, bursts
 * each rocket into particles near the top of its climb and fades the particles out. Both modes use
 * the palette set in onSizeChanged, so bursts produce nothing before the view has been sized.
 * stop, or detaching from the window, clears running, so the next onDraw neither draws nor
 * reschedules.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** 庆祝烟花：系统减弱动效时降级为静态彩点；粒子超上限时截尾保护。 */
class FireworksView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Gates onDraw and makes start a no-op while true; stop and onDetachedFromWindow reset it so
     * start can run again.
     */
    private var running = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val particles = ArrayList<Particle>(256)
    private val rockets = ArrayList<Rocket>(4)
    private var palette = IntArray(0)
    private var lastFrameNanos = 0L
    /**
     * Counted in dt units, where one unit is one 60 fps frame.
     */
    private var sinceLastRocket = 0f
    private var staticFrame = false

    /**
     * True only when the animator duration scale is exactly 0; 1f is used if the setting is
     * absent.
     */
    private val reducedMotion: Boolean
        get() = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The palette is rebuilt on every size change from the current night-mode flag.
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val primary = ContextCompat.getColor(context, R.color.brand_primary)
        val gold = ContextCompat.getColor(context, R.color.fx_gold)
        palette = if (dark) {
            intArrayOf(primary, gold, 0xFFFFFFFF.toInt(), 0xFFF5A78F.toInt())
        } else {
            // 浅色模式下后两色换用更深的色值
            intArrayOf(primary, gold, 0xFFE06A55.toInt(), 0xFFB8362B.toInt())
        }
    }

    /** 调起烟花。减弱动效：一次性落几束静态彩点。否则：逐帧动画并定时发射火箭。 */
    fun start() {
        if (running) return
        running = true
        staticFrame = reducedMotion
        if (staticFrame) {
            // Bursts land at 20/40/60/80% of the width and at 14%, 19%, 24% and 14% of the height,
            // since i % 3 cycles 0,1,2,0.
            repeat(4) { i ->
                burst(
                    width * (0.2f + i * 0.2f),
                    height * (0.14f + (i % 3) * 0.05f)
                )
            }
            // A fixed life of 0.8 gives alpha 204 and a radius of 1.16× in the static draw.
            particles.forEach { it.life = 0.8f }
            invalidate()
            return
        }
        // Starting above the 95-unit threshold makes the first onDraw launch a rocket at once.
        sinceLastRocket = 999f
        lastFrameNanos = System.nanoTime()
        postInvalidateOnAnimation()
    }

    fun stop() {
        running = false
        particles.clear()
        rockets.clear()
        invalidate()
    }

    private fun burst(x: Float, y: Float) {
        if (palette.isEmpty() || width == 0) return
        val n = 40 + Random.nextInt(20)
        repeat(n) {
            val a = Random.nextFloat() * 2f * PI.toFloat()
            val v = 1.6f + Random.nextFloat() * 3.4f
            // Each burst adds 40 to 59 particles at speed 1.6 to 5.0; a decay of 0.012 to 0.026
            // per unit empties life 1 in about 83 to 38 frames.
            particles += Particle(
                x, y,
                cos(a) * v, sin(a) * v,
                life = 1f,
                decay = 0.012f + Random.nextFloat() * 0.014f,
                radius = 2.2f + Random.nextFloat() * 2.8f,
                color = palette[Random.nextInt(palette.size)]
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!running) return
        if (staticFrame) {
            particles.forEach {
                paint.color = it.color
                paint.alpha = (it.life * 255).toInt().coerceIn(0, 255)
                canvas.drawCircle(it.x, it.y, it.radius * (0.6f + it.life * 0.7f), paint)
            }
            paint.alpha = 255
            return
        }
        val now = System.nanoTime()
        // 16,666,666 ns is one 60 fps frame, so a 33 ms gap gives dt ≈ 2; the clamp to [0.2, 3]
        // stops a long pause from making everything jump.
        val dt = ((now - lastFrameNanos) / 16_666_666f).coerceIn(0.2f, 3f) // 帧率无关归一
        lastFrameNanos = now
        // 随机发射上升火箭：升空→自动炸开
        sinceLastRocket += dt
        if (sinceLastRocket > 95f && height > 0) {
            sinceLastRocket = 0f
            rockets += Rocket(
                x = width * (0.22f + Random.nextFloat() * 0.56f),
                y = height * 0.72f,
                vx = (Random.nextFloat() - 0.5f) * 0.8f,
                vy = -(11f + Random.nextFloat() * 3f)
            )
        }
        // Walking backwards lets removeAt drop the current rocket without shifting entries not yet
        // visited.
        var ri = rockets.size - 1
        while (ri >= 0) {
            val r = rockets[ri]
            r.x += r.vx * dt; r.y += r.vy * dt
            r.vy += 0.17f * dt
            paint.color = palette.getOrElse(1) { 0xFFE8B84B.toInt() }
            paint.alpha = 255
            canvas.drawCircle(r.x, r.y, 3f, paint)
            // With vy starting at -11 and gravity 0.17 per unit, a rocket bursts after about (11 −
            // 2.2) / 0.17 ≈ 52 units.
            if (r.vy > -2.2f) { burst(r.x, r.y); rockets.removeAt(ri) } // 升空将尽即炸
            ri--
        }
        // 粒子：物理更新 + 渐隐绘制
        var i = particles.size - 1
        while (i >= 0) {
            val p = particles[i]
            p.x += p.vx * dt; p.y += p.vy * dt
            // The 0.985 drag is applied once per frame regardless of dt.
            p.vy += 0.10f * dt; p.vx *= 0.985f; p.vy *= 0.985f
            p.life -= p.decay * dt
            if (p.life <= 0f) {
                particles.removeAt(i)
            } else {
                paint.color = p.color
                paint.alpha = (p.life * 255).toInt().coerceIn(0, 255)
                canvas.drawCircle(p.x, p.y, p.radius * (0.6f + p.life * 0.7f), paint)
            }
            i--
        }
        paint.alpha = 255
        // Bursts append, so the oldest particles sit at the front; this trims them until at most
        // 600 remain.
        if (particles.size > 600) particles.subList(0, particles.size - 600).clear()
        postInvalidateOnAnimation()
    }

    /**
     * The lists are not cleared here; start can run again later and resume the loop.
     */
    override fun onDetachedFromWindow() {
        running = false
        super.onDetachedFromWindow()
    }

    private class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var life: Float, val decay: Float, val radius: Float, val color: Int
    )

    private class Rocket(var x: Float, var y: Float, var vx: Float, var vy: Float)
}
