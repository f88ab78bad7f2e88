/*
 * Renders the Today tab: a clock hero with date and teaching week, a greeting, the next course, up
 * to three chips for today's classes, the campus card balance with today's spending, a seven-day
 * spending bar chart and the grab plan card. onViewCreated wires the shortcut cards through
 * FeatureGate, then draws only what local state and TodayUiCache already hold. The course
 * renderers and the network-backed renderers are internal so that observeToday,
 * observeLoginCompleted and the card and trend callbacks can call them later with fresh data.
 * TodayUiCache outlives the view, so each method that touches views reads _binding and returns
 * early once the view is gone.
 */
package com.peldalia.qiangke.ui.today

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CardBillRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.databinding.FragmentTodayBinding
import com.peldalia.qiangke.ui.grab.GrabZoneUi
import com.peldalia.qiangke.ui.services.CardActivity
import com.peldalia.qiangke.ui.services.LaborClubActivity
import com.peldalia.qiangke.ui.services.PowerActivity
import com.peldalia.qiangke.ui.trating.TeacherRatingActivity
import com.peldalia.qiangke.util.FeatureGate
import com.peldalia.qiangke.util.Format
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.NextCourseCalculator
import com.peldalia.qiangke.util.SemesterCalendar
import com.peldalia.qiangke.util.TodayUiCache
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * 「今日」Tab：时钟与周次、问候、下一节课、今日课程、校园卡余额与 7 天消费、抢课计划、快捷入口。
 */
class TodayFragment : Fragment() {

    /** 卡片回调在其他文件里读它：视图销毁后为 null */
    internal var _binding: FragmentTodayBinding? = null
    /**
     * Throws once onDestroyView has run, so use it only in synchronous lifecycle code; anything
     * that may run later reads _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentTodayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.heroGlassBackdrop.outlineProvider = TodayHeroGlassOutline(binding)
        // Without clipToOutline the outline would only shape the shadow; with it, the backdrop's
        // drawing is cut to the shape TodayHeroGlassOutline computes.
        binding.heroGlassBackdrop.clipToOutline = true
        // 轮廓取时钟胶囊的位置，胶囊布局变化后重算
        binding.heroGlassClock.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            _binding?.heroGlassBackdrop?.invalidateOutline()
        }

        // Every shortcut goes through gated, so FeatureGate decides whether the activity starts;
        // the safe calls are needed because these binding fields are nullable, meaning the views
        // are missing from some layout variants.
        binding.qkCard?.setOnClickListener { gated("life.card", StartActivityAction(this, CardActivity::class.java)) }
        binding.qkPower?.setOnClickListener { gated("life.power", StartActivityAction(this, PowerActivity::class.java)) }
        binding.qkLabor?.setOnClickListener { gated("study.labor_club", StartActivityAction(this, LaborClubActivity::class.java)) }
        binding.qkRating?.setOnClickListener {
            gated(ConfigRepository.FLAG_RATING, StartActivityAction(this, TeacherRatingActivity::class.java))
        }
        // The campus card summary uses the same "life.card" key as the qkCard shortcut, so both
        // follow one gate.
        binding.cardCampusCard.setOnClickListener { gated("life.card", StartActivityAction(this, CardActivity::class.java)) }
        binding.cardGrabPlan?.setOnClickListener {
            // The grab zone is a destination in the nav graph, so it is navigated to instead of
            // being started as an activity.
            gated("grab.zone") { findNavController().navigate(R.id.grabZoneFragment) }
        }

        // These draws need no course list and no network. renderNextCourse, renderTodayChips,
        // renderCampusCard and renderWeekTrend are not called here; they need data or start loads.
        renderHero()
        renderGreet()
        showCardCache()
        applyWeekTrend()
        renderGrabPlan()

        // Both observers run in the view lifecycle's scope, so they are cancelled when the view is
        // destroyed and do not outlive the binding.
        viewLifecycleOwner.lifecycleScope.observeToday(this)
        viewLifecycleOwner.lifecycleScope.launch { observeLoginCompleted(this@TodayFragment) }
    }

    /**
     * requireContext throws if the fragment is detached, which is why this is only called from
     * click listeners on a live view.
     */
    private fun gated(key: String, action: () -> Unit) {
        FeatureGate.require(requireContext(), key, action)
    }

    /** 时钟、日期与教学周 */
    internal fun renderHero() {
        val b = _binding ?: return
        val now = Calendar.getInstance()
        // Minutes since midnight: 14:05 gives 14 * 60 + 5 = 845, which formatTime turns back into
        // text.
        b.heroGlassTime.text = NextCourseCalculator.formatTime(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
        // Calendar.MONTH counts from 0, hence the +1. The weekday string is indexed with dayOfWeek
        // - 1, so dayOfWeek must be 1..7 with 1 as Monday: Sunday gives 7, index 6, "日".
        b.heroGlassDate.text = "${now.get(Calendar.MONTH) + 1}月${now.get(Calendar.DAY_OF_MONTH)}日 周" +
            "一二三四五六日"[SemesterCalendar.dayOfWeek(now) - 1]
        b.heroGlassWeek.text = SemesterCalendar.currentWeekText(now)
    }

    internal fun renderGreet() {
        val b = _binding ?: return
        val name = CourseRepository.studentInfo.value.name
        // A blank name selects the logged-out wording for both lines; otherwise the name follows
        // the greeting after a full-width comma.
        b.tvGreetHello?.text = if (name.isBlank()) Format.greeting() else "${Format.greeting()}，$name"
        b.tvGreetSub?.text = if (name.isBlank()) "登录后同步课表与校园卡" else "今天也要好好上课哦"
    }

    internal fun renderNextCourse(list: List<MyCourse>) {
        val b = _binding ?: return
        // find returns null when it has no upcoming course for the current week; the null branch
        // below covers that.
        val next = NextCourseCalculator.find(list, currentWeek = SemesterCalendar.currentWeek())
        if (next == null) {
            b.tvNextCourseHeader.text = "下一节课"
            // An empty list means no timetable is loaded; a non-empty list with no result gets the
            // "no class soon" text instead.
            b.tvNextCourseName.text = if (list.isEmpty()) "暂无课表" else "近 7 天没有课"
            // Location and countdown are cleared so values from an earlier course do not stay on
            // screen.
            b.tvNextCourseLocation.text = ""
            b.tvNextCourseCountdown.text = ""
            return
        }
        // For weekLabel "周二", periods 3-4 and startMinutes 600 the header reads "下一节课 · 周二 第3-4节 "
        // followed by formatTime(600).
        b.tvNextCourseHeader.text = "下一节课 · ${next.weekLabel} 第${next.startPeriod}-${next.endPeriod}节 " +
            NextCourseCalculator.formatTime(next.startMinutes)
        b.tvNextCourseName.text = next.course.name
        // Blank parts are dropped before joining, so a course with a teacher but no location shows
        // just the teacher, with no stray " · ".
        b.tvNextCourseLocation.text = listOf(next.course.location, next.course.teacher)
            .filter { it.isNotBlank() }.joinToString(" · ")
        b.tvNextCourseCountdown.text = NextCourseCalculator.formatCountdown(next.daysFromNow, next.startMinutes)
    }

    internal fun renderTodayChips(list: List<MyCourse>) {
        val b = _binding ?: return
        val now = Calendar.getInstance()
        val day = SemesterCalendar.dayOfWeek(now)
        // A null week skips the week test, so every slot on today's weekday is kept.
        val week = SemesterCalendar.currentWeek(now)
        // A slot stays if it is on today's weekday and either has no week list (an empty set
        // counts as every week) or lists the current week. With weeks 1..16, week 17 drops it.
        val items = list.flatMap { c ->
            c.slots.filter { s -> s.day == day && (week == null || s.weeks.isEmpty() || week in s.weeks) }
                .mapNotNull { s ->
                    val start = NextCourseCalculator.PERIOD_START_MINUTES.getOrNull(s.startPeriod - 1) ?: return@mapNotNull null
                    TodayChipItem(start, s.endPeriod, "${NextCourseCalculator.formatTime(start)} ${c.name}")
                }
        }.sortedWith(TodayChipMinutesComparator())
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Only three chips exist, so a fourth and later class gets no chip but is still counted in
        // the summary: five items show three chips and "今日 5 节课".
        val chips = listOf(b.chipCourse1, b.chipCourse2, b.chipCourse3)
        chips.forEachIndexed { i, chip ->
            val item = items.getOrNull(i)
            // Unused chips are set to GONE so text from an earlier render cannot linger.
            chip.visibility = if (item == null) View.GONE else View.VISIBLE
            if (item != null) {
                chip.text = item.text
                // 已下课的淡显
                val end = NextCourseCalculator.PERIOD_END_MINUTES.getOrNull(item.endPeriod - 1)
                // A class counts as over once its end minute is at or before now, e.g. end 575 and
                // now 600 gives alpha 0.5; an unknown end period keeps full opacity.
                chip.alpha = if (end != null && end <= nowMin) 0.5f else 1f
            }
        }
        b.chipsRow.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        b.tvChipsSummary?.text = if (items.isEmpty()) "今天没有课" else "今日 ${items.size} 节课"
    }

    private fun showCardCache() {
        val b = _binding ?: return
        // A null balance shows "--"; otherwise two decimals, so 12.5 becomes "12.50".
        b.tvCardBalance.text = TodayUiCache.cardBalance?.let { "%.2f".format(it) } ?: "--"
        val cost = TodayUiCache.cardTodayCost
        // Branches are tried in order: a missing flag or null cost shows the login hint, 8.0 shows
        // "今日消费 -¥8.0", and zero or a negative cost shows that nothing was spent.
        b.tvCardTodayCost.text = when {
            !TodayUiCache.hasTodayCost || cost == null -> "登录后展示余额"
            cost > 0 -> "今日消费 -¥%.1f".format(cost)
            else -> "今日暂无消费"
        }
        val sid = CourseRepository.currentStudentId
        b.tvCardNo.text = if (sid.isBlank()) "校园卡" else "校园卡 · $sid"
    }

    /** 余额（一卡通页面，失败时按学号查询兜底）与今日消费 */
    internal fun renderCampusCard() {
        val b = _binding ?: return
        // The cached values are drawn first so the card shows the last known numbers while loads
        // run; before login nothing is fetched.
        showCardCache()
        if (!LifeServiceRepository.loginCompleted.value) return
        LifeServiceRepository.loadCardBalance(campusCardCallback(TodayUiCache, b, this))
        val sid = CourseRepository.currentStudentId
        // The balance load needs no student id, but the bill load does, so this check comes after
        // the balance request.
        if (sid.isBlank()) return
        val today = LocalDate.now()
        // From and to are both today, so only today's bills are requested.
        CardBillRepository.loadBills(sid, today, today, TodayCampusCardCallback(b, this, TodayUiCache))
    }

    /** 近 7 天消费：先画缓存，再按需拉取 */
    internal fun renderWeekTrend() {
        // The cached chart is drawn at once; a load starts only when logged in, a student id is
        // known and no weekly load is already marked running.
        applyWeekTrend()
        val sid = CourseRepository.currentStudentId
        if (!LifeServiceRepository.loginCompleted.value || sid.isBlank() || TodayUiCache.weeklyLoading) return
        val today = LocalDate.now()
        // The flag is set before the request, so a second call while it is in flight returns at
        // the check above.
        TodayUiCache.weeklyLoading = true
        CardBillRepository.loadBills(
            sid, today.minusDays(6), today,
            TodayWeekTrendCallback(TodayUiCache, today.toString(), this),
        )
    }

    internal fun applyWeekTrend() {
        val b = _binding ?: return
        // Cached costs count only if they were stored for today's date; on a new day they are
        // ignored and every bar is drawn at its minimum.
        val costs = TodayUiCache.weeklyCosts?.takeIf { TodayUiCache.weeklyDay == LocalDate.now().toString() }
        val bars = listOf(b.trendBar0, b.trendBar1, b.trendBar2, b.trendBar3, b.trendBar4, b.trendBar5, b.trendBar6)
        // Bars are scaled to the largest day; with no costs, or all zero, max becomes 1.0 so the
        // division below never divides by zero.
        val max = costs?.maxOrNull()?.takeIf { it > 0 } ?: 1.0
        val density = resources.displayMetrics.density
        bars.forEachIndexed { i, bar ->
            bar ?: return@forEachIndexed
            val v = costs?.getOrNull(i) ?: 0.0
            // Height is 4 + 52 * v / max dp, so 4 dp for nothing up to 56 dp for the top day: with
            // max 20 and v 10 that is 30 dp, times density in pixels. Reassigning layoutParams,
            // not just changing them, makes the view lay out again.
            bar.layoutParams = bar.layoutParams.apply { height = ((4 + 52 * v / max) * density).toInt() }
            // Only index 6, the last bar, gets the highlighted background.
            bar.setBackgroundResource(if (i == 6) R.drawable.bg_trend_bar_on else R.drawable.bg_trend_bar)
        }
        // The total sums every cached day; "--" means there is no cache valid for today.
        b.tvWeekTotal?.text = if (costs == null) "近 7 天消费 --" else "近 7 天消费 ¥%.1f".format(costs.sum())
    }

    /** 抢课计划卡：志愿数、开抢时间与布阵状态 */
    internal fun renderGrabPlan() {
        val b = _binding ?: return
        // The card is absent in some layout variants; then there is nothing to render.
        val card = b.cardGrabPlan ?: return
        val sid = CourseRepository.currentStudentId
        // Plan items are stored per student, so without a student id the empty state is shown.
        val items = if (sid.isBlank()) emptyList() else GrabPlanStore.items(studentId = sid)
        // The card is shown in both branches, empty or filled.
        card.visibility = View.VISIBLE
        if (items.isEmpty()) {
            b.tvGrabTitle?.setText(R.string.today_plan_empty)
            b.tvGrabSub?.text = "在「服务 · 抢课专区」里添加志愿"
            b.chipGrabState?.text = "未布阵"
            return
        }
        // The target is resolved per student; title and time-to-start text come from GrabZoneUi
        // for that target.
        val target = GrabZoneUi.resolveTarget(sid)
        b.tvGrabTitle?.text = GrabZoneUi.heroTitle(target)
        b.tvGrabSub?.text = "${items.size} 门志愿 · 距开抢 ${GrabZoneUi.etaText(target)}"
        b.chipGrabState?.text = if (GrabZoneUi.isArmed()) "已布阵" else "未布阵"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes late renderers and callbacks see null and return, and lets
        // the destroyed views be released.
        _binding = null
    }
}
