/*
 * Function object that fetches a dynamic page by path through doCall and hands the body to
 * onSuccess. PageLoadCallback falls back to the held StudentInfo when the fetch does not succeed.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.doCall
import com.peldalia.qiangke.network.JwcWebService

internal class PageLoader(
    private val svc: JwcWebService,
    private val callback: StudentInfoCallback,
    private val info: StudentInfo
) : (String, String, (String) -> Unit) -> Unit {
    override fun invoke(path: String, label: String, onSuccess: (String) -> Unit) {
        doCall(svc.getDynamicPage(path), label).execute(PageLoadCallback(onSuccess, callback, info, label))
    }
}
