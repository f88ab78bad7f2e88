/*
 * Feeds hand-written HTML and JSON straight into InfoPageParser, CourseApiRepository's parse and
 * wording functions, and StudentInfo.mergeWith, without any network. The tests check field
 * mapping, fallbacks when fields are missing, and that unusable input yields null or an empty list
 * instead of an exception. Every input is built inline, so the expected values can be read off the
 * same lines.
 */
package com.peldalia.qiangke

import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.model.mergeWith
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.util.InfoPageParser
import com.peldalia.qiangke.util.MyTimetableParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the course data layer's page and JSON readers, on small pages made for the tests. */
@RunWith(RobolectricTestRunner::class)
class DataParsersTest {

    @Test
    fun studentInfoIsReadFromLabelCellsOrFromPlainText() {
        // The major header ends in a full-width colon and must still be matched as a label.
        val table = """<table><tr><th>姓名</th><td>张三</td><th>学号</th><td>20231010101</td></tr>
            <tr><th>专业：</th><td>计算机科学与技术</td><th>院系</th><td>计算机学院</td></tr>
            <tr><th>班级</th><td>计科2301班</td></tr></table>"""
        val info = InfoPageParser.parseStudentInfo("<html><body>$table</body></html>", "20231010101")
        assertEquals("张三", info.name)
        assertEquals("计算机科学与技术", info.major)
        assertEquals("计算机学院", info.college)
        assertEquals("20231010101", info.studentId)

        // No table at all: name from "姓名：…" text, major and year from the plan title.
        val text = InfoPageParser.parseStudentInfo(
            "<html><body><p>姓名：李四</p><p>2023级软件工程本科培养方案</p></body></html>", "1")
        assertEquals("李四", text.name)
        assertEquals("软件工程", text.major)
        assertEquals("2023", text.grade)
    }

    @Test
    fun courseDetailKeepsOnlyThisCourseAndBuildsTimesAndSeats() {
        // The array is wrapped in parentheses, which the parser must accept. The second record has
        // only a code, a day, a start period and a length, and still becomes a meeting.
        val json = """([
            {"kch":"CS101","kcm":"数据结构","jsm":"王*老师","xf":"3","xss":"60","bkskyl":"15",
             "id":{"kch":"CS101","kxh":"01","skxq":1,"skjc":3},"cxjc":2,"jxlm":"博学楼","jasm":"A201","zcsm":"1-16周","xqm":"龙湖校区"},
            {"kch":"CS101","id":{"skxq":3,"skjc":1},"cxjc":1,"jasm":"B105","xqm":"龙湖校区"}
        ])"""
        val d = CourseApiRepository.parseCourseDetail(json, "CS101")!!
        assertEquals("数据结构", d.courseName)
        // The asterisk in the teacher name is dropped.
        assertEquals("王老师", d.teacher)
        assertEquals("01", d.courseSequenceCode)
        assertEquals(2, d.scheduleList.size)
        assertEquals("星期一", d.scheduleList[0].dayOfWeek)
        // skjc 3 with cxjc 2 gives periods 3 to 4. The second record's cxjc 1 gives the single
        // period seen below.
        assertEquals("3-4节", d.scheduleList[0].periodRange)
        assertEquals("博学楼 A201", d.scheduleList[0].classroom)
        assertEquals("1节", d.scheduleList[1].periodRange)
        assertEquals("龙湖校区", d.campus)
        assertEquals(60, d.capacity)
        assertEquals(45, d.enrolled)   // no count given: capacity minus remaining seats

        // In an object with records, a record naming another course code is dropped.
        val other = """{"records":[{"kch":"XX9","kcm":"别的课"}]}"""
        // Rejected because the only record names another course code.
        assertNull(CourseApiRepository.parseCourseDetail(other, "CS101"))
        // An HTML page instead of JSON yields null rather than an exception.
        assertNull(CourseApiRepository.parseCourseDetail("<html>登录</html>", "CS101"))
    }

    @Test
    fun courseSearchJsonNeedsNameAndCodeAndGivesJwcIds() {
        val json = """{"records":[
            {"KCH":"CS101","KCM":"数据结构","KXH":"01","JSM":"王*","XF":"x","bkskrl":"50","bkskyl":"20","SKSJ":"1-16周 星期一 3-4节"},
            {"KCH":"","KCM":"无课程号"},
            {"KCH":"CS102","KCM":"算法","KXH":"","XF":"2.5"}
        ],"pageContext":{"totalCount":3}}"""
        val list = CourseApiRepository.parseJsonCourseList(json)
        // The record with an empty KCH is dropped. An empty KXH still yields an id, ending in the
        // underscore.
        assertEquals(listOf("jwc_CS101_01", "jwc_CS102_"), list.map { it.id })
        assertEquals(1f, list[0].credits)          // unreadable XF counts as 1 credit
        assertEquals(2.5f, list[1].credits)
        assertEquals("王", list[0].teacher)
        assertEquals(50, list[0].capacity)
        // Capacity comes from bkskrl (50). Enrolled is 50 minus the 20 remaining in bkskyl, giving
        // 30.
        assertEquals(30, list[0].enrolled)
        assertEquals("1-16周 星期一 3-4节", list[0].schedule)
        assertTrue(CourseApiRepository.parseJsonCourseList("not json").isEmpty())
    }

    @Test
    fun selectFailuresAreWordedByKind() {
        // Raw failures are mapped by kind: HTTP status, timeout, connection failure or blank.
        assertEquals("教务系统繁忙（HTTP 503）", CourseApiRepository.normalizeSelectFailure("HTTP 503"))
        assertEquals("网络超时，教务系统可能繁忙", CourseApiRepository.normalizeSelectFailure("connection timed out"))
        assertEquals("教务系统连接失败，请检查校园网/VPN", CourseApiRepository.normalizeSelectFailure("Failed to connect to host"))
        assertEquals("教务系统返回为空", CourseApiRepository.normalizeSelectFailure(" "))
        // Text matching none of the kinds passes through unchanged.
        assertEquals("已满", CourseApiRepository.normalizeSelectFailure("已满"))
    }

    @Test
    fun selectedEntriesAreUntrustedWhenTimetableHasCoursesButNoEntries() {
        val withCourse = MyTimetableParser.ParseResult(
            courses = listOf(com.peldalia.qiangke.data.model.MyCourse("数据结构", "CS101", "01")))
        // The timetable shows a course, yet "{}" yields no selected entries, so the result is
        // null: no entries to rely on.
        assertNull(CourseApiRepository.trustedSelectedEntries("{}", withCourse))
        val empty = MyTimetableParser.ParseResult(courses = emptyList())
        // With no courses in the timetable, an empty entry list is accepted as it is.
        assertEquals(emptyList<Any>(), CourseApiRepository.trustedSelectedEntries("{}", empty))
    }

    @Test
    fun newerStudentInfoWithoutCreditsKeepsKnownCredits() {
        val old = StudentInfo(name = "张三", completedCredits = 40.0, hasCredits = true, college = "计算机学院")
        // The newer info has hasCredits false and no college. The merge keeps the old credits and
        // college while taking the newer major.
        val merged = old.mergeWith(StudentInfo(name = "张三", major = "计算机科学与技术"))
        assertEquals(40.0, merged.completedCredits, 0.0)
        assertEquals("计算机学院", merged.college)
        assertEquals("计算机科学与技术", merged.major)
        assertTrue(merged.hasCredits)
    }
}
