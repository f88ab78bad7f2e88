package com.peldalia.qiangke.ui.feedback

import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.BottomSheetFeedbackBinding
import com.peldalia.qiangke.ui.AppToast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 反馈 / 建议底部面板：分类、内容（带字数）、可选联系方式，提交到控制面。
 */
object FeedbackSheet {

    private const val MAX_LEN = 500

    fun show(host: Fragment) {
        val activity = host.requireActivity()
        val b = BottomSheetFeedbackBinding.inflate(LayoutInflater.from(activity))
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(b.root)

        b.tvContentCounter.text = "0/$MAX_LEN"
        b.etContent.doAfterTextChanged { s ->
            b.tvContentCounter.text = "${s?.length ?: 0}/$MAX_LEN"
            if (!s.isNullOrBlank()) showContentError(b, false)
        }
        b.btnFeedbackClose.setOnClickListener { dialog.dismiss() }
        b.btnFeedbackSubmit.setOnClickListener {
            val content = b.etContent.text.toString().trim()
            if (content.isEmpty()) {
                showContentError(b, true)
                return@setOnClickListener
            }
            val category = when (b.chipGroupCategory.checkedChipId) {
                R.id.chip_ux -> "ux"
                R.id.chip_data -> "data"
                R.id.chip_other -> "other"
                else -> "bug"
            }
            val contact = b.etContact.text.toString().trim().ifEmpty { null }
            val appCtx = activity.applicationContext
            b.tvFailBanner.visibility = View.GONE
            b.btnFeedbackSubmit.isEnabled = false
            b.btnFeedbackSubmit.text = "提交中…"
            host.lifecycleScope.launch {
                val id = withContext(Dispatchers.IO) {
                    ControlPlaneClient.submitFeedback(appCtx, category, content, contact, CourseRepository.currentStudentId)
                }
                b.btnFeedbackSubmit.isEnabled = true
                b.btnFeedbackSubmit.text = "提交反馈"
                if (id > 0) {
                    dialog.dismiss()
                    AppToast.success(activity, "反馈已提交", "感谢你的反馈 · 编号 #$id")
                } else {
                    b.tvFailBanner.visibility = View.VISIBLE
                    b.tvFailBanner.text = "提交失败，请检查网络后重试"
                }
            }
        }
        dialog.show()
    }

    private fun showContentError(b: BottomSheetFeedbackBinding, show: Boolean) {
        b.tvContentError.visibility = if (show) View.VISIBLE else View.GONE
        b.fieldContent.setBackgroundResource(if (show) R.drawable.bg_feedback_field_error else R.drawable.bg_feedback_field)
    }
}
