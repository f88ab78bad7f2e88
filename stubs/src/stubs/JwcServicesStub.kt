/* Stand-in for the course system's (JWC) service pages: term scores, exams, training plan and teaching evaluation.
 * Exam dates are seeded relative to today. */
package stubs

import java.time.LocalDate
import java.util.UUID

object JwcServicesStub {

    data class Score(val term: String, val code: String, val name: String, val credits: String, val type: String,
                     val examType: String, val score: String, val makeup: String)
    data class Exam(val kind: String, val course: String, val date: String, val time: String, val location: String)
    data class Eval(val contentNo: String, val seqNo: String, val teacherNo: String, val course: String, val teacher: String,
                    val qCode: String, val qName: String, var evaluated: Boolean)

    private var scores = listOf<Score>()
    private var exams = listOf<Exam>()
    private var planTitle = ""
    private var evals = listOf<Eval>()
    private var scoreToken = ""
    private var indexToken = ""
    /** Questionnaire page token → the course it was issued for. */
    private val pageTokens = mutableMapOf<String, Eval>()

    private fun token() = UUID.randomUUID().toString().replace("-", "").take(16)

    init { reset() }

    @Synchronized
    fun reset() {
        val lines = StubServer.data("jwc-services.txt").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
        scores = lines.filter { it[0] == "score" }.map { Score(it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8]) }
        exams = lines.filter { it[0] == "exam" }.map { Exam(it[1], it[2], LocalDate.now().plusDays(it[3].toLong()).toString(), it[4], it[5]) }
        planTitle = lines.first { it[0] == "plan" }[1]
        evals = lines.filter { it[0] == "eval" }.map { Eval(it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8] == "是") }
        scoreToken = token(); indexToken = token(); pageTokens.clear()
    }

    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    /** Answers the service pages; false when [ex] is not one of them. */
    @Synchronized
    fun handle(ex: StubExchange): Boolean {
        // Without a course-system session the page is left to JwcStub, which sends it to the CAS login.
        if (JwcStub.studentOf(ex) == null) return false
        val p = ex.path
        when {
            p == "/student/integratedQuery/scoreQuery/allTermScores/index" -> ex.html(
                """<html><body><script>var url = "/student/integratedQuery/scoreQuery/$scoreToken/allTermScores/data";</script></body></html>"""
            )
            p == "/student/integratedQuery/scoreQuery/$scoreToken/allTermScores/data" && ex.method == "POST" -> {
                val rows = scores.filter { it.term == ex.form["zxjxjhh"] }.map { s ->
                    listOf("", s.term, s.code, "01", s.name, "", s.credits, "", s.type, s.examType, s.score, "", s.makeup)
                        .joinToString(",", "[", "]") { q(it) }
                }
                ex.json("""{"list":{"pageContext":{"totalCount":${rows.size}},"records":[${rows.joinToString(",")}]}}""")
            }
            p == "/student/examinationManagement/examPlan/index" -> ex.html("<html><body>考试安排</body></html>")
            p == "/student/examinationManagement/examPlan/detail" -> {
                val from = ex.query["start"] ?: ""; val to = ex.query["end"] ?: "9999"
                val list = exams.filter { it.kind == "school" && it.date >= from && it.date <= to }
                ex.json(list.joinToString(",", "[", "]") { """{"title":${q("${it.course}\n${it.time}\n${it.location}")},"start":${q(it.date)}}""" })
            }
            p == "/student/examinationManagement/othersExamPlan/queryScores" && ex.method == "POST" -> {
                val rows = exams.filter { it.kind == "other" }.map { e ->
                    listOf("", ex.form["zxjxjhh"] ?: "", e.course, "", e.date, e.time, e.location, "")
                        .joinToString(",", "[", "]") { q(it) }
                }
                ex.json("""{"list":{"records":[${rows.joinToString(",")}]}}""")
            }
            p == "/main/showPyfaInfo" -> ex.json("""{"data":[[${q(planTitle)},"",""]]}""")
            p == "/student/teachingEvaluation/evaluation/index" -> ex.html(
                """<html><body><input type="hidden" id="tokenValue" value="$indexToken"/>学生评教</body></html>"""
            )
            p == "/student/teachingEvaluation/teachingEvaluation/search" && ex.method == "POST" -> {
                val data = evals.joinToString(",") { e ->
                    """{"id":{"coureSequenceNumber":${q(e.seqNo)},"evaluationContentNumber":${q(e.contentNo)},"evaluatedPeople":${q(e.teacherNo)}},""" +
                        """"questionnaire":{"questionnaireNumber":${q(e.qCode)},"questionnaireName":${q(e.qName)}},""" +
                        """"evaluationContent":${q(e.course)},"evaluatedPeople":${q(e.teacher)},"isEvaluated":${q(if (e.evaluated) "是" else "否")}}"""
                }
                ex.json("""{"data":[$data]}""")
            }
            p == "/student/teachingEvaluation/teachingEvaluation/evaluationPage" && ex.method == "POST" -> {
                val e = evals.firstOrNull { it.contentNo == ex.form["evaluationContentNumber"] && it.teacherNo == ex.form["evaluatedPeopleNumber"] }
                if (ex.form["tokenValue"] != indexToken || e == null) { ex.html("<html><body>页面已过期</body></html>"); return true }
                val tk = token()
                pageTokens[tk] = e
                ex.html("""<html><body><div class="title">${e.qName}</div>
<input type="hidden" id="tokenValue" value="$tk"/>
<input type="hidden" name="wjdm" value="${e.qCode}"/><input type="hidden" name="bprdm" value="${e.teacherNo}"/><input type="hidden" name="pgnr" value="${e.contentNo}"/>
<table>
<tr><td>教学态度</td><td><input type="radio" name="101" value="5_1"/>优</td><td><input type="radio" name="101" value="4_0.8"/>良</td></tr>
<tr><td>教学内容</td><td><input type="radio" name="102" value="5_1"/>优</td><td><input type="radio" name="102" value="4_0.8"/>良</td></tr>
<tr><td>总体评价</td><td><textarea name="zgpj"></textarea></td></tr>
</table></body></html>""")
            }
            p == "/student/teachingEvaluation/teachingEvaluation/assessment" && ex.method == "POST" -> {
                val e = pageTokens.remove(ex.form["tokenValue"])
                when {
                    e == null -> ex.json("""{"result":"error","msg":"页面已过期，请刷新后重试"}""")
                    listOf("101", "102", "zgpj").any { ex.form[it].isNullOrBlank() } -> ex.json("""{"result":"error","msg":"请完成所有题目"}""")
                    else -> { e.evaluated = true; ex.json("""{"result":"success","msg":"评估成功"}""") }
                }
            }
            else -> return false
        }
        return true
    }
}
