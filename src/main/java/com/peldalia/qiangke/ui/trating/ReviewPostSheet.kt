/*
 * Shows a bottom sheet where the user rates and reviews either a teacher or a course, then sends
 * the review through ControlPlaneClient. The static show helper packs the target, display text and
 * any earlier review into the fragment arguments, and the view setup reads them back to fill the
 * title, tag chips and prefilled values. In teacher mode, three rows of detail stars keep their
 * scores in dimValues, and onSubmit turns unscored rows into nulls. Submission runs on the IO
 * dispatcher inside the view lifecycle scope, and the result either closes the sheet or switches
 * the button to a retry state.
 */
package com.peldalia.qiangke.ui.trating

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.MyReview
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.SheetReviewPostBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发评价的底部抽屉。两种入口共用：老师模式（含分项打分）/ 课程模式（只有总评星 + 标签）。
 * 教师模式下分项星都不点视为不打。教师模式 mode="teacher"，目标主键 key。
 */
class ReviewPostSheet : BottomSheetDialogFragment() {

    private var _binding: SheetReviewPostBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!

    /** 关闭回调。 */
    private var dismissCallback: (() -> Unit)? = null

    /**
     * Keys cover only 1 to 5, so a lookup with 0, such as an empty rating bar, gets null and
     * callers fall back to an empty string.
     */
    private val words = mapOf(1 to "1 · 很差", 2 to "2 · 一般", 3 to "3 · 还行", 4 to "4 · 满意", 5 to "5 · 超赞")
    /** 分项星 0/1/2 分别对应教学/出勤/给分。 */
    private val dimValues = intArrayOf(0, 0, 0)

    /**
     * These getters read the arguments on every access, so they fail if the sheet was not created
     * through show or with arguments set.
     */
    private val mode get() = requireArguments().getString("mode") ?: "teacher"
    private val key get() = requireArguments().getString("key") ?: ""
    private val name get() = requireArguments().getString("name") ?: ""
    private val sub get() = requireArguments().getString("sub") ?: ""

    /**
     * The getter builds a new list on each call, and any mode other than "teacher" gets the course
     * tags.
     */
    private val presetTags: List<String>
        get() = if (mode == "teacher")
            listOf("认真负责", "讲得清楚", "给分好", "有互动", "风趣幽默", "温柔耐心")
        else
            listOf("给分好", "干货满满", "作业适中", "考试偏难", "有项目实践", "点名多")

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from the close button, a successful submit or demo
        // mode.
        dismissCallback?.invoke()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetReviewPostBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.tvSheetTitle.text = if (mode == "teacher") "评价 $name 老师" else "评价课程 $name"
        binding.tvSheetSub.text = sub
        // 分项打分只在教师模式下展示
        binding.dimBox.visibility = if (mode == "teacher") View.VISIBLE else View.GONE

        // 标签池：按模式换
        val preset = presetTags
        // A chip starts checked only if its exact text appears in this list.
        val preCheck = requireArguments().getStringArrayList("tags") ?: arrayListOf<String>()
        for (t in preset) {
            val chip = layoutInflater.inflate(R.layout.item_tag_chip, binding.chipGroup, false) as Chip
            chip.text = t
            chip.isChecked = t in preCheck
            binding.chipGroup.addView(chip)
        }

        // 编辑时预填上次的数据
        val prevScore = requireArguments().getInt("pfScore", 0)
        val prevText = requireArguments().getString("pfContent") ?: ""
        // A prefilled score above 0 marks an edit; show passes 0 when there is no earlier review.
        val isEditing = prevScore > 0
        if (isEditing) {
            binding.ratingOverall.rating = prevScore.toFloat()
            binding.etContent.setText(prevText)
            binding.tvWord.text = words[prevScore] ?: ""
            // The counter is set by hand here because the TextWatcher is attached later and does
            // not fire for this setText.
            binding.tvCounter.text = "${prevText.length} / 500"
        }

        // 评分联动文字——用户点击或编辑模式下都更新
        binding.ratingOverall.setOnRatingBarChangeListener { _, value, fromUser ->
            if (fromUser || isEditing) binding.tvWord.text = words[value.toInt()] ?: ""
        }

        // 字数计数
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as 0 characters.
                binding.tvCounter.text = "${s?.length ?: 0} / 500"
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // 教学/出勤/给分 分项打分。
        setupDimRow(binding.dimTeaching, 0)
        // The index passed here picks the dimValues slot the row writes to, and onSubmit reads the
        // same slots.
        setupDimRow(binding.dimAttendance, 1)
        setupDimRow(binding.dimGrading, 2)

        binding.btnClose.setOnClickListener { dismiss() }
        binding.btnSubmit.setOnClickListener { onSubmit() }
    }

    private fun setupDimRow(row: LinearLayout, index: Int) {
        // row 里是若干 ImageView，索引 i 对应 i+1 颗星
        for (i in 0 until row.childCount) {
            val star = row.getChildAt(i) as ImageView
            star.setOnClickListener {
                // 同一颗再点一次取消（变回 0）
                val current = dimValues[index]
                // Tapping the star that matches the current value clears the row. For example,
                // with a value of 3, tapping the third star gives 0, and tapping the first star
                // gives 1.
                val newValue = if (current == i + 1) 0 else i + 1
                dimValues[index] = newValue
                paintDimRow(row, newValue)
            }
        }
        // Every row starts gray with a value of 0. Prefill does not restore detail scores.
        paintDimRow(row, 0)
    }

    private fun paintDimRow(row: LinearLayout, value: Int) {
        val gold = ContextCompat.getColor(requireContext(), R.color.rating_star)
        val gray = ContextCompat.getColor(requireContext(), R.color.surface_variant)
        for (i in 0 until row.childCount) {
            val star = row.getChildAt(i) as ImageView
            // Stars with an index below the value turn gold. For example, a value of 2 colors
            // stars 0 and 1.
            star.setColorFilter(if (i < value) gold else gray)
        }
    }

    private fun onSubmit() {
        // toInt drops any fractional part, so 3.5 is sent as 3 and anything below 1 stops the
        // submit.
        val overall = binding.ratingOverall.rating.toInt()
        if (overall < 1) {
            Toast.makeText(context, "先点一下星星打个分", Toast.LENGTH_SHORT).show()
            return
        }
        val content = binding.etContent.text?.toString()?.trim().orEmpty()

        // 演示模式：不调用真实接口
        if (CourseRepository.isDemoMode) {
            Toast.makeText(context, "演示模式：评价未真实发送", Toast.LENGTH_SHORT).show()
            dismiss()
            return
        }
        // Disabling the button blocks repeat taps until the request finishes.
        binding.btnSubmit.isEnabled = false

        // The application context is captured up front so the IO call does not need the fragment's
        // context.
        val app = requireContext().applicationContext
        // A detail score is sent only in teacher mode and only if it was set. An untouched row or
        // course mode sends null.
        val dimT = if (mode == "teacher" && dimValues[0] >= 1) dimValues[0].toFloat() else null
        val dimA = if (mode == "teacher" && dimValues[1] >= 1) dimValues[1].toFloat() else null
        val dimG = if (mode == "teacher" && dimValues[2] >= 1) dimValues[2].toFloat() else null
        // 把选中的标签收齐
        val tags = ArrayList<String>()
        for (i in 0 until binding.chipGroup.childCount) {
            // Children that are not Chips are skipped.
            val chip = binding.chipGroup.getChildAt(i) as? Chip ?: continue
            if (chip.isChecked) tags.add(chip.text.toString())
        }
        // This scope is cancelled when the view is destroyed, which stops the result handling for
        // a closed sheet.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ControlPlaneClient.submitReview(
                    app, mode, key, name, overall, content.takeIf { it.isNotBlank() },
                    dimT, dimA, dimG, tags
                )
            }
            // If the view was torn down while the request was running, nothing is touched.
            if (_binding == null) return@launch
            when (result) {
                is ControlPlaneClient.RatingSubmitResult.Success -> {
                    Toast.makeText(context, "已提交，人工审核通过后公开展示", Toast.LENGTH_LONG).show()
                    dismiss()
                }
                is ControlPlaneClient.RatingSubmitResult.Fail -> {
                    // On failure, the button comes back as a retry and the server message is
                    // shown.
                    binding.btnSubmit.isEnabled = true
                    binding.btnSubmit.text = "重试提交"
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released because the fragment can outlive its view.
        _binding = null
    }

    companion object {
        /** 弹出评价抽屉；onDismissed 在抽屉关闭时调用。 */
        fun show(
            host: FragmentActivity,
            mode: String,
            targetKey: String,
            displayName: String,
            subtitle: String,
            prefill: MyReview?,
            onDismissed: (() -> Unit)? = null
        ) {
            // Call this from an activity; the callback set below is fired by onDismiss.
            val sheet = ReviewPostSheet()
            sheet.arguments = bundleOf(
                "mode" to mode,
                "key" to targetKey,
                "name" to displayName,
                "sub" to subtitle,
                // 编辑模式带上次数据（null 表示发新评价）
                "pfScore" to (prefill?.score ?: 0),
                "pfContent" to (prefill?.content ?: ""),
                "tags" to ArrayList<String>()
            )
            sheet.dismissCallback = onDismissed
            sheet.show(host.supportFragmentManager, "ReviewPostSheet")
        }
    }
}
