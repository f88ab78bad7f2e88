/*
 * Maps free-form course category text from the academic system onto four filter labels, or keeps
 * the trimmed text when none fits. Filter chips are matched against a course by normalizing both
 * sides in the same way.
 */
package com.peldalia.qiangke.util

/**
 * 教务「所属类别」原始文案归一化（长标签 → 筛选标签）。
 */
object CourseCategoryNormalizer {

    const val ALL = "全部"
    const val GENERAL_ED = "通识通修"
    const val MAJOR_DISC = "学科专业"
    const val PERSONAL = "个性发展"
    const val INNOVATION = "创新创业与实训"

    /** 筛选条顺序：全部 / 通识 / 学科 / 个性化 / 创新 */
    val FILTER_CHIPS: List<String> = listOf(
        ALL,
        GENERAL_ED,
        MAJOR_DISC,
        PERSONAL,
        INNOVATION,
    )

    val KNOWN = setOf(GENERAL_ED, MAJOR_DISC, PERSONAL, INNOVATION)

    /**
     * 将教务原始 categoryOrAttribute 归一化为四类之一；无法识别时返回去除首尾空白的原文。
     */
    fun normalize(raw: String): String {
        val t = raw.trim()
        // Blank input gives an empty string, which is not in KNOWN, so isKnown is false for it.
        if (t.isBlank()) return ""
        val compact = t.replace(" ", "")
            .replace("　", "")
            .replace("（", "(")
            .replace("）", ")")
            .replace("*", "")
            .replace("＊", "")

        // The checks run in a fixed order and the first hit wins. For example, text containing
        // both 实训 and 专业必修 becomes INNOVATION.
        if (compact.contains("创新创业") || compact.contains("实训")) {
            return INNOVATION
        }
        // A bare 个性 counts only when it is the whole compacted text.
        if (compact.contains("个性发展") || compact == "个性") {
            return PERSONAL
        }
        if (compact.contains("学科专业")) {
            return MAJOR_DISC
        }
        // This broad check runs before the major rules, so text containing both 通识 and 专业 becomes
        // GENERAL_ED.
        if (compact.contains("通识通修") ||
            compact.contains("通修") ||
            compact.contains("公共必修") ||
            compact.contains("公必") ||
            (compact.contains("公共") && compact.contains("必修")) ||
            compact.contains("公共基础") ||
            compact.contains("公共课") ||
            compact.contains("基础必修") ||
            compact.contains("通识") ||
            compact.contains("公选") ||
            compact.contains("任选") ||
            compact.contains("校选")
        ) {
            return GENERAL_ED
        }
        if (compact.contains("专业必修") ||
            compact.contains("专必") ||
            compact.contains("专业选修") ||
            compact.contains("专选") ||
            (compact.contains("专业") && (compact.contains("必修") || compact.contains("选修")))
        ) {
            return MAJOR_DISC
        }
        // The fallback returns the trimmed text, not the compacted form, so inner spaces and
        // asterisks remain.
        return t
    }

    /** 课程是否属于选中的筛选类别（选「全部」恒真） */
    fun matches(raw: String, target: String): Boolean {
        if (target == ALL) return true
        val mapped = normalize(raw)
        // The target is normalized too, so a chip label maps to itself.
        val sel = normalize(target)
        return mapped == sel
    }

    fun isKnown(raw: String) = normalize(raw) in KNOWN
}
