/*
 * Caches rating aggregates from ControlPlaneClient in memory and publishes them as two StateFlows:
 * one keyed by course, one keyed by teacher. Every entry point first checks the "campus.rating"
 * flag, normalizes names with normKey, and then fetches on a background IO scope. prefetchCourses
 * skips keys already fetched within the last 10 minutes, tracking them in fetchedAt under the
 * mutex, and requests the rest in chunks of 50. refreshOne ignores that 10-minute window. When a
 * fetch returns null it is skipped silently and the existing maps stay as they are.
 */
package com.peldalia.qiangke.data.repository

import android.content.Context
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.RatingAggregateItem
import com.peldalia.qiangke.data.remote.TeacherAggView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 评分聚合读层（聚合结果的客户端缓存）。
 *
 * 本仓库只负责「抓聚合 + 内存缓存 + StateFlow」，不做个人评分写入。
 *
 * 前端 10min TTL 内存缓存 + 50-key 批大小。
 *
 * 本仓库记 fetchedAt[key] 防重复拉取；
 * 失败不报错（拉取失败时静默跳过，UI 退回「无评分」）。
 */
object RatingRepository {
    private const val TAG = "QiangKe-Rating"
    private const val TTL_MS = 10 * 60 * 1000L          // 10min
    private const val BATCH_SIZE = 50
    /**
     * SupervisorJob keeps one failing launch from cancelling the other fetches running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * Holds the time a fetch was started for each normalized course key, and is touched only
     * inside mutex. A key is stamped before its request runs, so a fetch that returns null is not
     * retried until the 10 minutes have passed.
     */
    private val fetchedAt = HashMap<String, Long>()

    // 课程级聚合（key = 聚合 item 的 key）
    private val _courseAggs = MutableStateFlow<Map<String, CourseAgg>>(emptyMap())
    val courseAggs: StateFlow<Map<String, CourseAgg>> = _courseAggs

    // 教师单点聚合（key = 归一化后的教师名）
    private val _teacherAggs = MutableStateFlow<Map<String, TeacherAggView>>(emptyMap())
    val teacherAggs: StateFlow<Map<String, TeacherAggView>> = _teacherAggs

    /**
     * Built only by toCourseAgg. Because score and count come from the same source, UGC or a
     * teacher baseline, they always match each other.
     */
    data class CourseAgg(
        val score: Float,          // 主分（优先 UGC）
        val count: Int,
        val teacherName: String? = null,
        val teacherDepartment: String? = null,
        val teacherBaseline: TeacherAggView? = null,
    )

    /**
     * 通用 norm 逻辑——把名称归一化为统一的 key 形态，
     * 避免半角/全角括号与 "*" 分隔符导致同一对象落到不同 key。
     *
     * 规则：
     *   1. trim + 折叠所有空白为单个空格
     *   2. 全角括号（）→ 半角 ()
     *   3. 删除所有 "*" / "＊" 分隔符
     *   4. 再 trim 一次（替换后可能留下首尾空白）
     */
    fun normKey(name: String): String =
        name.trim()
            .replace(Regex("\\s+"), " ")
            .replace('（', '(').replace('）', ')')
            .replace("*", "")
            .replace("＊", "")
            .trim()

    /**
     * 批量预拉。调用方一次性提交所有课程名做聚合——
     * RatingRepository 负责去重、TTL 命中、批量分块。
     * 内部入参一律先 normKey + 非空校验。
     */
    fun prefetchCourses(ctx: Context, courseNames: List<String>) {
        if (!ConfigRepository.isFlagOn(ctx, "campus.rating")) return
        /**
         * Normalizing first makes different spellings of one name collapse together. For example,
         * "  A  （B）*" becomes "A (B)" before distinct runs.
         */
        val unique = courseNames.map { normKey(it) }.filter { it.isNotBlank() }.distinct()
        if (unique.isEmpty()) return
        scope.launch {
            // Every key in this call is compared against the same instant.
            val now = System.currentTimeMillis()
            // 1. TTL 命中判断 + 去重，原子占坑
            val toFetch = mutex.withLock {
                // A key never seen before defaults to 0, so it always counts as stale. A key
                // fetched 5 minutes ago gives 300000 ≤ 600000 and is skipped.
                val stale = unique.filter { now - (fetchedAt[it] ?: 0L) > TTL_MS }
                // Stamping inside the lock stops two overlapping calls from both fetching the same
                // key.
                stale.forEach { fetchedAt[it] = now }
                stale
            }
            if (toFetch.isEmpty()) return@launch

            // 2. 分块抓取
            for (chunk in toFetch.chunked(BATCH_SIZE)) {
                // Each chunk is independent, so a null response skips only that chunk. For
                // example, 120 keys are sent as 50, 50 and 20.
                val res = ControlPlaneClient.fetchRatingAggregate(ctx, "course", chunk) ?: continue
                applyCourseItems(res.items)
            }
        }
    }

    /** 单教师 baseline 预拉。 */
    fun prefetchTeacher(ctx: Context, teacherName: String) {
        if (!ConfigRepository.isFlagOn(ctx, "campus.rating")) return
        val key = normKey(teacherName)
        if (key.isBlank()) return
        scope.launch {
            val res = ControlPlaneClient.fetchRatingAggregate(ctx, "teacher", listOf(key))
                ?: return@launch
            // The response key has to equal the normalized key exactly, or nothing is stored.
            val item = res.items.firstOrNull { it.key == key } ?: return@launch
            val b = item.baseline ?: return@launch
            _teacherAggs.update { it + (key to b) }
        }
    }

    private fun applyCourseItems(items: List<com.peldalia.qiangke.data.remote.RatingAggregateItem>) {
        // Items that toCourseAgg rejects are dropped. Entries already in the map are kept, and the
        // map is only re-emitted when there is something to add.
        val next = HashMap<String, CourseAgg>()
        items.forEach { item ->
            val agg = toCourseAgg(item) ?: return@forEach
            next[item.key] = agg
        }
        if (next.isNotEmpty()) _courseAggs.update { it + next }
    }

    /**
     * 把聚合 item 归一化为 UI 可直接消费的视图。
     * - UGC 成熟（ugc_count>0）→ UGC 均分
     * - 否则 → 样本量最大的教师 baseline 的 overall
     * - count 始终用一方代表样本量（UGC 优先；baseline 样本量兜底）
     * 任一维度都无 → 返回 null
     */
    private fun toCourseAgg(item: com.peldalia.qiangke.data.remote.RatingAggregateItem): CourseAgg? {
        // Picks the teacher with the most samples, and on a tie picks the first one.
        val baseline = item.teachers.maxByOrNull { it.count }
        val hasUgc = item.ugcCount > 0 && item.ugcAvg != null
        val score = when {
            hasUgc -> item.ugcAvg!!.toFloat()
            baseline?.overall != null -> baseline.overall!!.toFloat()
            else -> return null
        }
        // When hasUgc is false, reaching this line means the baseline branch matched, so baseline
        // is non-null. For example, ugcCount 0 with teachers whose counts are 3 and 8 gives the
        // overall score of the count-8 teacher and a count of 8.
        val count = if (hasUgc) item.ugcCount else baseline!!.count
        return CourseAgg(
            score = score,
            count = count,
            teacherName = baseline?.name,
            teacherDepartment = baseline?.department,
            teacherBaseline = baseline,
        )
    }

    /** 单项强拉（绕过 TTL 立即刷新本地视图）。 */
    fun refreshOne(ctx: Context, type: String, key: String) {
        if (!ConfigRepository.isFlagOn(ctx, "campus.rating")) return
        // 先 normKey，使查询 key 与别处 normKey 过的 key 一致
        val normKey = normKey(key)
        scope.launch {
            val res = ControlPlaneClient.fetchRatingAggregate(ctx, type, listOf(normKey))
                ?: return@launch
            val item = res.items.firstOrNull { it.key == normKey } ?: return@launch
            // Any type other than "teacher" is handled as a course aggregate.
            if (type == "teacher") {
                val b = item.baseline ?: return@launch
                _teacherAggs.update { it + (normKey to b) }
            } else {
                // Uses the same conversion as a prefetch, but leaves fetchedAt unchanged.
                applyCourseItems(listOf(item))
            }
        }
    }
}
