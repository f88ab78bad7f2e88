/*
 * Holds the four display strings that buildViews writes into the widget's text views.
 */
package com.peldalia.qiangke.widget

data class WidgetSnapshot(
    val greeting: String,
    val courseName: String,
    val courseMeta: String,
    val countdown: String
)
