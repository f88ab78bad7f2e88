/*
 * Assigns each course a stable colour set by hashing a string key into one of two fixed six-entry
 * palette lists, one general and one for the admin "mine" view, and shortens course names for
 * compact display. Every helper is a pure top-level function with no shared mutable state.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.R

/**
 * Each entry bundles three colour resource ids in the order background, foreground, bar.
 */
val COURSE_PALETTES = listOf(
    CoursePalette(R.color.tt_1_bg, R.color.tt_1_fg, R.color.tt_1_bar),
    CoursePalette(R.color.tt_2_bg, R.color.tt_2_fg, R.color.tt_2_bar),
    CoursePalette(R.color.tt_3_bg, R.color.tt_3_fg, R.color.tt_3_bar),
    CoursePalette(R.color.tt_4_bg, R.color.tt_4_fg, R.color.tt_4_bar),
    CoursePalette(R.color.tt_5_bg, R.color.tt_5_fg, R.color.tt_5_bar),
    CoursePalette(R.color.tt_6_bg, R.color.tt_6_fg, R.color.tt_6_bar)
)

/** 管理员“我的选课”配色 */
val ADMIN_MINE_PALETTES = listOf(
    CoursePalette(R.color.admin_mine_1_bg, R.color.admin_mine_1_fg, R.color.admin_mine_1_bar),
    CoursePalette(R.color.admin_mine_2_bg, R.color.admin_mine_2_fg, R.color.admin_mine_2_bar),
    CoursePalette(R.color.admin_mine_3_bg, R.color.admin_mine_3_fg, R.color.admin_mine_3_bar),
    CoursePalette(R.color.admin_mine_4_bg, R.color.admin_mine_4_fg, R.color.admin_mine_4_bar),
    CoursePalette(R.color.admin_mine_5_bg, R.color.admin_mine_5_fg, R.color.admin_mine_5_bar),
    CoursePalette(R.color.admin_mine_6_bg, R.color.admin_mine_6_fg, R.color.admin_mine_6_bar)
)

/**
 * The index always falls in 0..5, so the same key always gets the same palette; for a hashCode of
 * -7, -7.mod(6) is 5 and (5 + 6) % 6 is 5.
 */
fun paletteOf(key: String): CoursePalette {
    val idx = (key.hashCode().mod(COURSE_PALETTES.size) + COURSE_PALETTES.size) % COURSE_PALETTES.size
    return COURSE_PALETTES[idx]
}

/**
 * Uses the same index arithmetic as paletteOf, but picks from the admin list.
 */
fun adminMinePaletteOf(key: String): CoursePalette {
    val idx = (key.hashCode().mod(ADMIN_MINE_PALETTES.size) + ADMIN_MINE_PALETTES.size) % ADMIN_MINE_PALETTES.size
    return ADMIN_MINE_PALETTES[idx]
}

/**
 * Removes every bracketed segment, full-width or ASCII (mixed pairs also match), then all
 * whitespace, and keeps at most 6 characters: "高等数学 (A)" becomes "高等数学". If nothing is left, as
 * with "(实验)", the first 6 characters of the raw name are used instead.
 */
fun shortCourseName(name: String): String {
    val cleaned = name
        .replace(Regex("[（(][^）)]*[）)]"), "")
        .replace(Regex("\\s+"), "")
        .trim()
    return if (cleaned.isNotBlank()) cleaned.take(6) else name.take(6)
}
