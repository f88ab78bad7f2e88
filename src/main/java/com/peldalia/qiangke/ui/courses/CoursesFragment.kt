/*
 * Drives the course list screen by binding a RecyclerView of courses to the MainViewModel shared
 * with the host activity. Search text, chip taps and the filter sheet become ViewModel setter
 * calls, while a lifecycle-bound collector pushes state back into the views. Scrolling triggers
 * throttled detail prefetches for rows near the visible window, and the detail sheet fetches its
 * own missing fields when it opens. The grab sheet shows the cart with per-course grab status; its
 * binding is held only while it is open, so later renders after dismissal do nothing.
 * onDestroyView dismisses the bottom sheets and releases the view references.
 */
package com.peldalia.qiangke.ui.courses

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.BottomSheetCourseDetailBinding
import com.peldalia.qiangke.databinding.BottomSheetGrabBinding
import com.peldalia.qiangke.databinding.DialogFilterBinding
import com.peldalia.qiangke.databinding.FragmentCoursesBinding
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.OpenStateCounts
import com.peldalia.qiangke.ui.cart.CartAdapter
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import com.peldalia.qiangke.util.CourseOpenStateFilter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * 课程页。
 *
 * 承载搜索、筛选、排序、课程列表、课程详情和志愿篮抢课面板；课表入口打开课表页。
 */
class CoursesFragment : Fragment() {

    /**
     * Backing view binding, set in onCreateView and cleared in onDestroyView so the fragment does
     * not keep views after they are destroyed.
     */
    private var _binding: FragmentCoursesBinding? = null
    /**
     * Non-null accessor that throws if read before onCreateView or after onDestroyView, so use it
     * only while the view exists.
     */
    internal val binding get() = _binding!!

    /**
     * Scoped to the host activity, so selection, filters and cart state outlive this fragment's
     * view and are shared with other screens of the same activity.
     */
    internal val viewModel: MainViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated before any listener or collector can reach it.
     */
    internal lateinit var adapter: CourseAdapter
    /**
     * Non-null only while the grab sheet is open; showGrabSheet checks it so a second tap does not
     * stack another sheet.
     */
    private var grabDialog: BottomSheetDialog? = null
    /**
     * Serves as the open flag for renderGrabSheet, which returns early whenever this is null.
     */
    internal var grabBinding: BottomSheetGrabBinding? = null
    private var grabAdapter: CartAdapter? = null
    /**
     * Latest detail sheet, kept so onDestroyView can dismiss it; opening another detail sheet
     * replaces this reference without dismissing the earlier one.
     */
    private var detailDialog: BottomSheetDialog? = null
    /**
     * Time of the last scroll-driven prefetch on the elapsedRealtime clock, used to throttle
     * onScrolled.
     */
    private var lastPrefetchAtMs: Long = 0L
    /**
     * Open-state chips keyed by their original label, so count updates can still find them after
     * their text has changed.
     */
    private val openStateChips = mutableMapOf<String, Chip>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCoursesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 带 hideBar 参数进入时显示返回箭头和页面标题。
        val hideBar = arguments?.getBoolean("hideBar", false) == true
        if (hideBar) {
            binding.btnBack.visibility = View.VISIBLE
            binding.tvPageTitle.text = "课程检索"

            binding.btnBack.setOnClickListener {
                findNavController().navigateUp()
            }

        }

        // Card taps are handed to CourseDetailSheetCallback with this fragment; checkbox taps
        // toggle the course in the ViewModel's global selection.
        adapter = CourseAdapter(
            onCardClick = CourseDetailSheetCallback(this),
            onCheckboxClick = { course ->
                // 交给 MainViewModel 维护全局选课状态。
                viewModel.toggleSelect(course.id)
            },
        )

        // 屏幕宽度不小于 600dp 时使用双列，否则单列。
        val screenDp = resources.configuration.screenWidthDp
        // Example: a 411dp phone gets one column and an 800dp tablet two; the width is read once
        // here, so a new width only applies when the view is created again.
        val useGrid = screenDp >= 600
        binding.rvCourses.layoutManager = if (useGrid) GridLayoutManager(requireContext(), 2) else LinearLayoutManager(requireContext())
        binding.rvCourses.adapter = adapter
        // Prefetch has two triggers: during a scroll at most once per PREFETCH_THROTTLE_MS, and
        // again whenever scrolling settles to idle, so the resting position is covered even if the
        // last throttled call ran earlier.
        binding.rvCourses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val now = SystemClock.elapsedRealtime()
                // Strictly greater, so a call exactly PREFETCH_THROTTLE_MS after the previous one
                // is still skipped.
                if (now - lastPrefetchAtMs > PREFETCH_THROTTLE_MS) {
                    lastPrefetchAtMs = now
                    prefetchAroundVisible()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The idle trigger is not throttled and does not update lastPrefetchAtMs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    prefetchAroundVisible()
                }
            }
        })

        // Each setup reads filterState.value once to pre-check the chip that matches the current
        // filter.
        setupCategoryChips()
        setupOpenStateChips()
        setupSortChips()

        // 搜索框内容变化时写入搜索词。
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including the setText prefills below, so those also reach the
            // ViewModel; a null Editable becomes an empty query.
            override fun afterTextChanged(s: Editable?) {
                viewModel.setSearch(s?.toString() ?: "")
            }
        })

        // 全选只影响当前可见课程。
        binding.btnSelectAll.setOnClickListener { viewModel.selectAllVisible() }

        // 筛选入口走底部 Sheet。
        binding.btnFilter.setOnClickListener { showFilterSheet() }

        // 课表入口打开课表页。
        binding.btnTimetable.setOnClickListener {
            startActivity(Intent(requireContext(), TimetableActivity::class.java))
        }

        // The bar and its button open the same sheet; showGrabSheet ignores the tap if one is
        // already showing.
        binding.layoutCartBar.setOnClickListener { showGrabSheet() }
        binding.btnCartBar.setOnClickListener { showGrabSheet() }

        // 带 focusName 进入时预填搜索框。
        val focusName = arguments?.getString("focusName").orEmpty()
        if (focusName.isNotBlank()) {
            // The TextWatcher is already registered, so this also sets the ViewModel search to
            // focusName.
            binding.etSearch.setText(focusName)
        }

        // 若直接进入课程页但 ViewModel 里已残留上次搜索词，也在空白搜索框时回显。
        if (focusName.isBlank()) {
            viewModel.filterState.value.searchQuery.takeIf { it.isNotBlank() }?.let { query ->
                if (binding.etSearch.text.isNullOrBlank()) {
                    // Writing the stored query back fires the watcher with the same text, so the
                    // ViewModel search stays as it was.
                    binding.etSearch.setText(query)
                }
            }
        }

        // focusId 用于直接打开具体课程的详情，而不仅是文本搜索。
        val focusId = arguments?.getString("focusId").orEmpty()
        if (focusId.isNotBlank()) {
            // Looks only at courses already in CourseRepository at this moment; if the id is not
            // found, no sheet opens.
            CourseRepository.courses.value.find { it.id == focusId }?.let { showCourseDetailSheet(it) }
        }

        // Collection starts last, after the adapter and chips exist, so the first emissions have
        // views to update.
        observeViewModel()
    }

    /**
     * 分类 Chip 使用显式的筛选样式。
     */
    private fun setupCategoryChips() {
        val categories = CourseCategoryNormalizer.FILTER_CHIPS
        // Chips are rebuilt from scratch; clearing first keeps repeated calls from duplicating
        // them.
        binding.cgCategory.removeAllViews()
        categories.forEach { cat ->
            val chip = Chip(requireContext(), null, com.peldalia.qiangke.R.style.Widget_QiangKe_Chip_Filter).apply {
                text = cat
                isCheckable = true
                isChecked = (cat == viewModel.filterState.value.category)
                // The click only reports the category; the checked state set here comes from
                // filterState at build time.
                setOnClickListener { viewModel.setCategory(cat) }
            }
            binding.cgCategory.addView(chip)
        }
    }

    private fun setupOpenStateChips() {
        // The map is cleared together with the views so it never points at chips from an earlier
        // view.
        openStateChips.clear()
        binding.cgOpenState.removeAllViews()
        CourseOpenStateFilter.CHIPS.forEach { state ->
            val chip = Chip(requireContext(), null, com.peldalia.qiangke.R.style.Widget_QiangKe_Chip_Filter).apply {
                text = state
                isCheckable = true
                isChecked = state == viewModel.filterState.value.openStateFilter
                // The listener captures the original label, so the ViewModel still receives "全部"
                // after renderOpenStateChipCounts has changed the chip text to "全部 120".
                setOnClickListener { viewModel.setOpenStateFilter(state) }
            }
            openStateChips[state] = chip
            binding.cgOpenState.addView(chip)
        }
    }

    /**
     * Uses three fixed labels; a label absent from the map is skipped by the safe call. Example:
     * counts with opening 80, notOpen 40 and total 120 give "本学期开课 80", "暂未开课 40" and "全部 120".
     */
    internal fun renderOpenStateChipCounts(counts: OpenStateCounts) {
        openStateChips["本学期开课"]?.text = "本学期开课 ${counts.opening}"
        openStateChips["暂未开课"]?.text = "暂未开课 ${counts.notOpen}"
        openStateChips["全部"]?.text = "全部 ${counts.total}"
    }

    internal fun renderEmptyState(currentCount: Int) {
        // 空态只在当前列表没有结果时显示。
        val isLoading = viewModel.isLoadingCourses.value
        // The message text below is chosen even when the empty view is hidden.
        binding.emptyState.visibility = if (currentCount == 0) View.VISIBLE else View.GONE
        // The loading text appears only while loading with no courses at all; once courses exist,
        // zero results mean the filters excluded everything, e.g. count 0 with 500 loaded courses
        // shows "未找到匹配课程".
        binding.tvEmptyText.text = if (isLoading && viewModel.courses.value.isEmpty()) {
            "正在加载课程…"
        } else {
            "未找到匹配课程"
        }
    }

    /** 排序 Chip：优先级 / 评分 / 学分 / 余量。 */
    private fun setupSortChips() {
        // The first value of each pair is the key sent to setSortBy and compared with
        // filterState.sortBy; the second is only the chip label.
        val sorts = listOf("priority" to "优先级", "rating" to "评分", "credits" to "学分", "seats" to "余量")
        binding.cgSort.removeAllViews()
        sorts.forEach { (key, label) ->
            val chip = Chip(requireContext(), null, com.peldalia.qiangke.R.style.Widget_QiangKe_Chip_Filter).apply {
                text = label
                isCheckable = true
                isChecked = key == viewModel.filterState.value.sortBy
                setOnClickListener { viewModel.setSortBy(key) }
            }
            binding.cgSort.addView(chip)
        }
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels collection when the view falls below STARTED and
            // relaunches it on return, so no UI update runs while stopped; viewLifecycleOwner ties
            // it to the view rather than the fragment.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 按状态分组收集，各自刷新相关 UI。
                observeViewModelScope(this)
            }
        }
    }

    /**
     * 展示课程点击后的底部详情 Sheet。
     *
     * 详情页内部的“加入志愿篮”通过 MainViewModel 同步选课状态；详情页本身只处理按钮显示等 UI 状态。
     */
    internal fun showCourseDetailSheet(course: Course) {
        val sheet = BottomSheetDialog(requireContext(), com.peldalia.qiangke.R.style.ThemeOverlay_QiangKe_BottomSheet)
        val sheetBinding = BottomSheetCourseDetailBinding.inflate(layoutInflater)

        sheetBinding.tvDetailName.text = course.name
        sheetBinding.tvDetailTeacher.text = course.teacher.ifBlank { "教师待定" }
        // Credits go through formatCredits, so 3 shows as "3 学分" and 2.5 as "2.5 学分".
        sheetBinding.tvDetailCredits.text = "${formatCredits(course.credits.toDouble())} 学分"
        sheetBinding.tvDetailCode.text = course.courseCode.ifBlank { "-" }
        sheetBinding.tvDetailCampus.text = course.campus.ifBlank { "-" }
        sheetBinding.tvDetailSchedule.text = CourseAdapter.fmtSchedule(course.schedule).ifBlank { "暂无上课时间" }
        sheetBinding.tvDetailLocation.text = CourseAdapter.fmtLocation(course.location, course.campus).ifBlank { "暂无上课地点" }
        sheetBinding.tvDetailRatingCount.text = if (course.ratingCount > 0) {
            "老师评分 ${course.rating}  (${course.ratingCount} 人)"
        } else {
            "暂无老师评分"
        }

        // The progress bar appears only when seats are known; a bare capacity is shown as text
        // alone.
        sheetBinding.progressDetail.visibility = if (course.hasKnownSeats) View.VISIBLE else View.GONE
        // capacityPercent is scaled as a fraction and clamped: 0.42 gives 42 and 1.3 gives 100.
        sheetBinding.progressDetail.progress = ((course.capacityPercent * 100).toInt()).coerceIn(0, 100)
        sheetBinding.tvDetailCapacity.setTextColor(
            requireContext().getColor(
                if (course.hasKnownSeats) com.peldalia.qiangke.R.color.status_fail else com.peldalia.qiangke.R.color.text_secondary
            ),
        )
        sheetBinding.progressDetail.setIndicatorColor(requireContext().getColor(com.peldalia.qiangke.R.color.status_fail))
        // Checked in order: known seats, e.g. "剩余 5 / 60"; capacity only, e.g. "容量 60 人";
        // otherwise the not-open message. That last case has capacity of 0 or less, where the card
        // below is hidden.
        sheetBinding.tvDetailCapacity.text = when {
            course.hasKnownSeats -> "剩余 ${course.availableSeats} / ${course.capacity}"
            course.capacity > 0 -> "容量 ${course.capacity} 人"
            else -> "选课暂未开放，无法获取真实余量"
        }
        sheetBinding.cardCapacity.visibility = if (course.capacity > 0) View.VISIBLE else View.GONE

        sheetBinding.cardReason.visibility = if (course.reason.isNotBlank()) View.VISIBLE else View.GONE
        sheetBinding.tvDetailReason.text = course.reason

        sheetBinding.tvDetailDepartment.text = course.category.ifBlank { "课程类别待定" }
        // 右上角显示课程优先级。
        sheetBinding.chipDetailPriority.text = priorityLabel(course.priority)

        // Read once when the sheet opens; the button does not follow selection changes made while
        // the sheet is visible.
        val alreadySelected = course.id in viewModel.selected.value
        // An already selected course can still be removed even if it is full; only adding a full
        // course is blocked.
        val selectEnabled = alreadySelected || !course.isKnownFull
        sheetBinding.btnDetailSelect.text = when {
            alreadySelected -> "移出志愿篮"
            course.isKnownFull -> "已满员，无法加入"
            else -> "加入志愿篮"
        }
        sheetBinding.btnDetailSelect.isEnabled = selectEnabled
        sheetBinding.btnDetailSelect.alpha = if (selectEnabled) 1f else 0.45f
        sheetBinding.btnDetailSelect.setOnClickListener {
            // Rechecked inside the listener; the sheet closes on any tap either way.
            if (selectEnabled) {
                viewModel.toggleSelect(course.id)
            }
            sheet.dismiss()
        }
        sheetBinding.btnDetailClose.setOnClickListener { sheet.dismiss() }

        sheet.setContentView(sheetBinding.root)
        detailDialog = sheet
        // The expanded state is applied once the dialog is shown, with skipCollapsed so the sheet
        // does not rest in a half-open state.
        sheet.setOnShowListener {
            sheet.behavior.skipCollapsed = true
            sheet.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        }
        sheet.show()

        // 详情页打开后再懒请求一次完整课程信息，把上课时间/地点等字段补齐。
        val needsFetch = course.schedule.isBlank() || course.capacity <= 0
        if (needsFetch) {
            // Rewrites schedule, location, rating, campus, capacity and reason with the same
            // formatting as the first render; name, teacher, credits, code, category and priority
            // stay as first shown. Colors come from the sheet's own context instead of
            // requireContext, so this does not need the fragment to be attached.
            fetchDetailForSheet(course) { updated ->
                val context = sheetBinding.root.context
                sheetBinding.tvDetailSchedule.text =
                    CourseAdapter.fmtSchedule(updated.schedule).ifBlank { "暂无上课时间" }
                sheetBinding.tvDetailLocation.text =
                    CourseAdapter.fmtLocation(updated.location, updated.campus).ifBlank { "暂无上课地点" }
                sheetBinding.tvDetailRatingCount.text =
                    if (updated.ratingCount > 0) "老师评分 ${updated.rating}  (${updated.ratingCount} 人)" else "暂无老师评分"

                sheetBinding.tvDetailCampus.text = updated.campus.ifBlank { "-" }
                sheetBinding.progressDetail.visibility =
                    if (updated.hasKnownSeats) View.VISIBLE else View.GONE
                sheetBinding.progressDetail.progress =
                    ((updated.capacityPercent * 100).toInt()).coerceIn(0, 100)
                sheetBinding.tvDetailCapacity.setTextColor(
                    context.getColor(
                        if (updated.hasKnownSeats) com.peldalia.qiangke.R.color.status_fail else com.peldalia.qiangke.R.color.text_secondary
                    )
                )
                sheetBinding.progressDetail.setIndicatorColor(
                    context.getColor(com.peldalia.qiangke.R.color.status_fail)
                )
                sheetBinding.tvDetailCapacity.text = when {
                    updated.hasKnownSeats -> "剩余 ${updated.availableSeats} / ${updated.capacity}"
                    updated.capacity > 0 -> "容量 ${updated.capacity} 人"
                    else -> "选课暂未开放，无法获取真实余量"
                }
                sheetBinding.cardCapacity.visibility =
                    if (updated.capacity > 0) View.VISIBLE else View.GONE
                sheetBinding.cardReason.visibility =
                    if (updated.reason.isNotBlank()) View.VISIBLE else View.GONE
                sheetBinding.tvDetailReason.text = updated.reason
            }
        }
    }

    /** 详情 Sheet 懒请求详情，再把最新信息回填到 UI。 */
    private fun fetchDetailForSheet(course: Course, onUpdated: (Course) -> Unit) {
        // jxb is the course code; when it is blank no request is made and onUpdated is never
        // called.
        val jxb = course.courseCode
        if (jxb.isBlank()) return
        // kch is the id with the "jwc_<code>_" prefix removed, e.g. id "jwc_A1_B2" with code "A1"
        // gives "B2"; an id without that prefix passes through unchanged.
        val kch = course.id.removePrefix("jwc_${jxb}_")
        // Sheet refreshes and prefetches both go through DetailSheetCallback with the original
        // course and the update lambda.
        CourseApiRepository.loadCourseDetail(jxb, kch, DetailSheetCallback(course, onUpdated))
    }

    /**
     * 预取接近可视区且缺少详情的课程，最多 6 门。
     */
    internal fun prefetchCourses(courses: List<Course>) {
        // Only courses with a courseCode can be requested. A course that already has both a
        // schedule and a positive capacity counts as complete and is skipped, and so is one whose
        // detail was already requested. At most 6 requests are sent per call; DetailSheetCallback
        // writes their results to the repository.
        courses
            .asSequence()
            .filter(PrefetchCourseFilter)
            .filterNot(buildDetailRequestedCheck())
            .take(PREFETCH_PER_PASS)
            .forEach { fetchDetailForSheet(it, PrefetchResultIgnored) }
    }

    private fun prefetchAroundVisible() {
        // Without a layout manager there is no position to prefetch around.
        val lm = binding.rvCourses.layoutManager ?: return
        val last = when (lm) {
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            is GridLayoutManager -> lm.findLastVisibleItemPosition()
            else -> return
        }
        // Visible adapter positions are mapped onto filteredCourses by index.
        val list = viewModel.filteredCourses.value
        if (last >= 0 && list.isNotEmpty()) {
            // The window is the last visible row plus up to VISIBLE_WINDOW_BACK rows before it,
            // clipped to the list. If the list shrank below the last visible position, fromIndex
            // can exceed toIndex, and minOf turns that into an empty range instead of a subList
            // exception.
            val fromIndex = (last - VISIBLE_WINDOW_BACK).coerceAtLeast(0)
            val toIndex = (last + 1).coerceAtMost(list.size)
            prefetchCourses(list.subList(minOf(fromIndex, toIndex), toIndex))
        }
    }

    private fun showGrabSheet() {
        if (grabDialog?.isShowing == true) return
        val sheet = BottomSheetDialog(requireContext(), com.peldalia.qiangke.R.style.ThemeOverlay_QiangKe_BottomSheet)
        val sheetBinding = BottomSheetGrabBinding.inflate(layoutInflater)
        grabBinding = sheetBinding
        // A fresh adapter is made for each opening; removal and attempt text are delegated to the
        // ViewModel.
        grabAdapter = CartAdapter(
            onRemove = { viewModel.removeFromCart(it) },
            attemptTextProvider = { viewModel.grabAttemptText(it) },
        )

        sheetBinding.rvGrabCourses.layoutManager = LinearLayoutManager(requireContext())
        sheetBinding.rvGrabCourses.adapter = grabAdapter
        sheetBinding.btnCloseGrab.setOnClickListener { sheet.dismiss() }
        sheetBinding.btnStartGrab.setOnClickListener {
            // The sheet is re-rendered here to update button states immediately.
            viewModel.startGrab()
            renderGrabSheet()
        }
        // Retry is not followed by a manual re-render; its button states wait for the next render
        // call.
        sheetBinding.btnRetryGrab.setOnClickListener { viewModel.retryFailed() }
        sheetBinding.btnPrecheckGrab.setOnClickListener {
            viewModel.precheckCart()
            renderGrabSheet()
        }
        sheetBinding.btnClearGrab.setOnClickListener {
            // Clearing asks for confirmation first; cancel leaves the cart unchanged.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("清空志愿篮")
                .setMessage("确定要移除志愿篮中的所有课程吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> viewModel.clearCart() }
                .show()
        }

        sheet.setContentView(sheetBinding.root)
        grabDialog = sheet
        // Clearing these references makes renderGrabSheet return early once the sheet is gone,
        // even though the grab flows keep emitting.
        sheet.setOnDismissListener {
            grabDialog = null
            grabBinding = null
            grabAdapter = null
        }
        // Rendered once before showing, so the sheet opens with current data instead of waiting
        // for the next emission.
        renderGrabSheet()
        sheet.show()
    }

    internal fun renderGrabSheet(selectedCourses: List<Course>? = null, statuses: Map<String, GrabStatus>? = null) {
        // Renders only while the grab sheet is open. The selection and grab collectors call this,
        // and missing arguments fall back to the ViewModel's current values.
        val sheetBinding = grabBinding ?: return
        val courses = selectedCourses ?: viewModel.getCartCourses()
        val statusMap = statuses ?: viewModel.grabStatusMap.value
        // Example: three courses of 2, 1.5 and 3 credits make the first summary line "3 门课程  ·
        // 6.5 学分".
        val credits = courses.sumOf { it.credits.toDouble() }
        val precheck = viewModel.precheckSummary.value
        sheetBinding.tvGrabSheetSummary.text = buildString {
            append("${courses.size} 门课程  ·  ${formatCredits(credits)} 学分\n")
            append(viewModel.grabReadinessText())
            // The precheck line is added only when a precheck summary exists.
            if (precheck.isNotBlank()) append("\n").append(precheck)
        }
        val precheckRunning = viewModel.precheckRunning.value
        // Precheck needs a non-empty cart and is locked while a precheck or a grab is running.
        sheetBinding.btnPrecheckGrab.isEnabled = courses.isNotEmpty() && !precheckRunning && !viewModel.isGrabbing.value
        sheetBinding.btnPrecheckGrab.text = if (precheckRunning) "预检中…" else "预检开课状态"
        val stats = viewModel.grabStats.value
        sheetBinding.tvGrabStats.text = getString(com.peldalia.qiangke.R.string.grab_sheet_stats, stats.success, stats.fail, stats.pending)
        sheetBinding.emptyGrabState.visibility = if (courses.isEmpty()) View.VISIBLE else View.GONE
        sheetBinding.rvGrabCourses.visibility = if (courses.isNotEmpty()) View.VISIBLE else View.GONE
        grabAdapter?.submitList(
            courses = courses,
            statuses = statusMap,
            attempts = viewModel.grabAttemptInfoMap.value,
        )
        // Courses known to be full cannot be grabbed: a cart of three full courses disables the
        // button and shows "无余量课程不可抢", while an empty cart disables it but keeps "开始抢课".
        val grabbableCourses = courses.filter { !it.isKnownFull }
        sheetBinding.btnStartGrab.isEnabled = grabbableCourses.isNotEmpty() && !viewModel.isGrabbing.value
        sheetBinding.btnStartGrab.text = if (courses.isNotEmpty() && grabbableCourses.isEmpty()) {
            "无余量课程不可抢"
        } else {
            "开始抢课"
        }
        sheetBinding.btnClearGrab.isEnabled = courses.isNotEmpty() && !viewModel.isGrabbing.value
        // Enabled when any course has failed and its attempt info is absent or marked retryable;
        // absent info counts as retryable.
        sheetBinding.btnRetryGrab.isEnabled = statusMap.any {
            it.value == com.peldalia.qiangke.data.model.GrabStatus.FAIL &&
                (viewModel.grabAttemptInfoMap.value[it.key]?.retryable ?: true)
        }
        sheetBinding.progressGrab.visibility = if (viewModel.isGrabbing.value) View.VISIBLE else View.GONE
    }

    /** 筛选面板：优先级 / 学分 / 评分 / 老师 / 课号 / 校区 / 时间等条件。 */
    private fun showFilterSheet() {
        val sheet = BottomSheetDialog(requireContext(), com.peldalia.qiangke.R.style.ThemeOverlay_QiangKe_BottomSheet)
        val sb = DialogFilterBinding.inflate(layoutInflater)
        sheet.setContentView(sb.root)
        // Set before showing as well as in the show listener.
        sheet.behavior.skipCollapsed = true   // 跳过半展开状态
        sheet.setOnShowListener {
            sheet.behavior.skipCollapsed = true
            sheet.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        }

        val f = viewModel.filterState.value

        // Maps the stored Priority back to its chip label; these strings must match priLabels and
        // the reverse mapping in btnApply exactly, because chips are matched by text.
        val curPri = when (f.priority) {
            Priority.URGENT -> "紧缺必修"
            Priority.HIGH -> "强烈推荐"
            Priority.NORMAL -> "正常选修"
            Priority.ELECTIVE -> "拓展选修"
            null -> "全部"
        }
        val priLabels = listOf("全部", "紧缺必修", "强烈推荐", "正常选修", "拓展选修")
        setupSingleChoiceChipGroup(sb.cgPriority, priLabels, curPri)

        val creditLabels = listOf("全部", "1 学分", "2 学分", "3 学分")
        setupSingleChoiceChipGroup(sb.cgCredit, creditLabels, f.creditFilter)

        val ratingLabels = listOf("全部", "4.5+", "4.0+")
        setupSingleChoiceChipGroup(sb.cgRating, ratingLabels, f.ratingFilter)

        sb.etTeacher.setText(f.teacherQuery)
        sb.etCode.setText(f.codeQuery)
        sb.switchExcluded.isChecked = f.showExcluded
        sb.switchPlanUnpassed.isChecked = f.planUnpassedOnly

        val campusTabs = arrayOf("全部", "龙湖校区", "经济技术开发区校区")
        // indexOf gives -1 for a campus not in campusTabs, which is clamped to 0, "全部". On apply
        // the spinner position is mapped back through the same array, so its entries have to
        // follow this order.
        sb.spCampus.setSelection(campusTabs.indexOf(f.campus).coerceAtLeast(0))

        // 时间筛选：星期 / 节次 / 周数 + 避免课程冲突
        val timeDays = listOf("全部", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
        setupSingleChoiceChipGroup(sb.cgTimeDay, timeDays, f.timeDay)
        val timePeriods = listOf("全部", "1-2 节", "3-4 节", "5-6 节", "7-8 节", "9-10 节")
        setupSingleChoiceChipGroup(sb.cgTimePeriod, timePeriods, f.timePeriod)
        val timeWeeks = listOf("全部", "1-9 周", "10-18 周")
        setupSingleChoiceChipGroup(sb.cgTimeWeeks, timeWeeks, f.timeWeeks)
        sb.switchAvoidConflicts.isChecked = f.avoidConflicts

        sb.btnApply.setOnClickListener {
            // When no chip is checked the text is null, which maps to a null priority, the same as
            // "全部".
            val priority = when (getSelectedChipText(sb.cgPriority)) {
                "紧缺必修" -> Priority.URGENT
                "强烈推荐" -> Priority.HIGH
                "正常选修" -> Priority.NORMAL
                "拓展选修" -> Priority.ELECTIVE
                else -> null
            }
            val credit = getSelectedChipText(sb.cgCredit) ?: "全部"
            val rating = getSelectedChipText(sb.cgRating) ?: "全部"
            val teacher = sb.etTeacher.text?.toString().orEmpty()
            val code = sb.etCode.text?.toString().orEmpty()
            // coerceIn turns a position of -1 or one past the array into a valid index.
            val campus = campusTabs[sb.spCampus.selectedItemPosition.coerceIn(campusTabs.indices)]
            val showExcluded = sb.switchExcluded.isChecked
            val timeDay = getSelectedChipText(sb.cgTimeDay) ?: "全部"
            val timePeriod = getSelectedChipText(sb.cgTimePeriod) ?: "全部"
            val timeWeeks = getSelectedChipText(sb.cgTimeWeeks) ?: "全部"
            viewModel.applyFilter(priority, credit, rating, teacher, code, campus,
                showExcluded, timeDay, timePeriod, timeWeeks,
                sb.switchAvoidConflicts.isChecked, sb.switchPlanUnpassed.isChecked)
            sheet.dismiss()
        }
        sb.btnReset.setOnClickListener {
            // The filter is reset in the ViewModel; the sheet is closed rather than redrawn with
            // the defaults.
            viewModel.resetFilter()
            sheet.dismiss()
        }
        sheet.show()
    }

    /** 把单选分组名单动态填充为 Chip，并预选当前值。 */
    private fun setupSingleChoiceChipGroup(group: ChipGroup, options: List<String>, selected: String?) {
        // Old chips are removed first; single selection unchecks the others when one is tapped. If
        // selected matches no label, e.g. null, no chip starts checked.
        group.removeAllViews()
        group.isSingleSelection = true
        options.forEach { label ->
            val chip = Chip(requireContext(), null, com.peldalia.qiangke.R.style.Widget_QiangKe_Chip_Filter).apply {
                text = label
                isCheckable = true
                isChecked = label == selected
            }
            group.addView(chip)
        }
    }

    private fun getSelectedChipText(group: ChipGroup): String? {
        val checkedId = group.checkedChipId
        // No checked chip returns null, and callers fall back to "全部".
        if (checkedId == View.NO_ID) return null
        val chip = group.findViewById<Chip>(group.checkedChipId)
        return chip?.text?.toString()
    }

    private fun priorityLabel(priority: Priority): String = when (priority) {
        Priority.URGENT -> "紧缺必修"
        Priority.HIGH -> "强烈推荐"
        Priority.NORMAL -> "正常选修"
        Priority.ELECTIVE -> "拓展选修"
    }

    internal fun formatCredits(value: Double): String {
        // Whole numbers drop the decimal, e.g. 3.0 gives "3"; other values get one decimal from
        // String.format in the default locale, e.g. 2.5 gives "2.5".
        return if (value % 1.0 == 0.0) value.toInt().toString() else String.format("%.1f", value)
    }

    override fun onDestroyView() {
        // Sheets are dismissed before the references are dropped; dismissing the grab sheet also
        // runs its dismiss listener, which clears the same fields.
        grabDialog?.dismiss()
        grabDialog = null
        detailDialog?.dismiss()
        detailDialog = null
        grabBinding = null
        grabAdapter = null
        // From here until the next onCreateView, reading binding throws.
        _binding = null
        super.onDestroyView()
    }
}
