/*
 * Stand-in for the school's course system (JWC, jwcxk2; directly or through the WebVPN host name):
 * the CAS ticket check that opens a session (JSESSIONID), the course search with seats and the
 * per-class detail, the three selection pools, select (takes a seat, puts the class in my timetable;
 * refuses a full class, a time conflict, a course already chosen, a stale token) and quit (gives the
 * seat back), this term's timetable (planCode page + dynamic callback path), the plan-completion page
 * (student, credits, course tree), the roll page, the instruction-plan credits, academic info, the
 * section times. Pages behind the VPN host name also need a signed-in VPN session. The service pages
 * (scores, exams, plan, evaluation) are JwcServicesStub's. Seeds: stubs/data/school-accounts.txt,
 * jwc-terms.txt, jwc-courses.txt, jwc-timetable.txt, jwc-plan.txt.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID

object JwcStub : StubHandler {
    override val hosts = listOf("jwcxk2.aufe.edu.cn", "jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn")

    /** The term open for selection. */
    const val TERM = "2026-2027-1-1"
    private const val SERVICE = "http://jwcxk2.aufe.edu.cn/j_spring_cas_security_check"

    class Slot(val day: Int, val start: Int, val count: Int, val weeks: String, val building: String, val room: String) {
        val weekSet: Set<Int> = weeks.split('-').let { (it[0].toInt()..it.last().toInt()).toSet() }
        val end get() = start + count - 1
        fun clashes(o: Slot) = day == o.day && start <= o.end && o.start <= end && weekSet.any { it in o.weekSet }
    }

    class Section(
        val kch: String, val kxh: String, val name: String, val teacher: String, val credits: String,
        val category: String, val department: String, val examType: String, val pool: String,
        val capacity: Int, var enrolled: Int, val campus: String, val slots: List<Slot>,
    ) {
        val key get() = "$kch@$kxh"
        val remaining get() = capacity - enrolled
        fun sksj() = slots.joinToString("\n") { "${DAYS[it.day]} ${it.start}-${it.end}节（${it.weeks}周）" }
        fun rooms() = slots.map { "${it.building} ${it.room}" }.distinct().joinToString(" / ")
    }

    class Student(val id: String, val name: String, val klass: String, val college: String, val major: String,
                  val grade: String, val entered: String)

    private class Session(val student: String) {
        var token = newToken()
        val dynPath = newToken()
        val planCallback = newToken()
    }

    private val DAYS = listOf("", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
    private val POOLS = mapOf("freeCourse" to "free", "planCourse" to "plan", "schoolCourse" to "school")
    private val DEAL_TYPES = mapOf("plan" to "2", "school" to "3", "free" to "5")
    private val random = SecureRandom()

    private val sections = LinkedHashMap<String, Section>()
    private val selected = HashMap<String, MutableList<String>>()
    private val students = HashMap<String, Student>()
    private val sessions = HashMap<String, Session>()
    private var terms = listOf<List<String>>()
    private var plan = listOf<List<String>>()

    private fun newToken() = UUID.randomUUID().toString().replace("-", "").take(20)

    private fun rows(name: String) =
        StubServer.data(name).lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }

    init { seed() }

    @Synchronized
    private fun seed() {
        sections.clear(); selected.clear(); students.clear(); sessions.clear()
        for (r in rows("jwc-courses.txt")) {
            val slots = r[12].split(';').map { s ->
                val p = s.split(',')
                Slot(p[0].toInt(), p[1].toInt(), p[2].toInt(), p[3], p[4], p[5])
            }
            val s = Section(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9].toInt(), r[10].toInt(), r[11], slots)
            sections[s.key] = s
        }
        for (r in rows("jwc-timetable.txt")) selected.getOrPut(r[0]) { mutableListOf() } += "${r[1]}@${r[2]}"
        for (r in rows("school-accounts.txt")) students[r[0]] = Student(r[0], r[3], r[4], r[5], r[6], r[7], r[8])
        terms = rows("jwc-terms.txt")
        plan = rows("jwc-plan.txt")
    }

    /** How long the academic-info answer is held back (a slow reply). */
    @Volatile var academicInfoDelayMs = 0L

    override fun reset() {
        JwcServicesStub.reset()
        academicInfoDelayMs = 0L
        seed()
    }

    /** The student whose course-system session [ex] belongs to (and, on the VPN host name, with a signed-in VPN session), or null. */
    @Synchronized
    fun studentOf(ex: StubExchange): String? {
        if (ex.host.endsWith(".vpn2.aufe.edu.cn") && VpnStub.userOf(ex) == null) return null
        return ex.cookies["JSESSIONID"]?.let { sessions[it]?.student }
    }

    /** The class [kch]@[kxh] as the course system holds it now (seats included). */
    @Synchronized
    fun section(kch: String, kxh: String): Section? = sections["$kch@$kxh"]

    /** The classes [studentId] has selected this term, as kch@kxh. */
    @Synchronized
    fun selectedOf(studentId: String): List<String> = selected[studentId].orEmpty().toList()

    override fun handle(ex: StubExchange) {
        if (JwcServicesStub.handle(ex)) return
        if (ex.path.endsWith("/main/academicInfo")) Thread.sleep(academicInfoDelayMs)
        synchronized(this) { serve(ex) }
    }

    private fun serve(ex: StubExchange) {
        val viaVpn = ex.host.endsWith(".vpn2.aufe.edu.cn")
        if (viaVpn && VpnStub.userOf(ex) == null) return ex.redirect(VpnStub.LOGIN_URL)
        val p = ex.path
        if (p == "/j_spring_cas_security_check") return casCheck(ex, viaVpn)
        val session = ex.cookies["JSESSIONID"]?.let { sessions[it] }
            ?: return ex.redirect(
                (if (viaVpn) "http://uaap-aufe-edu-cn.vpn2.aufe.edu.cn:8118" else "http://uaap.aufe.edu.cn") +
                    "/cas/login?service=" + URLEncoder.encode(SERVICE, "UTF-8")
            )
        val student = students[session.student] ?: return ex.send(500, "no student ${session.student}")
        when {
            p == "/" || p == "/index" || p == "/index.jsp" -> page(ex, "首页", "<p>欢迎您，${student.name}（${student.id}）</p><p>当前学期：$TERM</p>")
            p == "/student/integratedQuery/course/courseSchdule/index" -> page(ex, "课程课表查询",
                "<form id=\"queryForm\"><input name=\"kcm\" placeholder=\"课程名\"/><input name=\"kch\" placeholder=\"课程号\"/>" +
                    "<select name=\"zxjxjhh\">${termOptions()}</select></form><table id=\"courseTable\"></table>")
            p == "/student/integratedQuery/course/courseSchdule/courseInfo" -> courseInfo(ex)
            p == "/student/integratedQuery/course/courseSchdule/detail" -> detail(ex)
            p == "/ajax/getSectionAndTime" -> ex.json(sectionTimes())
            p == "/student/courseSelect/calendarSemesterCurriculum/index" -> page(ex, "本学期课表",
                "<label for=\"planCode\">学期</label><select id=\"planCode\" name=\"planCode\">${termOptions()}</select>" +
                    "<div id=\"mycoursetable\"></div><script>function loadSchedule(){ \$.post(\"/student/courseSelect/thisSemesterCurriculum/" +
                    "${session.dynPath}/ajaxStudentSchedule/past/callback\", {planCode: \$(\"#planCode\").val()}, drawTable); }</script>")
            p.startsWith("/student/courseSelect/thisSemesterCurriculum/") && p.endsWith("/ajaxStudentSchedule/past/callback") ->
                if (p.split('/')[4] != session.dynPath) ex.json("""{"errorMessage":"页面已过期，请刷新页面"}""")
                else ex.json(timetableJson(student.id, ex.form["planCode"].orEmpty()))
            p == "/student/courseSelect/courseSelect/index" -> {
                session.token = newToken()
                val fajhh = planOf(student.id)[3]
                page(ex, "选课管理", "<input type=\"hidden\" id=\"tokenValue\" value=\"${session.token}\"/>" +
                    "<ul class=\"xk-nav\">" + listOf("planCourse" to "方案选课", "freeCourse" to "自由选课", "schoolCourse" to "校任选课", "quitCourse" to "退课")
                    .joinToString("") { (k, t) -> "<li><a href=\"/student/courseSelect/$k/index?fajhh=$fajhh\">$t</a></li>" } + "</ul>" +
                    "<p>选课学期：$TERM</p>")
            }
            p.startsWith("/student/courseSelect/") && p.endsWith("/courseList") && POOLS.containsKey(p.split('/')[3]) ->
                poolList(ex, POOLS.getValue(p.split('/')[3]))
            p == "/student/courseSelect/selectCourse/checkInputCodeAndSubmit" -> submit(ex, session, student.id)
            p == "/student/courseSelect/selectCourses/waitingfor" -> {
                val key = ex.form["kcIds"].orEmpty().split('@').take(2).joinToString("@")
                val mine = key in selected[student.id].orEmpty()
                page(ex, "选课结果", "<div id=\"xkjg\">${sections[key]?.name ?: key}：${if (mine) "已进入选课结果" else "未选上"}</div>")
            }
            p == "/student/courseSelect/quitCourse/deleteOne" -> quit(ex, student.id)
            p == "/student/integratedQuery/planCompletion/index" -> page(ex, "方案完成情况", studentTable(student) + planCompletion(student.id))
            p == "/student/rollManage/rollInfo/index" -> page(ex, "学籍信息", studentTable(student) +
                "<table class=\"roll\"><tr><td>年级</td><td>${student.grade}</td><td>入学日期</td><td>${student.entered}</td></tr>" +
                "<tr><td>学籍状态</td><td>在读</td><td>校区</td><td>龙湖校区</td></tr></table>")
            p == "/student/integratedQuery/instructionPlanQuery/detail/index" -> page(ex, "指导性教学计划",
                "<div id=\"jhxx\"></div><script>function instructionPlanQuery(fajhh){ \$.post(\"/student/integratedQuery/instructionPlanQuery/" +
                    "${session.planCallback}/detail/callback\", {fajhh: fajhh}, drawPlan); }\ninstructionPlanQuery(\"${planOf(student.id)[3]}\");</script>")
            p == "/student/integratedQuery/instructionPlanQuery/${session.planCallback}/detail/callback" -> {
                val pl = planOf(student.id)
                if (ex.form["fajhh"] != pl[3]) ex.json("""{"jhFajhb":null,"treeList":[]}""")
                else ex.json(JsonObject().apply {
                    add("jhFajhb", JsonObject().apply { addProperty("fajhh", pl[3]); addProperty("famc", pl[2]); addProperty("xqzxf", pl[4]) })
                    add("treeList", JsonArray())
                }.toString())
            }
            p == "/main/academicInfo" -> academicInfo(ex, student.id)
        }
    }

    private fun casCheck(ex: StubExchange, viaVpn: Boolean) {
        val user = CasStub.consumeTicket(ex.query["ticket"].orEmpty(), "jwcxk2")
        if (user == null || students[user] == null) {
            return ex.redirect((if (viaVpn) "http://uaap-aufe-edu-cn.vpn2.aufe.edu.cn:8118" else "http://uaap.aufe.edu.cn") +
                "/cas/login?service=" + URLEncoder.encode(SERVICE, "UTF-8"))
        }
        val id = newToken().uppercase()
        sessions[id] = Session(user)
        ex.setCookie("JSESSIONID", id)
        ex.redirect("/index.jsp")
    }

    private fun page(ex: StubExchange, title: String, content: String) = ex.html(
        """<!DOCTYPE html><html><head><meta charset="UTF-8"/><title>$title - 教务管理系统</title></head><body>
<div class="sidebar"><ul>
<li><a href="/student/courseSelect/courseSelect/index">选课管理</a></li>
<li><a href="/student/courseSelect/calendarSemesterCurriculum/index">本学期课表</a></li>
<li><a href="/student/integratedQuery/planCompletion/index">方案完成情况</a></li>
<li><a href="/student/rollManage/rollInfo/index">学籍信息</a></li>
</ul></div>
<div class="main"><h3>$title</h3>
$content
</div></body></html>"""
    )

    private fun termOptions() = terms.joinToString("") { t ->
        "<option value=\"${t[0]}\"${if (t[2] == "1") " selected=\"selected\"" else ""}>${t[1]}</option>"
    }

    private fun courseInfo(ex: StubExchange) {
        val f = ex.params
        val list = if (f["zxjxjhh"].orEmpty().ifEmpty { TERM } != TERM) emptyList() else sections.values.filter { s ->
            s.name.contains(f["kcm"].orEmpty()) && f["kch"].isNullOrEmpty().or(s.kch == f["kch"]) &&
                f["kxh"].isNullOrEmpty().or(s.kxh == f["kxh"]) && s.category.contains(f["kclb"].orEmpty())
        }
        val size = f["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val pageNum = f["pageNum"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val records = JsonArray()
        list.drop((pageNum - 1) * size).take(size).forEach { s ->
            records.add(JsonObject().apply {
                addProperty("KCH", s.kch); addProperty("KXH", s.kxh); addProperty("KCM", s.name)
                addProperty("JSM", s.teacher + "*"); addProperty("XF", s.credits); addProperty("KCLBMC", s.category)
                addProperty("KKXSM", s.department); addProperty("KSLXMC", s.examType); addProperty("SKSJ", s.sksj())
                addProperty("JASMC", s.rooms()); addProperty("XQM", s.campus)
                addProperty("BKSKRL", s.capacity); addProperty("BKSKYL", s.remaining); addProperty("YXZRS", s.enrolled)
            })
        }
        ex.json(JsonObject().apply {
            add("records", records)
            add("pageContext", JsonObject().apply { addProperty("totalCount", list.size); addProperty("pageNum", pageNum) })
        }.toString())
    }

    private fun detail(ex: StubExchange) {
        val f = ex.params
        val s = sections["${f["kch"]}@${f["kxh"]}"]?.takeIf { f["zxjxjhh"] == TERM }
        val arr = JsonArray()
        s?.slots?.forEach { slot ->
            arr.add(JsonObject().apply {
                add("id", JsonObject().apply {
                    addProperty("zxjxjhh", TERM); addProperty("kch", s.kch); addProperty("kxh", s.kxh)
                    addProperty("skxq", slot.day); addProperty("skjc", slot.start)
                })
                addProperty("kcm", s.name); addProperty("jsm", s.teacher + "*"); addProperty("xf", s.credits)
                addProperty("kkxsm", s.department); addProperty("kslxmc", s.examType); addProperty("KCLBMC", s.category)
                addProperty("cxjc", slot.count); addProperty("jxlm", slot.building); addProperty("jasm", slot.room)
                addProperty("zcsm", "${slot.weeks}周"); addProperty("xqm", s.campus)
                addProperty("bkskrl", s.capacity); addProperty("bkskyl", s.remaining); addProperty("yxzrs", s.enrolled)
            })
        }
        ex.json(arr.toString())
    }

    private fun sectionTimes(): String {
        val starts = listOf("08:00", "08:55", "10:05", "11:00", "14:30", "15:25", "16:20", "17:15", "19:00", "19:55")
        val arr = JsonArray()
        starts.forEachIndexed { i, t ->
            val (h, m) = t.split(':').map { it.toInt() }
            val end = h * 60 + m + 45
            arr.add(JsonObject().apply {
                addProperty("jcdm", i + 1); addProperty("kssj", t.replace(":", ""))
                addProperty("jssj", "%02d%02d".format(end / 60, end % 60))
            })
        }
        return JsonObject().apply { add("sectionTime", arr) }.toString()
    }

    private fun timetableJson(studentId: String, planCode: String): String {
        val list = JsonArray()
        var units = 0.0
        if (planCode == TERM) for (key in selected[studentId].orEmpty()) {
            val s = sections[key] ?: continue
            units += s.credits.toDouble()
            list.add(JsonObject().apply {
                add("id", JsonObject().apply {
                    addProperty("coureNumber", s.kch); addProperty("coureSequenceNumber", s.kxh)
                    addProperty("executiveEducationPlanNumber", TERM)
                })
                addProperty("courseName", s.name); addProperty("attendClassTeacher", s.teacher + "*")
                addProperty("unit", s.credits.toDouble()); addProperty("coursePropertiesName", s.category)
                addProperty("examTypeName", s.examType)
                addProperty("selectCourseStatusCode", "001"); addProperty("selectCourseStatusName", "选中")
                add("timeAndPlaceList", JsonArray().apply {
                    s.slots.forEach { slot ->
                        add(JsonObject().apply {
                            addProperty("classDay", slot.day); addProperty("classSessions", slot.start)
                            addProperty("continuingSession", slot.count)
                            addProperty("classWeek", (1..24).joinToString("") { if (it in slot.weekSet) "1" else "0" })
                            addProperty("weekDescription", "${slot.weeks}周"); addProperty("campusName", s.campus)
                            addProperty("teachingBuildingName", slot.building); addProperty("classroomName", slot.room)
                        })
                    }
                })
            })
        }
        return JsonObject().apply {
            addProperty("allUnits", units)
            add("dateList", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("programPlanName", planOf(studentId)[2]); addProperty("totalUnits", units)
                    add("selectCourseList", list)
                })
            })
        }.toString()
    }

    private fun poolList(ex: StubExchange, pool: String) {
        val xq = ex.form["xq"]?.toIntOrNull() ?: 0
        val jc = ex.form["jc"]?.toIntOrNull() ?: 0
        val list = sections.values.filter { s ->
            s.pool == pool && (xq == 0 || jc == 0 || s.slots.any { it.day == xq && it.start == jc })
        }
        if (pool == "plan") {
            // 方案选课 lists its classes as a JSON text in yxkclist.
            val arr = JsonArray()
            list.forEach { s ->
                arr.add(JsonObject().apply {
                    add("id", JsonObject().apply {
                        addProperty("coureNumber", s.kch); addProperty("coureSequenceNumber", s.kxh)
                        addProperty("executiveEducationPlanNumber", TERM)
                    })
                    addProperty("kcm", s.name); addProperty("skjs", s.teacher); addProperty("xf", s.credits)
                    addProperty("kyl", s.remaining); addProperty("sksj", s.sksj())
                })
            }
            return ex.json(JsonObject().apply { addProperty("yxkclist", arr.toString()) }.toString())
        }
        val arr = JsonArray()
        list.forEach { s ->
            arr.add(JsonObject().apply {
                addProperty("kch", s.kch); addProperty("kxh", s.kxh); addProperty("kcm", s.name)
                addProperty("skjs", s.teacher); addProperty("xf", s.credits); addProperty("zxjxjhh", TERM)
                addProperty("bkskrl", s.capacity); addProperty("bkskyl", s.remaining); addProperty("kclbmc", s.category)
                addProperty("sksj", s.sksj())
            })
        }
        ex.json(JsonObject().apply { add("rwRxkZlList", arr) }.toString())
    }

    private fun selectResult(result: String, token: String?) = JsonObject().apply {
        addProperty("result", result); if (token != null) addProperty("token", token)
    }.toString()

    private fun submit(ex: StubExchange, session: Session, studentId: String) {
        val f = ex.form
        if (f["tokenValue"].isNullOrEmpty() || f["tokenValue"] != session.token) {
            return ex.json(selectResult("非法的请求：token 已失效，请刷新选课页面后重新提交", null))
        }
        session.token = newToken()
        val token = session.token
        val ids = f["kcIds"].orEmpty().split('@')
        val s = sections["${ids.getOrNull(0)}@${ids.getOrNull(1)}"]
        val mine = selected.getOrPut(studentId) { mutableListOf() }
        val reason = when {
            f["fajhh"] != planOf(studentId)[3] -> "培养方案不匹配，请从选课页面进入"
            ids.getOrNull(2) != TERM -> "不在选课学期内，不能选课"
            s == null -> "所选课程不存在"
            DEAL_TYPES[s.pool] != f["dealType"] -> "课程【${s.name}】不在当前选课类别中"
            mine.any { it.substringBefore('@') == s.kch } -> "你已经选择了课程【${s.name}】，不能重复选课"
            else -> mine.mapNotNull { sections[it] }.firstOrNull { m -> m.slots.any { a -> s.slots.any { a.clashes(it) } } }
                ?.let { "所选课程【${s.name}】与已选课程【${it.name}】上课时间冲突" }
                ?: if (s.remaining <= 0) "课程【${s.name}】课余量已满，选课失败" else null
        }
        if (reason != null) return ex.json(selectResult(reason, token))
        s!!.enrolled++
        mine += s.key
        ex.json(selectResult("ok", token))
    }

    private fun quit(ex: StubExchange, studentId: String) {
        val f = ex.form
        val key = "${f["kch"]}@${f["kxh"]}"
        val mine = selected[studentId].orEmpty()
        when {
            f["fajhh"] != planOf(studentId)[3] -> ex.json("""{"result":"error","msg":"培养方案不匹配，退课失败"}""")
            key !in mine -> ex.json("""{"result":"error","msg":"你没有选择该课程，不能退课"}""")
            else -> {
                selected.getValue(studentId).remove(key)
                sections[key]?.let { it.enrolled-- }
                ex.json("""{"result":"ok","msg":"退课成功"}""")
            }
        }
    }

    private fun planOf(studentId: String) = plan.first { it[0] == "plan" && it[1] == studentId }

    private fun studentTable(st: Student) = """<table class="xsxx">
<tr><td>姓名</td><td>${st.name}</td><td>学号</td><td>${st.id}</td></tr>
<tr><td>院系</td><td>${st.college}</td><td>专业</td><td>${st.major}</td></tr>
<tr><td>班级</td><td>${st.klass}</td><td>年级</td><td>${st.grade}</td></tr>
</table>"""

    /** The completion tree (one node object per group and course, as the page's script holds them) and the term credits table. */
    private fun planCompletion(studentId: String): String {
        val pl = planOf(studentId)
        val groups = plan.filter { it[0] == "group" && it[1] == studentId }
        val courses = plan.filter { it[0] == "course" && it[1] == studentId }
        val nodes = mutableListOf<String>()
        var done = 0
        for (g in groups) {
            val mine = courses.filter { it[3] == g[2] }
            val passed = mine.filter { it[7] == "pass" }.sumOf { it[6].toDouble() }
            if (passed >= g[4].toDouble()) done++
            nodes += """{"flagId":"kz${g[2]}","flagType":"kz","icon":"","iconOpen":"","id":"${g[2]}","level":"","name":"${g[3]}(最低修读学分:${g[4]},通过学分:${fmt(passed)},已修课程门数:${mine.count { it[7] == "pass" }})","opened":"true","pId":"-1","urlPath":""}"""
            for (c in mine) {
                val (icon, state) = when (c[7]) {
                    "pass" -> "fa fa-smile-o fa-1x green" to "已修读及格,${c[8]}(${c[9].take(4)}0115)"
                    "fail" -> "fa fa-frown-o fa-1x red" to "已修读未及格,${c[8]}(${c[9].take(4)}0115)"
                    else -> "fa fa-meh-o fa-1x light-grey" to "尚未修读"
                }
                nodes += """{"flagId":"kc${c[2]}","flagType":"kc","icon":"$icon","iconOpen":"","id":"${c[2]}","level":"","name":"[${c[4]}]${c[5]}[${c[6]}学分]($state)","opened":"false","pId":"${c[3]}","urlPath":""}"""
            }
        }
        val byTerm = courses.filter { it[7] == "pass" }.groupBy { it[9] }.toSortedMap()
        return """<div class="plan-summary"><h4>${pl[2]}</h4>
<p><span>${pl[4]}</span> 总学分 <span>${courses.size}</span> 总门数 <span>已修读及格${courses.count { it[7] == "pass" }}门</span>
<span>$done</span> 完成修读课组个数 <span>${groups.size - done}</span> 未完成修读课组个数</p></div>
<ul id="treeDemo" class="ztree"></ul>
<script>var zNodes = [${nodes.joinToString(",")}];</script>
<table class="zdjh"><tr><th>学年学期</th><th>已修读学分</th></tr>
${byTerm.entries.joinToString("\n") { (t, l) -> "<tr><td>$t</td><td>${fmt(l.sumOf { it[6].toDouble() })}</td></tr>" }}
</table>"""
    }

    private fun fmt(d: Double) = if (d == Math.floor(d)) d.toInt().toString() else d.toString()

    private fun academicInfo(ex: StubExchange, studentId: String) {
        val a = plan.first { it[0] == "academic" && it[1] == studentId }
        ex.json(JsonArray().apply {
            add(JsonObject().apply {
                addProperty("gpa", a[2].toDouble()); addProperty("sspjf_jd", a[3].toDouble())
                addProperty("sspjf_pm", a[4].toInt()); addProperty("sspjf_rs", a[5].toInt())
                addProperty("courseNum", a[6].toInt()); addProperty("coursePas", a[7].toInt())
                addProperty("courseNum_bxqyxd", selected[studentId].orEmpty().size)
                addProperty("zxjxjhh", TERM)
            })
        }.toString())
    }
}
