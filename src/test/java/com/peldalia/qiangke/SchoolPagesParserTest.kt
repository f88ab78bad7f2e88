/*
 * Pins down the rules of the readers of the course system's timetable page and JSON,
 * selected-course entries, plan-completion tree, credit summary and selection replies. Each test
 * calls a parser's static entry point on a hand-made string, with no network involved, while the
 * Robolectric runner provides the Android classes. The plan tree is built once in tree and shared
 * by the course and credit tests, so changing a node changes what both expect.
 */
package com.peldalia.qiangke

import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.util.CourseCategoryNormalizer.GENERAL_ED
import com.peldalia.qiangke.util.CourseCategoryNormalizer.MAJOR_DISC
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.PlanCompletionTreeParser
import com.peldalia.qiangke.util.SelectionResponseParser
import com.peldalia.qiangke.util.SelectionResponseParser.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the readers of the course system's timetable, plan-completion and selection replies, on small pages made for the tests. */
@RunWith(RobolectricTestRunner::class)
class SchoolPagesParserTest {

    @Test
    fun timetablePageGivesPlanCodeAndCallbackPath() {
        // The first option is a placeholder with an empty value.
        val opts = """<option value="">请选择</option><option value="2025-2026-2-1">春</option>"""
        // A selected option wins over earlier options that have a value.
        assertEquals("2026-2027-1-1", MyTimetableParser.extractPlanCode(
            """<select id="planCode">$opts<option value="2026-2027-1-1" selected>秋</option></select>"""))
        // No selected option: the first one with a value.
        assertEquals("2025-2026-2-1", MyTimetableParser.extractPlanCode("""<select id="planCode">$opts</select>"""))
        // Only a select with id planCode is read; one with name planCode gives null.
        assertNull(MyTimetableParser.extractPlanCode("""<select name="planCode">$opts</select>"""))
        // The segment read is the one between thisSemesterCurriculum and ajaxStudentSchedule in
        // the page's $.post call; ${'$'} writes a literal dollar in the raw string.
        val dyn = MyTimetableParser.extractDynPath("""${'$'}.post("/student/courseSelect/thisSemesterCurriculum/a1B2/ajaxStudentSchedule/past/callback")""")
        assertEquals("a1B2", dyn)
        // The path is rebuilt around the segment without its leading slash.
        assertEquals("student/courseSelect/thisSemesterCurriculum/a1B2/ajaxStudentSchedule/past/callback",
            MyTimetableParser.schedulePostPath(dyn!!))
    }

    @Test
    fun timetableJsonMergesClassesAndReadsWeeks() {
        // Session 3 with 2 continuing gives periods 3 to 4; in classWeek, character n stands for
        // week n, so '0101000000' means weeks 2 and 4.
        val place = """{"classDay":1,"classSessions":3,"continuingSession":2,"classWeek":"0101000000","campusName":"东区","teachingBuildingName":"一号楼","classroomName":"302"}"""
        val course = """{"id":{"coureNumber":"CS1","coureSequenceNumber":"01"},"courseName":"编译原理","unit":"2.5","timeAndPlaceList":[$place]}"""
        // A second record of the same number and sequence repeats the first place, adds a
        // Wednesday slot given only as text and with no continuing count (period 5 to 5), and a
        // slot on day 8.
        val other = """{"id":{"coureNumber":"CS1","coureSequenceNumber":"01"},"courseName":"编译原理","timeAndPlaceList":[$place,
            {"classDay":3,"classSessions":5,"weekDescription":"1-6周单周","classroomName":"401"},{"classDay":8,"classSessions":1}]}"""
        // A course without a name takes its course number as its name.
        val noName = """{"id":{"coureNumber":"PE9","coureSequenceNumber":"02"},"timeAndPlaceList":[]}"""
        // Courses from every dateList group are read and merged by course number and sequence.
        val r = MyTimetableParser.parseScheduleJson("""{"dateList":[{"selectCourseList":[$course,$noName]},{"selectCourseList":[$other]}]}""")
        assertNull(r.errorMessage)
        assertEquals(listOf("编译原理", "PE9"), r.courses.map { it.name })
        val c = r.courses[0]
        assertEquals(2.5f, c.credits)
        // The same class twice gives one course; its identical slot once, day 8 dropped.
        assertEquals(listOf(Triple(1, 3, 4), Triple(3, 5, 5)), c.slots.map { Triple(it.day, it.startPeriod, it.endPeriod) })
        assertEquals(setOf(2, 4), c.slots[0].weeks)          // bitmask
        assertEquals(setOf(1, 3, 5), c.slots[1].weeks)       // text, odd weeks only
        assertEquals("东区 一号楼 302", c.location)          // the first record's places
        assertEquals("东区", c.campus)
        // An error message stops the reading.
        val err = MyTimetableParser.parseScheduleJson("""{"errorMessage":"页面已过期","dateList":[{"selectCourseList":[$course]}]}""")
        assertEquals("页面已过期", err.errorMessage); assertTrue(err.courses.isEmpty())
        // Input that isn't JSON gives an error message and no exception.
        assertTrue(MyTimetableParser.parseScheduleJson("<html>").errorMessage!!.isNotEmpty())
    }

    @Test
    fun selectedEntriesKeepTheFirstRecordWithAStatus() {
        // The first A1 record has no status; of the two that do, 002 comes first.
        val json = """{"dateList":[{"selectCourseList":[
            {"id":{"coureNumber":"A1","coureSequenceNumber":"01"}},
            {"id":{"coureNumber":"A1","coureSequenceNumber":"01"},"selectCourseStatusCode":"002","selectCourseStatusName":"待筛选"},
            {"id":{"coureNumber":"A1","coureSequenceNumber":"01"},"selectCourseStatusCode":"001"},
            {"coureNumber":"B2","selectCourseStatusName":"选中"}]}]}"""
        val e = MyTimetableParser.parseSelectedEntries(json).associateBy { it.key }
        // Status 002 doesn't count as selected.
        assertEquals("002", e.getValue("A1@01").statusCode); assertFalse(e.getValue("A1@01").isSelected)
        // A course number at the top level with no sequence gives the key 'B2@'; the status name
        // marks it selected.
        assertTrue(e.getValue("B2@").isSelected)
        // Unreadable input gives an empty list.
        assertTrue(MyTimetableParser.parseSelectedEntries("oops").isEmpty())
    }

    /**
     * Builds one zNodes entry: pId links a node to its parent, '-1' for a top group, and icon
     * carries the pass or fail face.
     */
    private fun node(id: String, pId: String, name: String, icon: String = "") =
        """{"flagId":"f$id","flagType":"kc","icon":"$icon","iconOpen":"","id":"$id","level":"","name":"$name","opened":"false","pId":"$pId"}"""

    /**
     * Nodes 1 to 5 are groups with their minimum and passed credits in the name, nodes 11 to 18
     * are courses, and the list is wrapped in the script that sets zNodes.
     */
    private val tree = listOf(
        node("1", "-1", "通识通修课程(最低修读学分:10,通过学分:4)"),
        node("2", "1", "通识选修(最低修读学分:4,通过学分:2)"),
        node("3", "-1", "公共基础课程(最低修读学分:6,通过学分:2)"),
        node("4", "-1", "学科专业课程(最低修读学分:20)"),
        node("5", "-1", "其他(最低修读学分:2)"),
        node("11", "2", "[GE100]大学语文[2学分](已修读及格,85(20250115))", "fa fa-smile-o green"),
        node("12", "3", "[MA100]线性代数[3学分](已修读未及格,52(20250115))", "fa fa-frown-o red"),
        node("13", "4", "[CS100]离散数学[4学分](尚未修读)", "fa fa-meh-o light-grey"),
        node("14", "4", "[CS100]离散数学[4学分](已修读及格)", "fa fa-smile-o green"),
        node("15", "5", "[XX100]社会实践[1学分]"),
        node("16", "4", "X[1学分]"),
        node("17", "4", "[PE100]体育[1学分](成绩:不及格)"),
        node("18", "4", "[PE200]游泳[1学分]", "fa fa-frown-o red"),
    ).joinToString(",", "<script>var zNodes = [", "];</script>")

    @Test
    fun planTreeGivesCoursesUnderTheirTopCategory() {
        val courses = PlanCompletionTreeParser.parse(tree).associateBy { it.code }
        assertEquals(setOf("GE100", "MA100", "CS100", "PE100", "PE200"), courses.keys)   // unknown group and one-letter names dropped
        val ge = courses.getValue("GE100")
        // The score is the number after the status word.
        assertEquals(listOf("大学语文", GENERAL_ED, "85"), listOf(ge.name, ge.category, ge.score))
        assertEquals(2f, ge.credits); assertTrue(ge.passed)
        val ma = courses.getValue("MA100")
        // MA100 sits under group 3 and is still GENERAL_ED, the category its top group maps to.
        assertTrue(ma.failed && !ma.passed); assertEquals(GENERAL_ED, ma.category)
        // A negated grade word is no pass; a fail icon alone marks the course failed.
        assertFalse(courses.getValue("PE100").passed)
        assertTrue(courses.getValue("PE200").failed)
        // A passed record of the same course replaces the unpassed one.
        assertTrue(courses.getValue("CS100").passed); assertEquals(MAJOR_DISC, courses.getValue("CS100").category)
    }

    @Test
    fun groupCreditsAndTheCreditSummaryCountTopGroupsOnly() {
        // Top groups of the same category add up: groups 1 and 3 give 10 + 6 = 16 minimum and 4 +
        // 2 = 6 passed; group 4 has no passed figure, so 0.0; group 2 isn't a top group, and group
        // 5 is left out.
        val groups = PlanCompletionTreeParser.parseGroupCredits(tree)
        assertEquals(listOf(PlanCompletionTreeParser.GroupCredit(GENERAL_ED, 16.0, 6.0),
            PlanCompletionTreeParser.GroupCredit(MAJOR_DISC, 20.0, 0.0)), groups)

        val page = """<html><body><p>2022级软件工程本科培养方案</p><p>150 总学分 12 总门数 已修读及格7门 1 完成修读课组个数 3 未完成修读课组个数</p>
            <table><tr><th>学年学期</th><th>已修读学分</th></tr><tr><td>2022-2023-1</td><td>1,5</td></tr><tr><td>2022-2023-2</td><td>-</td></tr>
            <tr><td>2023-2024-1</td><td>12.5</td></tr></table>$tree</body></html>"""
        val c = CourseApiRepository.parseCreditProgress(page)
        // Taken from the number before 总学分 on the summary line.
        assertEquals(150.0, c.target, 0.0)
        assertEquals(38.0, c.minCredits, 0.0)              // top groups only: 10 + 6 + 20 + 2
        assertEquals(27.5, c.completed, 0.0)               // "1,5" reads as 15, "-" is skipped
        // The group total is the finished groups plus the unfinished ones: 1 + 3 = 4.
        assertEquals(listOf(12, 7, 1, 4), listOf(c.totalCourses, c.passedCourses, c.groupCompleted, c.groupTotal))
        assertEquals("2022级软件工程本科培养方案", c.planName)
        // Category done credits: the group's own figure, else the passed plan courses of it.
        assertEquals(listOf(6.0, 4.0), c.categoryCredits.map { it.done })
        // A page with no summary and no tree has no data.
        assertFalse(CourseApiRepository.parseCreditProgress("<html><body>无</body></html>").hasData)
    }

    @Test
    fun selectionRepliesAreReadBySpecificReasonFirst() {
        fun s(body: String) = SelectionResponseParser.parse(body).status
        // Specific reasons are matched before success words, so a reply saying 选课成功 and then 名额已满
        // is FULL.
        assertEquals(Status.FULL, s("<p>选课成功？不，名额已满</p>"))
        assertEquals(Status.CONFLICT, s("与已选课程上课时间冲突"))
        assertEquals(Status.ALREADY_SELECTED, s("你已经选过该课程"))
        // success false makes it a failure even when msg reads as success.
        assertEquals(Status.FAILURE, s("""{"success": false, "msg": "操作成功"}"""))
        // 选课不成功 contains 成功 yet is a failure, so the negated form is matched first.
        assertEquals(Status.FAILURE, s("选课不成功"))
        assertEquals(Status.SUCCESS, s("""{"code":0}"""))
        assertEquals(Status.SUCCESS, s("<div>提交成功</div>"))
        // A reply matching no rule gets this fixed message.
        assertEquals("教务系统返回了未识别的结果", SelectionResponseParser.parse("排队中").message)
    }
}
