/*
 * Bottom sheet for rating one teacher or one course. It collects a star score and optional text,
 * sends them through ControlPlaneClient on the IO dispatcher, and on success refreshes that
 * target's score through RatingRepository before closing. The target comes from the arguments
 * bundle that show() builds. The dismiss callback is held in a plain field and fires on every
 * dismissal, whether cancelled, submitted or in demo mode. Views are reachable only between
 * onCreateView and onDestroyView, so the submit coroutine checks the binding before touching them.
 */
package com.peldalia.qiangke.ui.rating

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.databinding.BottomSheetRatingPostBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发布评价 BottomSheet —— 教师/课程评价共用。
 *
 * 参数：
 *   - `ARG_TYPE`   = "teacher" | "course"（目标对象大类）
 *   - `ARG_KEY`    = 教师姓名 或 课程名
 *
 * 展示：星级 RatingBar + 文字输入 + 提交按钮。
 *
 * 成功后触发 [RatingRepository.refreshOne] 刷新该对象的评分。
 */
class RatingPostSheet : BottomSheetDialogFragment() {

    private var _binding: BottomSheetRatingPostBinding? = null
    /**
     * Throws if it is used before onCreateView or after onDestroyView.
     */
    private val b get() = _binding!!

    /**
     * Both getters reread the arguments on each access; a missing entry yields an empty string.
     */
    private val targetType: String   // "teacher" / "course"
        get() = requireArguments().getString(ARG_TYPE).orEmpty()
    private val targetKey: String    // 教师姓名 / 课程名
        get() = requireArguments().getString(ARG_KEY).orEmpty()

    private var dismissCallback: (() -> Unit)? = null

    // cancel(未提交) + submit(成功) 都要通知调用方刷新；onDismiss 统一兜底
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = BottomSheetRatingPostBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any type other than "teacher", including an empty one, is labelled as a course.
        b.tvTarget.text = if (targetType == "teacher") "教师：$targetKey" else "课程：$targetKey"
        b.btnRatingSubmit.setOnClickListener { onSubmitClicked() }
    }

    private fun onSubmitClicked() {
        // toInt truncates, so 2.5 stars is sent as 2, and 0.5 becomes 0, which the check below
        // rejects.
        val score = b.ratingInput.rating.toInt()
        if (score < 1) {
            Toast.makeText(context, "先点一下星星打个分", Toast.LENGTH_SHORT).show()
            return
        }
        val content = b.etContent.text?.toString()?.trim().orEmpty()
        // Disabled before any work so repeated taps cannot send duplicates; only the Fail branch
        // re-enables it.
        b.btnRatingSubmit.isEnabled = false
        // Demo mode closes without any network call, so onDismiss still runs the caller's
        // callback.
        if (CourseRepository.isDemoMode) {
            Toast.makeText(context, "演示模式：评价未真实发送", Toast.LENGTH_SHORT).show()
            dismiss()
            return
        }
        // All values are captured before launching, so the IO block never reads fragment state.
        // The application context stays valid after the sheet is gone.
        val cp = CourseRepository.currentStudentId
        val ctx = requireContext().applicationContext
        val type = targetType
        val key = targetKey
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // For "course" only courseName is set, and for "teacher" only teacherName is set.
                // Blank text is sent as null rather than an empty string.
                ControlPlaneClient.submitRating(
                    ctx = ctx,
                    targetType = type,
                    targetKey = key,
                    courseName = key.takeIf { type == "course" },
                    teacherName = key.takeIf { type == "teacher" },
                    score = score,
                    content = content.takeIf { it.isNotBlank() },
                    studentId = cp,
                )
            }
            // If the view was destroyed while the request ran, the result is dropped without
            // touching views.
            if (_binding == null) return@launch
            when (result) {
                is ControlPlaneClient.RatingSubmitResult.Success -> {
                    // Uses the same type and key that were submitted, so only that one target's
                    // cached score is refreshed.
                    RatingRepository.refreshOne(ctx, type, key)
                    Toast.makeText(context, "已发布，感谢评价！", Toast.LENGTH_SHORT).show()
                    dismiss()
                }
                is ControlPlaneClient.RatingSubmitResult.Fail -> {
                    b.btnRatingSubmit.isEnabled = true
                    // The label stays "重试提交" for the rest of this sheet's life, because no path
                    // restores the original text.
                    b.btnRatingSubmit.text = "重试提交"
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    companion object {
        private const val TAG = "rating_post"
        private const val ARG_TYPE = "type"
        private const val ARG_KEY = "key"

        /**
         * 打开发布评价面板。
         * @param onDismissed 面板关闭后回调（无论是否成功提交），用于通知调用方刷新表格评分
         */
        fun show(
            host: FragmentActivity,
            targetType: String,
            targetKey: String,
            onDismissed: (() -> Unit)? = null,
        ) {
            val f = RatingPostSheet().apply {
                // The target survives recreation through this bundle, but the callback is set only
                // on this instance's field.
                arguments = bundleOf(ARG_TYPE to targetType, ARG_KEY to targetKey)
                dismissCallback = onDismissed
            }
            // TAG is the fragment-manager tag for this sheet.
            f.show(host.supportFragmentManager, TAG)
        }
    }
}
