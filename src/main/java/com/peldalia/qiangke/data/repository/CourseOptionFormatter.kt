/*
 * Turns a jsoup option element into its trimmed text, then = and its value attribute.
 */
package com.peldalia.qiangke.data.repository

import org.jsoup.nodes.Element

internal object CourseOptionFormatter : (Element) -> CharSequence {
    override fun invoke(option: Element) = "${option.text().trim()}=${option.attr("value")}"
}
