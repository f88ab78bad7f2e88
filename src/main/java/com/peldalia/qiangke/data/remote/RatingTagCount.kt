/*
 * Holds one tag name and its count, as listed in TeacherDetailResponse tags.
 */
package com.peldalia.qiangke.data.remote

data class RatingTagCount(val name: String = "", val count: Int = 0)
