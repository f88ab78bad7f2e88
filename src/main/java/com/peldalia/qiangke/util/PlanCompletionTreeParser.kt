/*
 * Pulls flat node objects out of a plan-completion tree payload with regexes, then either turns
 * course leaves into PlanCourse records tagged with a top-level category, or sums the credit
 * requirements of "最低修读学分" group nodes per category. extractNodes feeds both public entry points.
 * parse follows pId links upward to find the first name that normalizes to a known category, while
 * parseGroupCredits keeps only groups whose parent is not another group. Pass state is decided
 * from icon markers first, then status words, flagType and finally the score.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.PlanCourse

/**
 * 从培养方案完成情况树的节点数据（`{"flagId":...}` 对象）中解析课程完成情况。
 */
object PlanCompletionTreeParser {

    /**
     * Each match is one object starting with "flagId" that contains no inner braces, so an object
     * holding a nested object is not matched at all.
     */
    private val objectRe = Regex("""\{"flagId":[^{}]+\}""")
    /**
     * Captures only string-valued "key":"value" pairs and keeps escapes such as \" in the value as
     * written; numeric or boolean fields are not picked up.
     */
    private val fieldRe = Regex("""\"(\w+)\":\"((?:\\.|[^\"\\])*)\"""")

    private val codeRe = Regex("""(?:课程号|课号|课程代码|编号)[:：]\s*([A-Za-z0-9]+)""")
    private val codeBracketRe = Regex("""\[([A-Za-z0-9]{4,})\]""")
    private val creditRe = Regex("""学分[:：]\s*([\d.]+)""")
    private val minCreditRe = Regex("""最低修读学分[:：]\s*([\d.]+)""")
    private val passCreditRe = Regex("""通过学分[:：]\s*([\d.]+)""")
    private val scoreRe = Regex("""成绩[:：]\s*([^,，)）]+)""")
    private val tagRe = Regex("""<[^>]*>""")

    private val bracketCreditRe = Regex("""\[([\d.]+)学分\]""")
    /**
     * Takes the number before an eight-digit parenthesized group, e.g. "(95(12345678))" yields
     * "95".
     */
    private val parenScoreRe = Regex("""[(,]\s*([\d.]+)\(\d{8}\)\)""")

    private val iconPassRe = Regex("""fa-smile-o|green""")
    private val iconFailRe = Regex("""fa-frown-o|red|orange""")
    private val iconTodoRe = Regex("""fa-meh-o|light-grey""")

    fun parse(html: String): List<PlanCourse> {
        val nodes = extractNodes(html)
        if (nodes.isEmpty()) return emptyList()

        val byId = nodes.associateBy { it.id }
        val byKey = mutableMapOf<String, PlanCourse>()

        for (node in nodes) {
            // Group nodes carry requirement totals rather than courses and are handled by
            // parseGroupCredits.
            if (node.name.contains("最低修读学分")) continue
            val parsed = parseCourseLeaf(node) ?: continue
            val category = topCategory(node, byId)
            if (category.isEmpty()) continue

            // Duplicates are merged by code, or by name when there is no code. A later entry
            // replaces an earlier one only when it passed and the earlier did not, so a passed
            // attempt wins and otherwise the first one seen stays.
            val key = parsed.code.ifEmpty { parsed.name }
            val existing = byKey[key]
            if (existing == null || (parsed.passed && !existing.passed)) {
                byKey[key] = parsed.copy(category = category)
            }
        }
        return byKey.values.toList()
    }

    /** 从“最低修读学分”组节点解析学分要求与已完成（通过）学分。 */
    fun parseGroupCredits(html: String): List<GroupCredit> {
        val groups = extractNodes(html).filter { it.name.contains("最低修读学分") }
        if (groups.isEmpty()) return emptyList()

        val idSet = groups.map { it.id }.toSet()
        val byCategory = linkedMapOf<String, GroupCredit>()
        for (group in groups) {
            // 只统计顶层组，嵌套在其他组下的子组跳过
            if (group.pId in idSet) continue
            val minCredit = minCreditRe.find(group.name)?.groupValues?.get(1)?.toDoubleOrNull()
                ?: continue
            // Keeps the text before the first half-width or full-width parenthesis, e.g.
            // "专业必修(最低修读学分:20,通过学分:12)" gives "专业必修".
            val prefix = group.name.substringBefore('(').substringBefore('（').trim()
            val category = CourseCategoryNormalizer.normalize(prefix)
            if (category !in CourseCategoryNormalizer.KNOWN) continue

            val passedCredit = passCreditRe.find(group.name)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            // Top-level groups that normalize to the same category are summed, e.g. minimums of 20
            // and 10 give 30.
            val existing = byCategory[category]
            byCategory[category] = if (existing == null) {
                GroupCredit(category, minCredit, passedCredit)
            } else {
                GroupCredit(
                    category,
                    existing.min + minCredit,
                    existing.passed + passedCredit,
                )
            }
        }
        return byCategory.values.toList()
    }

    data class GroupCredit(
        val category: String,
        val min: Double,
        val passed: Double,
    )

    private data class Node(
        val id: String,
        val pId: String,
        val name: String,
        val flagType: String,
        val icon: String,
    )

    private fun extractNodes(html: String): List<Node> {
        val nodes = mutableListOf<Node>()
        for (m in objectRe.findAll(html)) {
            val fields = mutableMapOf<String, String>()
            for (f in fieldRe.findAll(m.value)) {
                fields[f.groupValues[1]] = f.groupValues[2]
            }
            // Objects without id or name, or with a blank name, are dropped. A missing pId becomes
            // "0", which ends the ancestor walk unless some node has id "0".
            val id = fields["id"] ?: continue
            val name = fields["name"] ?: continue
            if (name.isBlank()) continue
            nodes.add(
                Node(
                    id = id,
                    pId = fields["pId"] ?: "0",
                    name = name,
                    flagType = fields["flagType"] ?: "",
                    icon = fields["icon"] ?: "",
                )
            )
        }
        return nodes
    }

    private fun topCategory(
        node: Node,
        byId: Map<String, Node>,
    ): String {
        var current: Node = node
        val visited = mutableSetOf<String>()
        // visited.add returns false on a repeated id, so a cycle in pId links stops the walk. The
        // node itself is checked before its ancestors, and an empty result makes parse drop the
        // course.
        while (visited.add(current.id)) {
            val category = current.name.substringBefore('(').substringBefore('（').trim()
            val normalized = CourseCategoryNormalizer.normalize(category)
            if (normalized in CourseCategoryNormalizer.KNOWN) return normalized
            current = byId[current.pId] ?: break
        }
        return ""
    }

    private fun parseCourseLeaf(node: Node): PlanCourse? {
        // Unescapes "\/", strips tags and &nbsp;, and collapses whitespace before any field is
        // matched.
        var name = node.name.replace("\\/", "/")
        name = name.replace(tagRe, " ").replace("&nbsp;", " ")
        name = name.replace(Regex("\\s+"), " ").trim()
        var courseName = name.substringBefore('(').substringBefore('（')
        courseName = courseName.replace(codeBracketRe, " ")
        courseName = courseName.replace(bracketCreditRe, " ").trim()
        // Names shorter than two characters are rejected, as are "课组" entries whose full text has
        // no credit figure.
        if (courseName.isBlank() || courseName.length < 2) return null
        if (courseName.contains("课组") && !name.contains("学分")) return null

        // A labelled code wins; otherwise any bracketed alphanumeric run of at least four
        // characters is used.
        val code = codeRe.find(name)?.groupValues?.get(1)
            ?: codeBracketRe.find(name)?.groupValues?.get(1)
            ?: ""

        val credit = bracketCreditRe.find(name)?.groupValues?.get(1)?.toFloatOrNull()
            ?: creditRe.find(name)?.groupValues?.get(1)?.toFloatOrNull()
            ?: 0f

        val finalScore = parenScoreRe.find(name)?.groupValues?.get(1)?.trim()
            ?: scoreRe.find(name)?.groupValues?.get(1)?.trim()
            ?: ""
        val passed = isPassed(name, node.icon, node.flagType, finalScore)
        // failed is only set when not passed, so a course can never be both.
        val failed = !passed && (
            iconFailRe.containsMatchIn(name) || iconFailRe.containsMatchIn(node.icon.lowercase()) ||
                node.name.contains("未及格")
        )

        return PlanCourse(
            name = courseName,
            code = code,
            credits = credit,
            category = "",
            passed = passed,
            failed = failed,
            score = finalScore,
        )
    }

    private fun isPassed(
        name: String,
        icon: String,
        flagType: String,
        score: String,
    ): Boolean {
        // Pass markers are checked first and win over everything else: a "green" icon counts as
        // passed even when the name says 未及格. Fail words are tested before pass words because
        // "不及格" contains "及格". A score of "59.5" is below 60 and has no grade words, so it falls
        // through to false.
        val blob = "$name $icon".lowercase()
        if (iconPassRe.containsMatchIn(blob)) return true
        if (iconFailRe.containsMatchIn(blob) || iconTodoRe.containsMatchIn(blob)) return false
        if (name.contains("尚未修读") || name.contains("未修读") ||
            name.contains("已修读未及格") || name.contains("未及格")) return false
        if (name.contains("已修读及格") || name.contains("已修及格") ||
            flagType == "pass" || flagType == "3") return true
        val received = score.toFloatOrNull()
        if (received != null && received >= 60f) return true
        if (listOf("不及格", "不通过", "不合格", "未通过", "未及格", "未合格").any { score.contains(it) }) return false
        return listOf("及格", "通过", "合格", "优", "良", "中").any { score.contains(it) }
    }
}
