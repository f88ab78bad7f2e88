/*
 * Bundles three Int values, bg, fg and bar, into one value compared by content.
 */
package com.peldalia.qiangke.ui.courses

data class CoursePalette(val bg: Int, val fg: Int, val bar: Int)
