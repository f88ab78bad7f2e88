/*
 * Runs the student teaching-evaluation flow over plain HTTP. It loads the index page to get a
 * session token, lists courses from a JSON search endpoint, downloads each course's questionnaire
 * page, fills in answers chosen automatically, and posts the filled form. The token read by
 * loadCoursesSync is kept in the shared indexToken field, so prepareSync works only after a list
 * load has succeeded in the same process. Each request sends the index page as Referer and uses
 * NetworkManager's shared client. In demo mode (per CourseRepository), listing, preparing and
 * submitting sleep briefly and return canned data without network access, and submitted demo
 * courses are remembered in memory.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.EvalCourse
import com.peldalia.qiangke.data.model.EvalQuestionnaire
import com.peldalia.qiangke.data.model.EvalRadioOption
import com.peldalia.qiangke.data.model.EvalRadioQuestion
import com.peldalia.qiangke.data.model.EvalTextQuestion
import com.peldalia.qiangke.data.model.PreparedEvaluation
import com.peldalia.qiangke.network.NetworkManager

import java.util.Random

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * 学期教学评价(教评)仓库。
 *
 * 流程:
 *   1. GET  /evaluation/index            → 提取 tokenValue(并设定 Referer)
 *   2. POST /teachingEvaluation/search    → 字段 optType / pagesize,data 视图列出评教课程
 *   3. POST /teachingEvaluation/evaluationPage(每门课一次) → 解析问卷页:token + 单选题 + 文本题
 *   4. POST /teachingEvaluation/assessment → 提交
 *
 * 全部走 okhttp 纯 HTTP。
 * 演示模式走假数据,不触网。
 *
 * 评分策略(见 [chooseOption]):每题按分值分档,多数选最高档,其余选次高档,档内随机。
 * 文本题从套话中随机选取。
 */
object EvaluationRepository {

    private const val TAG = "QiangKe-Eval"
    private const val BASE = "http://jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn:8118"
    private const val INDEX_URL = "$BASE/student/teachingEvaluation/evaluation/index"
    private const val SEARCH_URL =
        "$BASE/student/teachingEvaluation/teachingEvaluation/search?sf_request_type=ajax"
    private const val PAGE_URL = "$BASE/student/teachingEvaluation/teachingEvaluation/evaluationPage"
    private const val ASSESS_URL =
        "$BASE/student/teachingEvaluation/teachingEvaluation/assessment?sf_request_type=ajax"

    @Volatile
    private var indexToken: String? = null

    /**
     * Shared default source for chooseOption and pickText; callers of chooseOption can pass their
     * own Random to get repeatable picks.
     */
    private val random = Random()

    /**
     * loadCourses calls these on its background worker thread, not on the caller's thread, so UI
     * code must switch threads itself.
     */
    interface SvcCallback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    /** 评教课程列表加载结果。closed=true 表示评教开关关闭或未开放(无课可评)。 */
    data class EvalCourseList(val closed: Boolean, val courses: List<EvalCourse>)

    /** 一次提交的结果。 */
    data class EvalSubmitResult(val success: Boolean, val message: String)

    // ==================== 课程列表 ====================

    fun loadCourses(callback: SvcCallback<EvalCourseList>) {
        /**
         * Any exception from either branch becomes onError, including HTTP failures and an expired
         * login. The exception message is used, or a fallback text when it is null.
         */
        Thread {
            try {
                if (CourseRepository.isDemoMode) {
                    Thread.sleep(600)
                    callback.onLoaded(demoList())
                } else {
                    callback.onLoaded(loadCoursesSync())
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadCourses", e)
                callback.onError(e.message ?: "获取评教列表失败")
            }
        }.start()
    }

    /**
     * Blocking; call it off the main thread. The login-redirect check runs before the
     * closed-switch check, so an expired session is reported as an error rather than as a closed
     * evaluation.
     */
    fun loadCoursesSync(): EvalCourseList {
        // 1) 抓 index 页,拿 tokenValue + 判断评教开关
        val (indexCode, indexHtml) = httpGet(INDEX_URL)
        if (!ok(indexCode)) {
            throw Exception(if (indexCode == 302) "登录已过期" else "教评首页 HTTP $indexCode")
        }
        if (isRedirectToLogin(indexHtml)) throw Exception("登录已过期")
        // This check comes before token extraction, so a closed evaluation returns an empty list
        // and leaves indexToken as an earlier load set it.
        if (indexHtml.contains("评估开关已关闭") || indexHtml.contains("评教未开放") ||
            indexHtml.contains("未开放评估")
        ) {
            return EvalCourseList(closed = true, courses = emptyList())
        }
        val tk = extractToken(indexHtml)
        if (tk == null) {
            Log.w(TAG, "index 页未找到 tokenValue,长度=${indexHtml.length}")
        }
        // A missing token is only logged here. The failure shows up later, when prepareSync finds
        // indexToken null and throws.
        indexToken = tk

        // 2) POST search → JSON,课程在 data 数组中
        val (code, raw) = httpPost(SEARCH_URL, mapOf("optType" to "1", "pagesize" to "50"), INDEX_URL)
        if (!ok(code)) {
            throw Exception(if (code == 302) "登录已过期" else "评教课程列表 HTTP $code")
        }
        val courses = parseCourses(raw)
        val pending = courses.count { !it.evaluated }
        Log.d(TAG, "评教列表: ${courses.size} 门,待评 $pending")
        return EvalCourseList(closed = false, courses = courses)
    }

    /**
     * A body that is not a JSON object throws JSONException, which loadCourses reports through
     * onError. A missing "data" array gives an empty list. Records that are not objects, or whose
     * evaluationContent is blank, are skipped. A missing id or questionnaire object gives empty
     * strings for its fields instead of failing, and evaluated is true only when the trimmed
     * isEvaluated equals exactly "是".
     */
    fun parseCourses(body: String): List<EvalCourse> {
        val root = JSONObject(body)
        val arr = root.optJSONArray("data") ?: return emptyList()
        val out = mutableListOf<EvalCourse>()
        for (i in 0 until arr.length()) {
            val rec = arr.optJSONObject(i) ?: continue
            val id = rec.optJSONObject("id")
            val quest = rec.optJSONObject("questionnaire")
            val name = rec.optString("evaluationContent").trim()
            if (name.isEmpty()) continue
            out.add(
                EvalCourse(
                    courseName = name,
                    teacherName = rec.optString("evaluatedPeople").trim(),
                    courseSeqNo = id?.optString("coureSequenceNumber").orEmpty(),
                    evalContentNo = id?.optString("evaluationContentNumber").orEmpty(),
                    teacherNo = id?.optString("evaluatedPeople").orEmpty(),
                    questionnaireCode = quest?.optString("questionnaireNumber").orEmpty(),
                    questionnaireName = quest?.optString("questionnaireName").orEmpty(),
                    evaluated = rec.optString("isEvaluated").trim() == "是"
                )
            )
        }
        return out
    }

    // ==================== 准备答卷(下载问卷 → 解析+随机打分) ====================

    /**
     * 对一门课:pendingCount 作为 count 字段随问卷请求与提交表单一起发送。
     * 返回一份已填好答案、可直接提交的快照。
     */
    fun prepareSync(course: EvalCourse, pendingCount: Int): PreparedEvaluation {
        // In demo mode the form holds only optType and tokenValue, which submitSync never sends
        // because its demo branch returns first.
        if (CourseRepository.isDemoMode) {
            Thread.sleep(700)
            return PreparedEvaluation(
                courseKey = course.key,
                courseName = course.courseName,
                teacherName = course.teacherName,
                questionnaireName = course.questionnaireName,
                form = linkedMapOf(
                    "optType" to "submit",
                    "tokenValue" to "demo"
                )
            )
        }
        // Depends on an earlier loadCoursesSync having stored a token; without one, nothing is
        // sent.
        val tk = indexToken ?: throw Exception("教评会话 token 缺失,请先刷新列表")
        // linkedMapOf keeps insertion order, so httpPost encodes the fields in exactly this order.
        val payload = linkedMapOf(
            "count" to pendingCount.toString(),
            "evaluatedPeople" to course.teacherName,
            "evaluatedPeopleNumber" to course.teacherNo,
            "questionnaireCode" to course.questionnaireCode,
            "questionnaireName" to course.questionnaireName,
            "coureSequenceNumber" to course.courseSeqNo,
            "evaluationContentNumber" to course.evalContentNo,
            "evaluationContentContent" to course.courseName,
            "tokenValue" to tk
        )
        val (code, html) = httpPost(PAGE_URL, payload, INDEX_URL)
        if (!ok(code)) {
            throw Exception(if (code == 302) "登录已过期" else "问卷页 HTTP $code")
        }
        if (isRedirectToLogin(html)) throw Exception("登录已过期")
        val questionnaire = parseQuestionnaire(html)
            ?: throw Exception("问卷解析失败(未找到题目或 token): ${html.take(60)}")
        return PreparedEvaluation(
            courseKey = course.key,
            courseName = course.courseName,
            teacherName = course.teacherName,
            questionnaireName = questionnaire.title.ifBlank { course.questionnaireName },
            form = buildSubmitForm(questionnaire, pendingCount)
        )
    }

    /** 解析问卷页 HTML:提取 token、各单选题选项+分值、文本题控件。 */
    fun parseQuestionnaire(html: String): EvalQuestionnaire? {
        val soup = Jsoup.parse(html)
        // A page without a token is rejected even if it contains questions, because the submit
        // form cannot be built without it.
        val token = extractToken(html) ?: return null
        // Tries div.title, then the first h1, then the first h2, skipping empty texts. The result
        // is an empty string when none has text.
        val title = soup.selectFirst("div.title")?.text()?.trim()
            ?.ifEmpty { null }
            ?: soup.selectFirst("h1")?.text()?.trim()?.ifEmpty { null }
            ?: soup.selectFirst("h2")?.text()?.trim().orEmpty()
        val radioGroups = linkedMapOf<String, MutableList<EvalRadioOption>>()
        for (inp in soup.select("input[type=radio]")) {
            val rid = inp.attr("name")
            val value = inp.attr("value")
            if (rid.isEmpty() || value.isEmpty()) continue
            // The weight is the text after the last underscore: "4_0.8" gives 0.8 and "5_1" gives
            // 1.0. A value with no underscore is parsed whole, so "3" gives 3.0, and anything
            // non-numeric gives 0.0.
            val weight = value.substringAfterLast('_').toDoubleOrNull() ?: 0.0
            // 选项显示文字:优先所在单元格(<td>)的文字,其次 <label> 或父元素,最后兜底 value 本身。
            val optionText = optionLabel(inp)
            // Inputs are grouped by name in the order first seen, and each group becomes one
            // question whose options keep document order.
            radioGroups.getOrPut(rid) { mutableListOf() }
                .add(EvalRadioOption(value, optionText, weight))
        }
        val radioQuestions = radioGroups.map { (rid, opts) -> EvalRadioQuestion(rid, opts) }
        val textQuestions = soup.select("textarea[name]").mapNotNull { ta ->
            val name = ta.attr("name")
            if (name.isEmpty()) null
            else {
                // The label is the text of the first cell in the enclosing row, for example
                // "意见和建议" in the demo page; it is empty outside a table row. Only a field named
                // zgpj, in any case, is marked required.
                val row = ta.closest("tr")?.selectFirst("td")?.text()?.trim().orEmpty()
                EvalTextQuestion(name, row, isRequired = name.equals("zgpj", ignoreCase = true))
            }
        }
        // A page with a token but no radio or textarea fields also counts as a parse failure.
        if (radioQuestions.isEmpty() && textQuestions.isEmpty()) return null
        // Missing hidden fields become empty strings and are still posted that way by
        // buildSubmitForm.
        val qCode = soup.selectFirst("input[name=wjdm]")?.attr("value").orEmpty()
        val workerNo = soup.selectFirst("input[name=bprdm]")?.attr("value").orEmpty()
        val evalContent = soup.selectFirst("input[name=pgnr]")?.attr("value").orEmpty()
        return EvalQuestionnaire(title, token, qCode, workerNo, evalContent, radioQuestions, textQuestions)
    }

    /** 单选题一个选项的显示文字:最近的 <td> / <label> / 父元素的自身文字 → 其全部文字 → value。 */
    private fun optionLabel(input: Element): String {
        // The nearest td wins, so for "<td><input .../>优</td>" the own text is "优". Own text is
        // tried before full text so that nested markup does not pull in unrelated words.
        val cell = input.closest("td") ?: input.closest("label") ?: input.parent()
        val own = cell?.ownText()?.trim().orEmpty()
        if (own.isNotEmpty()) return own
        val txt = cell?.text()?.trim().orEmpty()
        if (txt.isNotEmpty()) return txt
        return input.attr("value")
    }

    /** 组装提交表单:tokenValue + questionnaireCode + 每道单选题所选选项 + 文本题。 */
    fun buildSubmitForm(q: EvalQuestionnaire, pendingCount: Int): LinkedHashMap<String, String> {
        // Answers are added after these base keys, so a question whose name equals a base key
        // would replace that value.
        val form = linkedMapOf(
            "optType" to "submit",
            "tokenValue" to q.tokenValue,
            "questionnaireCode" to q.questionnaireCode,
            "evaluationContent" to q.evaluationContent,
            "evaluatedPeopleNumber" to q.evaluatedPeopleNumber,
            "count" to pendingCount.toString()
        )
        for (radio in q.radioQuestions) {
            val chosen = chooseOption(radio)
            form[radio.name] = chosen.value
        }
        for (text in q.textQuestions) {
            form[text.name] = pickText(text)
        }
        return form
    }

    /** 把一题的分值分档,多在最高档随机,偶尔次高档。 */
    fun chooseOption(q: EvalRadioQuestion, rnd: Random = random): EvalRadioOption {
        // Options with equal weight form one tier, and tiers are sorted highest first. For demo
        // question 101 (weights 1.0, 0.8, 0.6), the 1.0 tier is picked with probability 0.8 and
        // the 0.8 tier otherwise, then one option is picked uniformly within that tier. With no
        // options, a blank option is returned, and its empty value is what gets submitted.
        val sorted = q.options.groupBy { it.weight }.entries.sortedByDescending { it.key }
        if (sorted.isEmpty()) return EvalRadioOption("", "", 0.0)
        // Because of short-circuiting, rnd.nextDouble is consumed only when at least two tiers
        // exist, so a single-tier question always takes tier 0.
        val topTier = if (sorted.size == 1 || rnd.nextDouble() < 0.8) sorted[0] else sorted[1]
        val opts = topTier.value
        return opts[rnd.nextInt(opts.size)]
    }

    private val overallTexts = listOf(
        "老师讲课认真负责,条理清晰,重点突出,课堂上收获很大。",
        "老师治学严谨,授课思路清晰,理论联系实际,讲解深入浅出。",
        "老师对待教学认真负责,语言生动,充分调动了大家的课堂积极性。",
        "老师上课幽默风趣,善于引导思考,课程内容充实,受益匪浅。",
        "老师专业功底扎实,讲解耐心细致,课堂气氛活跃,教学质量高。"
    )
    private val gainTexts = listOf(
        "通过这门课程,我掌握了扎实的专业知识,分析和解决问题的能力也有了提升。",
        "学习这门课后,我对本领域有了系统的认识,为后续课程打下了良好基础。",
        "课程案例贴近实际,学以致用,让我收获颇丰。",
        "老师的讲解让我开阔了视野,学会了从多角度思考问题。"
    )
    private val suggestTexts = listOf(
        "希望适当增加课堂互动和实践环节,让同学们更好地参与其中。",
        "建议多结合案例讲解,帮助理解抽象的理论知识。",
        "希望课程能引入更多前沿内容,进一步拓宽学生视野。",
        "暂时没有其他建议,希望老师继续保持现在的教学风格。"
    )

    /**
     * Suggestion keywords are checked first, so a label containing both "建议" and "收获" gets
     * suggestion text. In the demo page, "意见和建议" maps to suggestTexts and "总体评价(zgpj)" maps to
     * overallTexts.
     */
    private fun pickText(tq: EvalTextQuestion, rnd: Random = random): String {
        val label = tq.label
        val texts = when {
            "建议" in label || "意见" in label -> suggestTexts
            "收获" in label || "体会" in label -> gainTexts
            else -> overallTexts
        }
        return texts[rnd.nextInt(texts.size)]
    }

    // ==================== 提交 ====================

    fun submitSync(prepared: PreparedEvaluation): EvalSubmitResult {
        if (CourseRepository.isDemoMode) {
            Thread.sleep(600)
            // Recording the key makes demoList report this course as evaluated on the next load.
            demoEvaluatedKeys.add(prepared.courseKey)
            return EvalSubmitResult(true, "演示模式提交成功")
        }
        // Never throws: network and parsing exceptions become a failed result carrying the
        // exception message.
        return try {
            val (code, raw) = httpPost(ASSESS_URL, prepared.form, INDEX_URL)
            if (!ok(code)) return EvalSubmitResult(false, "提交 HTTP $code")
            if (isRedirectToLogin(raw)) return EvalSubmitResult(false, "登录已过期")
            parseSubmitResult(raw)
        } catch (e: Exception) {
            Log.e(TAG, "submitSync", e)
            EvalSubmitResult(false, e.message ?: "提交异常")
        }
    }

    /** 解析提交返回的 JSON:result/jg 为 success 或 msg/message 含“成功”即视为成功。 */
    fun parseSubmitResult(body: String): EvalSubmitResult {
        // A non-JSON reply is reported as a failure that quotes its first 60 characters.
        val obj = try {
            JSONObject(body)
        } catch (e: Exception) {
            return EvalSubmitResult(false, "返回异常: ${body.take(60)}")
        }
        // result falls back to jg, and msg falls back to message. For example,
        // {"result":"ok","msg":"保存成功"} still succeeds because msg contains "成功". When msg is
        // empty, a generic success or failure text is used.
        val result = obj.optString("result").ifEmpty { obj.optString("jg") }
        val msg = obj.optString("msg").ifEmpty { obj.optString("message") }
        val success = result == "success" || msg.contains("成功")
        return EvalSubmitResult(success, msg.ifEmpty { if (success) "提交成功" else "提交失败" })
    }

    // ==================== 演示数据 ====================

    private val demoEvaluatedKeys = mutableSetOf<String>()

    private val demoCourses = listOf(
        EvalCourse("高等数学(下)", "张明", "20240101", "1001", "2001", "WJ01", "理论课教学质量评价表", false),
        EvalCourse("大学英语(四)", "李华", "20240102", "1002", "2002", "WJ01", "理论课教学质量评价表", false),
        EvalCourse("数据结构", "王强", "20240103", "1003", "2003", "WJ02", "实践课教学质量评价表", false),
        EvalCourse("马克思主义基本原理", "赵敏", "20240104", "1004", "2004", "WJ01", "理论课教学质量评价表", true)
    )

    /**
     * Combines each course's static flag with the keys submitted in demo mode. This state lives
     * only in memory and is lost when the process ends.
     */
    private fun demoList(): EvalCourseList {
        val list = demoCourses.map { c ->
            val done = c.evaluated || demoEvaluatedKeys.contains(c.key)
            c.copy(evaluated = done)
        }
        return EvalCourseList(closed = false, courses = list)
    }

    /** 演示用问卷 HTML(内含 tokenValue + 几道单选 + zgpj 文本题)。 */
    fun demoQuestionnaireHtml(): String {
        // The HTML exercises each path of parseQuestionnaire: the token found by id, the title
        // from div.title, the hidden fields, two radio questions with three-tier and two-tier
        // weights, and two textareas that pick different text pools.
        return """<html><head><title>教学评价</title></head><body>
<div class="title">理论课教学质量评价表</div>
<input type="hidden" id="tokenValue" value="DEMO-TOKEN-123456"/>
<input type="hidden" name="wjdm" value="WJ01"/>
<input type="hidden" name="bprdm" value="2001"/>
<input type="hidden" name="pgnr" value="1001"/>
<table>
<tr><td>教学态度</td>
  <td><input type="radio" name="101" value="5_1"/>优</td>
  <td><input type="radio" name="101" value="4_0.8"/>良</td>
  <td><input type="radio" name="101" value="3_0.6"/>中</td>
</tr>
<tr><td>教学内容</td>
  <td><input type="radio" name="102" value="5_1"/>优</td>
  <td><input type="radio" name="102" value="4_0.8"/>良</td>
</tr>
<tr><td>总体评价(zgpj)</td><td><textarea name="zgpj"></textarea></td></tr>
<tr><td>意见和建议</td><td><textarea name="yjyj"></textarea></td></tr>
</table>
</body></html>"""
    }

    // ==================== HTTP 工具 ====================

    private fun httpGet(url: String, referer: String? = null): Pair<Int, String> {
        // Sends a fixed mobile-browser User-Agent, with the Referer only when one is given. The
        // whole body is read into a string, and a null body becomes an empty string.
        val req = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            .apply { if (referer != null) header("Referer", referer) }
            .get()
            .build()
        val resp = NetworkManager.httpClient.newCall(req).execute()
        return resp.code to (resp.body?.string().orEmpty())
    }

    private fun httpPost(url: String, form: Map<String, String>, referer: String? = null): Pair<Int, String> {
        // Fields are added in the map's iteration order, which is why the callers pass
        // LinkedHashMaps.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            .header("X-Requested-With", "XMLHttpRequest")
            .apply { if (referer != null) header("Referer", referer) }
            .post(body)
            .build()
        val resp = NetworkManager.httpClient.newCall(req).execute()
        return resp.code to (resp.body?.string().orEmpty())
    }

    /**
     * Detects a login redirect from markers in the body, since the login page can come back with a
     * 2xx status that ok() accepts.
     */
    private fun isRedirectToLogin(html: String) =
        html.contains("j_spring_cas_security_check") || html.contains("cas/login") || html.contains("login_psw.csp")

    // tokenValue: <input id="tokenValue" value="..."> 或 name="tokenValue",最后用正则兜底
    fun extractToken(html: String): String? {
        // Looks first for an input with id tokenValue, then for one with name tokenValue. Only
        // after both fail does it use a regex that finds "tokenValue" followed by a value
        // attribute in the same tag, whose captured value is returned untrimmed.
        val soup = Jsoup.parse(html)
        soup.selectFirst("input#tokenValue")?.attr("value")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        soup.selectFirst("input[name=tokenValue]")?.attr("value")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val m = Regex("""tokenValue[^>]*value\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)
        return m?.groupValues?.get(1)
    }

    /**
     * Only 2xx counts as success; redirects such as 302 fail, and callers turn 302 into an
     * expired-login message.
     */
    private fun ok(code: Int) = code in 200..299
}
