/*
 * Grouping over selected entries keyed by statusCode, for use with Grouping operations such as
 * eachCount. Each sourceIterator call asks source for a fresh iterator.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.util.MyTimetableParser

/** 按 statusCode 分组，空白的归为 "(空)"。 */
internal class SelectedEntryGrouping(
    private val source: Iterable<MyTimetableParser.SelectedEntry>,
) : kotlin.collections.Grouping<MyTimetableParser.SelectedEntry, String> {
    override fun sourceIterator(): Iterator<MyTimetableParser.SelectedEntry> = source.iterator()
    override fun keyOf(element: MyTimetableParser.SelectedEntry): String =
        element.statusCode.ifBlank { "(空)" }
}
