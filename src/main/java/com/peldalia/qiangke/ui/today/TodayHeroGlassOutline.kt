/*
 * Gives a view a pill-shaped outline matching the hero glass clock's bounds, with a corner radius
 * of half its height.
 */
package com.peldalia.qiangke.ui.today

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.peldalia.qiangke.databinding.FragmentTodayBinding

internal class TodayHeroGlassOutline(
    private val binding: FragmentTodayBinding
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Uses the clock's coordinates within its parent, not the outlined view's own size.
        outline.setRoundRect(
            binding.heroGlassClock.left,
            binding.heroGlassClock.top,
            binding.heroGlassClock.right,
            binding.heroGlassClock.bottom,
            binding.heroGlassClock.height / 2f
        )
    }
}
