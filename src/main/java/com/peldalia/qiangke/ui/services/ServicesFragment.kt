/*
 * Builds the services screen: a grid of entries that each open an activity, or for the grab zone a
 * navigation destination, and only after the entry's feature key passes through FeatureGate. Live
 * subtitles and badges come from flows on the activity-scoped MainViewModel, collected only while
 * the view is at least STARTED. The grab zone entry depends on the grabUnlocked field, which
 * refreshGrabZone sets from UnlockAccess for the current student ID on view creation and on every
 * resume. While that field is false, the collectors and the countdown loop leave the grab badges
 * alone, so the locked placeholders stay visible.
 */
package com.peldalia.qiangke.ui.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.AacCreditRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.FragmentServicesBinding
import com.peldalia.qiangke.databinding.IncludeGrabZoneEntryBinding
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.courses.TimetableActivity
import com.peldalia.qiangke.ui.grab.GrabZoneUi
import com.peldalia.qiangke.ui.grab.UnlockPrompt
import com.peldalia.qiangke.ui.trating.TeacherRatingActivity
import com.peldalia.qiangke.util.FeatureGate
import com.peldalia.qiangke.util.UnlockAccess

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServicesFragment : Fragment() {

    private var _binding: FragmentServicesBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, because _binding is cleared
     * when the view is destroyed.
     */
    private val binding get() = _binding!!

    private lateinit var vm: MainViewModel
    private lateinit var zoneEntry: IncludeGrabZoneEntryBinding
    /** 当前学号的抢课解锁态，由 refreshGrabZone 更新 */
    private var grabUnlocked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentServicesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this fragment shares the same MainViewModel instance with
        // other fragments of the host activity.
        vm = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        zoneEntry = binding.svcGrabZone

        binding.svcGrades.setOnClickListener { gated("study.grades") { open(GradesActivity::class.java) } }
        binding.svcZongce.setOnClickListener { gated("study.zongce") { open(ZongceActivity::class.java) } }
        binding.svcExam.setOnClickListener { gated("study.exam") { open(ExamActivity::class.java) } }
        binding.svcPlan.setOnClickListener { gated("study.plan") { open(PlanActivity::class.java) } }
        binding.svcLaborClub.setOnClickListener { gated("study.labor_club") { open(LaborClubActivity::class.java) } }
        binding.svcAacCredit.setOnClickListener {
            gated("study.aac_credit") {
                AacCreditRepository.prewarm()
                open(AacCreditActivity::class.java)
            }
        }
        binding.svcTimetable.setOnClickListener {
            // The timetable has two checks: the feature gate first, then the grab unlock check for
            // the current student, which decides whether the activity is opened.
            gated("study.timetable") { withGrabAccess { open(TimetableActivity::class.java) } }
        }
        binding.svcEvaluate.setOnClickListener { gated("study.evaluate") { open(EvaluationActivity::class.java) } }
        binding.svcTeacherRating.setOnClickListener {
            gated("study.teacher_rating") { open(TeacherRatingActivity::class.java) }
        }
        // 抢课专区入口
        zoneEntry.root.setOnClickListener {
            // Unlike the other entries, this one moves within the navigation graph instead of
            // starting a separate activity.
            gated("grab.zone") { requireNav().navigate(R.id.grabZoneFragment) }
        }
        // Runs before the collectors below start, so grabUnlocked already holds the current state
        // by the time they emit.
        refreshGrabZone()
        binding.svcCard.setOnClickListener { gated("life.card") { open(CardActivity::class.java) } }
        binding.svcPower.setOnClickListener { gated("life.power") { open(PowerActivity::class.java) } }
        binding.svcDoor.setOnClickListener { gated("life.door") { open(DoorActivity::class.java) } }
        binding.svcFix.setOnClickListener { gated("life.fix") { open(FixActivity::class.java) } }

        // 随学生信息、已选课程和抢课统计刷新副标题与徽标，并每秒刷新倒计时。
        viewLifecycleOwner.lifecycleScope.launch {
            // When the view drops below STARTED, the block is cancelled, which also stops the
            // one-second loop. It restarts on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    vm.studentInfo.collect { info ->
                        binding.svcPlanSub.text = if (!info.hasCredits) {
                            "尚未获取培养方案数据"
                        } else {
                            "及格 ${info.passedCourses} 门 · 待修 ${info.planCourses.count { !it.passed }} 门"
                        }
                        // The GPA check requires a value above zero. A GPA of exactly 0 falls back
                        // to the generic subtitle instead of showing "GPA 0.00".
                        binding.svcGradesSub.text = if (info.hasAcademicInfo && info.gpa > 0) {
                            "GPA %.2f · 均分 %.1f".format(info.gpa, info.averageScore)
                        } else {
                            "历学期成绩 · GPA 与排名"
                        }
                    }
                }
                launch {
                    vm.selected.collect { s ->
                        if (!grabUnlocked) return@collect
                        zoneEntry.svcCartBadge.text = s.size.toString()
                    }
                }
                launch {
                    vm.grabStats.collect { st ->
                        if (!grabUnlocked) return@collect
                        // Failures take priority over pending. With total 5, fail 1 and pending 2
                        // the badge reads "1 失败". With fail 0 and pending 2 it reads "2 等待".
                        zoneEntry.svcProgressBadge.text = when {
                            st.total == 0 -> "等待"
                            st.fail > 0 -> "${st.fail} 失败"
                            st.pending > 0 -> "${st.pending} 等待"
                            else -> "完成"
                        }
                        // Only a run that has started and has no failures and no pending items
                        // counts as done. For example, total 3, fail 0 and pending 0 gives
                        // status_ok. Every other case, including total 0, gives status_warn.
                        val ok = st.total > 0 && st.fail == 0 && st.pending == 0
                        zoneEntry.svcProgressBadge.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                if (ok) R.color.status_ok else R.color.status_warn
                            )
                        )
                    }
                }
                launch {
                    while (true) {
                        if (grabUnlocked) {
                            // The student ID is read again on every tick, so a change of student
                            // shows up in the countdown within about a second.
                            zoneEntry.svcGrabEta.text = GrabZoneUi.etaText(GrabZoneUi.resolveTarget(CourseRepository.currentStudentId))
                        }
                        delay(1_000)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can be reached without a live view. This guard stops the binding getter from
        // throwing.
        if (_binding == null) return
        refreshGrabZone()
        // When the "pending" key has never been written, the default is -1, which hides the badge
        // just as 0 does.
        val pending = requireContext()
            .getSharedPreferences("svc_eval", Context.MODE_PRIVATE)
            .getInt("pending", -1)
        applyEvalBadge(pending)
    }

    private fun applyEvalBadge(pending: Int) {
        // Any positive count shows the badge, so 3 reads "3 待评". Zero or a negative value hides it
        // with GONE, which frees its layout space.
        if (pending > 0) {
            binding.svcEvaluateBadge.text = "$pending 待评"
            binding.svcEvaluateBadge.visibility = View.VISIBLE
        } else binding.svcEvaluateBadge.visibility = View.GONE
    }

    private fun gated(flagKey: String, action: () -> Unit) {
        // Passes the key and the action on unchanged. Whether and when the action runs is decided
        // inside FeatureGate.require.
        FeatureGate.require(requireContext(), flagKey, action)
    }

    /**
     * 要求当前学号已解锁后再执行 action。
     */
    private fun withGrabAccess(action: () -> Unit) {
        UnlockPrompt.requireUnlockedForStudent(
            requireContext(),
            CourseRepository.currentStudentId,
            action
        )
    }

    /** 按当前学号的解锁状态刷新抢课入口的 chip 与徽标。 */
    private fun refreshGrabZone() {
        val access = UnlockAccess.stateOf(requireContext(), CourseRepository.currentStudentId)
        // The previous state is captured before it is overwritten, so the locked-to-unlocked
        // transition can be detected below.
        val wasUnlocked = grabUnlocked
        grabUnlocked = access.unlocked
        GrabZoneUi.bindChip(
            zoneEntry.svcGrabChipBox,
            zoneEntry.svcGrabChipDot,
            zoneEntry.svcGrabChip,
            access,
            GrabZoneUi.unlockedChipLabel(GrabZoneUi.resolveTarget(CourseRepository.currentStudentId))
        )
        // When unlocked, the cart badge colour is set on every refresh, but its text is only reset
        // on a transition. When locked, all three fields are replaced with "—" in the muted
        // colour.
        if (grabUnlocked) {
            zoneEntry.svcCartBadge.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_primary)
            )
            // These are defaults shown until the collectors emit and overwrite them. They are set
            // only when the zone was locked before, so values already shown are kept.
            if (!wasUnlocked) {
                zoneEntry.svcCartBadge.text = "0"
                zoneEntry.svcProgressBadge.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.status_warn)
                )
                zoneEntry.svcProgressBadge.text = "等待"
            }
            // Only the ETA colour is set here. Its text is filled by the one-second loop in
            // onViewCreated.
            zoneEntry.svcGrabEta.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.brand_600)
            )
        } else {
            zoneEntry.svcCartBadge.text = "—"
            zoneEntry.svcCartBadge.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_muted)
            )
            zoneEntry.svcProgressBadge.text = "—"
            zoneEntry.svcProgressBadge.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_muted)
            )
            zoneEntry.svcGrabEta.text = "—"
            zoneEntry.svcGrabEta.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_muted)
            )
        }
    }

    /** 打开独立 Activity 页面 */
    private fun open(cls: Class<*>) {
        startActivity(Intent(requireContext(), cls))
    }

    private fun developing(name: String) {
        Toast.makeText(context, "${name} 开发中，敬请期待", Toast.LENGTH_SHORT).show()
    }

    private fun requireNav(): NavController = findNavController()

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // A recreated view starts from layout defaults. Resetting this field makes the next
        // refreshGrabZone treat the zone as newly unlocked, so it writes the default badges again.
        grabUnlocked = false
    }
}
