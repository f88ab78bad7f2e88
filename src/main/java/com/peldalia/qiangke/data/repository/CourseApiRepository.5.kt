package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.CategoryCredit
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.InfoPageParser
import com.peldalia.qiangke.util.PlanCompletionTreeParser
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object CourseApiRepository {

    /** 页面请求结果回调 */
    private interface FallbackCallback<T> {
        fun onFinalError(msg: String)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onSuccess(body: T)
    }

    /** 学生信息获取回调 */
    interface StudentInfoCallback {
        fun onInfoLoaded(info: StudentInfo)
        fun onError(message: String)
    }

    /**
     * 从学籍页补充学院字段。
     * 优先请求主页面侧边栏中学籍信息菜单的链接；
     * 找不到则直接请求 "student/rollManage/rollInfo/index"。
     */
    private fun enrichCollegeFromInfoPage(
        svc: JwcWebService,
        planHtml: String,
        info: StudentInfo,
        callback: StudentInfoCallback,
    ) {
        // 从主页面侧边栏提取学籍信息链接
        val rollInfoHref = run {
            (try {
                Jsoup.parse(planHtml).select("a").firstNotNullOfOrNull { el ->
                    val txt = el.text().trim()
                    if (txt.contains("学籍信息") || txt == "学生学籍信息") {
                        // Empty, "#" and javascript links are rejected because they are not
                        // fetchable page paths. The next matching anchor is tried instead.
                        el.attr("href").trim().takeIf { href ->
                            href.isNotEmpty() && !href.contains("#") && !href.contains("javascript")
                        }
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }).orEmpty()
        }
        val hint = "菜单中的学籍链接: $rollInfoHref"
        Log.d("QiangKe-JWC", hint)

        // 请求指定路径的页面，成功时交给 onHtml 处理，失败时按原信息回调
        val loadPage: (String, String, (String) -> Unit) -> Unit = { path, label, onHtml ->
            doCall(svc.getPage(path), label).execute(object : FallbackCallback<ResponseBody> {
                override fun onSuccess(body: ResponseBody) = onHtml(body.string())
                // Any failure still delivers the original info. Enrichment never turns into an
                // error, so the caller receives exactly one onInfoLoaded.
                override fun onHttpRedirect() = callback.onInfoLoaded(info)
                override fun onNeedVPNAuth() = callback.onInfoLoaded(info)
                override fun onFinalError(msg: String) = callback.onInfoLoaded(info)
            })
        }

        // 解析学籍页，原信息学院为空时用页面中的学院补充
        val parseAndMerge: (String) -> Unit = { html ->
            val parsed = parseStudentInfo(html, info.studentId)
            callback.onInfoLoaded(info.copy(college = info.college.ifEmpty { parsed.college }))
        }

        // 有菜单链接则请求该链接，否则请求标准路径
        if (rollInfoHref.isNotEmpty()) {
            val path = rollInfoHref.substringAfter("8080/").substringAfter(".edu.cn/").removePrefix("/")
            loadPage(path, "学籍页(菜单)", parseAndMerge)
        } else {
            loadPage("student/rollManage/rollInfo/index", "学籍页", parseAndMerge)
        }
    }

    /**
     * 降级链路：选课中心页 → 学籍页 → 课表页，逐级尝试提取学院字段。
     */
    private fun fallbackToSelect(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        // Chain order is course-selection page, then roll page, then curriculum page. Every
        // failure moves on to the next step with the same credits, and onError is reachable only
        // from the last step.
        doCall(svc.getCourseSelectPage(), "选课页").execute(object : FallbackCallback<ResponseBody> {
            override fun onSuccess(body: ResponseBody) {
                val enriched = parseStudentInfo(body.string(), studentId)
                // 合并已有学分信息；学院有值则直接回调
                val baseInfo = enriched.withCredits(credits)
                // A college from the selection page ends the chain here. Otherwise the roll page
                // is tried, even though this page parsed successfully.
                if (baseInfo.college.isNotEmpty()) {
                    callback.onInfoLoaded(baseInfo)
                } else {
                    // 选课页 HTML 中也无学院，尝试学籍页
                    fallbackToCurriculum(svc, studentId, credits, callback)
                }
            }
            override fun onHttpRedirect() {
                fallbackToCurriculum(svc, studentId, credits, callback)
            }
            override fun onNeedVPNAuth() {
                fallbackToCurriculum(svc, studentId, credits, callback)
            }
            override fun onFinalError(msg: String) {
                fallbackToCurriculum(svc, studentId, credits, callback)
            }
        })
    }

    private fun fallbackToCurriculum(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        doCall(svc.getStudentInfoPage(), "学籍页").execute(object : FallbackCallback<ResponseBody> {
            override fun onSuccess(body: ResponseBody) {
                // A successful roll page is final, even if its college is empty. The curriculum
                // page is tried only when the request fails.
                val enriched = parseStudentInfo(body.string(), studentId)
                callback.onInfoLoaded(enriched.withCredits(credits))
            }
            override fun onHttpRedirect() {
                fallbackToCurriculumPage(svc, studentId, credits, callback)
            }
            override fun onNeedVPNAuth() {
                fallbackToCurriculumPage(svc, studentId, credits, callback)
            }
            override fun onFinalError(msg: String) {
                fallbackToCurriculumPage(svc, studentId, credits, callback)
            }
        })
    }

    private fun fallbackToCurriculumPage(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        doCall(svc.getCourseCurriculumPage(), "课表页").execute(object : FallbackCallback<ResponseBody> {
            override fun onSuccess(body: ResponseBody) {
                val enriched = parseStudentInfo(body.string(), studentId)
                callback.onInfoLoaded(enriched.withCredits(credits))
            }
            override fun onHttpRedirect() {
                // Redirect and VPN-auth outcomes get a login hint. Only a final error passes its
                // own message through.
                callback.onError("无法加载学生信息页面，请检查是否已登录教务系统")
            }
            override fun onNeedVPNAuth() {
                callback.onError("无法加载学生信息页面，请检查是否已登录教务系统")
            }
            override fun onFinalError(msg: String) {
                callback.onError(msg)
            }
        })
    }

    /**
     * 解析学生信息页面 HTML，委托给 [InfoPageParser] 处理。
     *
     * @param html 页面原始 HTML。
     * @param studentId 当前学号。
     */
    private fun parseStudentInfo(html: String, studentId: String): StudentInfo {
        val info = InfoPageParser.parseStudentInfo(html, studentId)
        Log.d("QiangKe-JWC", "解析姓名=${info.name} 专业=${info.major} 年级=${info.grade} 学院=${info.college}")
        return info
    }

    /** 提取通用"标签→值"关联文本（复用 InfoPageParser 的实现）。 */
    private fun extractByLabelOrRow(doc: Document, label: String): String {
        return InfoPageParser.parseLabeledValue(doc, label)
    }

    /** 将学分信息合并到 StudentInfo；无学分数据时原样返回。 */
    private fun StudentInfo.withCredits(c: CreditInfo): StudentInfo {
        // Without credit data, the parsed page info is returned untouched, so credit fields keep
        // whatever the parser produced.
        if (!c.hasData) return this
        return copy(
            completedCredits = c.completed,
            targetCredits = c.target,
            graduationCredits = c.minCredits,
            requiredGraduationCredits = c.requiredCredits,
            categoryCredits = c.categoryCredits,
            creditDataAvailable = true,
            planName = c.planName,
            planTotalCourses = c.totalCourses,
            planPassedCourses = c.passedCourses,
            planGroupCompleted = c.groupCompleted,
            planGroupTotal = c.groupTotal,
            planCourses = c.planCourses,
        )
    }

    /**
     * 解析培养方案完成情况页面：
     * 1. 总学分：从 body text 中提取 "{数字}{空格}总学分"
     * 2. 毕业最低学分：累计名称含 "最低修读学分" 的顶层课组节点的最低学分
     * 3. 课程清单：优先从课程树提取，为空时从页面表格提取
     */
    private fun parseCreditProgress(html: String): CreditInfo {
        return try {
            val doc = Jsoup.parse(html)
            val bodyText = doc.body()?.text() ?: ""

            Log.d("QiangKe-JWC", "===== 学分完成情况 原始文本(前3000) =====")
            // Only the first 3000 characters are logged, to keep log lines bounded.
            Log.d("QiangKe-JWC", bodyText.take(3000))

            // 总学分
            val total = Regex("""([\d.]+)\s*总学分""").find(bodyText)?.let {
                // "[\d.]+" can capture something like "1.2.3", which does not parse and counts as
                // 0.0.
                val v = it.groupValues[1].toDoubleOrNull() ?: 0.0
                Log.d("QiangKe-JWC", "解析总学分=$v")
                v
            } ?: 0.0

            // 匹配 JSON 树节点，分组依次为 id、name、pId
            val nodePattern = Regex(
                """\{"flagId":"[^"]*","flagType":"[^"]*","icon":"","iconOpen":"","id":"(\d+)","level":"","name":"(.*?)","opened":"[^"]*","pId":"(-?\d+)"""",
            )

            class Node(val id: Int, val pId: Int, val name: String, val hasCreditText: Boolean)

            // 从 JSON 树提取名称含"最低修读学分"的课组节点，
            // 只累计父节点不在这些节点中的顶层课组，避免与子课组重复计入。
            val labelRegex = Regex("""^([^（(]*)""")
            // Runs over the raw HTML, not the body text, because the JSON tree nodes are not part
            // of the visible text.
            val nodes = nodePattern.findAll(html)
                .filter { it.groupValues[2].contains("最低修读学分") }
                .map {
                    Node(
                        id = it.groupValues[1].toInt(),
                        pId = it.groupValues[3].toInt(),
                        name = it.groupValues[2],
                        hasCreditText = it.groupValues[2].contains("最低修读学分"),
                    )
                }.toList()
            val nodeIds = nodes.map { it.id }.toSet()
            // Only groups whose parent is not itself a matched group are summed. For example,
            // group id 1 (pId -1, minimum 100) and its child id 2 (pId 1, minimum 20) give 100,
            // not 120.
            val topNodes = nodes.filter { it.pId !in nodeIds }
            val minCredits = topNodes.sumOf { node ->
                val m = Regex("""最低修读学分[:：]\s*([\d.]+)""").find(node.name) ?: return@sumOf 0.0
                val v = m.groupValues[1].toDoubleOrNull() ?: return@sumOf 0.0
                val label = labelRegex.find(node.name)?.groupValues?.get(1)?.trim() ?: "?"
                Log.d("QiangKe-JWC", "课组[$label] 最低学分=$v")
                v
            }
            Log.d("QiangKe-JWC", "毕业最低学分(顶层课组合计)=$minCredits")

            // 课程总数
            val totalCourses = Regex("""(\d+)\s*总门数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // 已通过课程数
            val passedCourses = Regex("""及格(\d+)门""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // 完成修读课组个数
            val groupCompleted = Regex("""(\d+)\s*完成修读课组个数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val groupIncomplete = Regex("""(\d+)\s*未完成修读课组个数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // A missing count is taken as 0. For example, 5 completed and 3 incomplete groups give
            // 8.
            val groupTotal = groupCompleted + groupIncomplete

            // 方案名称
            val planName = Regex("""(\d{4}级.+?本科培养方案)""").find(bodyText)?.groupValues?.get(1)?.trim() ?: ""

            // 已修读学分：解析指导性教学计划表格的"已修读学分"列
            val completed = doc.select("table").firstOrNull { tbl ->
                tbl.select("tr").firstOrNull()?.text()?.contains("已修读学分") == true
            }?.let { tbl ->
                val headers = tbl.select("tr").firstOrNull()?.select("th, td")
                    ?.map { it.text().trim() } ?: emptyList()
                val creditIdx = headers.indexOfFirst { it.contains("已修读学分") }
                Log.d("QiangKe-JWC", "指导计划表头=$headers  已修读学分列=$creditIdx")
                // With no credit column, the table contributes 0.0 instead of guessing a column.
                if (creditIdx < 0) return@let 0.0
                var sum = 0.0
                // drop(1) skips the header row. Rows shorter than the column index and non-numeric
                // cells are skipped, and commas are stripped, so "1,5" parses as 15.
                tbl.select("tr").drop(1).forEach { row ->
                    val cells = row.select("td")
                    if (cells.size > creditIdx) {
                        cells[creditIdx].text().replace(",", "").toDoubleOrNull()?.let {
                            sum += it
                            Log.d("QiangKe-JWC", "  学期已修读学分=$it")
                        }
                    }
                }
                sum
            } ?: 0.0
            Log.d("QiangKe-JWC", "解析已修读学分合计=$completed")

            // 课程清单：优先课程树，为空时解析页面表格
            val treeGroups = PlanCompletionTreeParser.parse(html)
            // The page table is parsed only when the course tree yields no groups.
            val planCourses2 = if (treeGroups.isNotEmpty()) treeGroups else parsePlanCourses(doc)

            // 各课组学分：已修学分取 parseGroupCredits 的结果，为 0 时按课程清单中已通过课程累计；
            // 最低学分取 parseGroupCredits 的结果
            val headerCredits = PlanCompletionTreeParser.parseGroupCredits(html)

            // A zero passed value from the header falls back to the passed courses of that
            // category. For example, passed courses worth 2 and 3 credits give 5. Categories with
            // both minimum and done at 0 are dropped.
            val categoryCredits = headerCredits.map { hc ->
                val done = if (hc.passed > 0) hc.passed
                           else planCourses2.filter { it.category == hc.category && it.passed }
                                .sumOf { it.credits.toDouble() }
                CategoryCredit(hc.category, done, hc.min)
            }.filter { it.total > 0 || it.done > 0 }

            // hasData is true only if a total credit or at least one course was found. Otherwise
            // withCredits ignores this result.
            CreditInfo(
                completed = completed,
                target = total,
                minCredits = minCredits,
                planName = planName,
                totalCourses = totalCourses,
                passedCourses = passedCourses,
                groupCompleted = groupCompleted,
                groupTotal = groupTotal,
                planCourses = planCourses2,
                categoryCredits = categoryCredits,
                hasData = total > 0 || planCourses2.isNotEmpty(),
            )
        } catch (e: Exception) {
            // Any parse exception yields a default CreditInfo, so a malformed page never breaks
            // the student-info chain.
            Log.e("QiangKe-JWC", "解析学分完成情况异常: ${e.message}")
            CreditInfo()
        }
    }

}
