package com.peldalia.qiangke.ui.courses

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.ReplaceOutcome
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * 时段行内的退课 / 替换：先弹确认框，再调 [CourseRepository.dropCourse] / [CourseRepository.replaceCourse]；
 * 换课半成功（原课已退、新课未选上）时提供「重试选新课」与「恢复原课」。
 *
 * 操作挂在宿主 Activity 的生命周期上，关掉面板也不会打断进行中的退选。
 */
class SlotActions(private val fragment: Fragment) {

    /** 当前时段的全部行，用来找出同槽里要被替换的「我的课」。 */
    private var items: List<SlotItem> = emptyList()

    fun updateItems(list: List<SlotItem>) {
        items = list
    }

    fun confirmDrop(item: SlotItem) {
        val activity = fragment.activity ?: return
        val mine = item.myCourse ?: run {
            toast(activity, "未找到该课程的选课记录，无法退课")
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("确认退课")
            .setMessage("确定退掉《${mine.name}》吗？\n退课后名额立即释放，可能被他人选走。")
            .setPositiveButton("退课") { _, _ ->
                activity.lifecycleScope.launch {
                    val err = CourseRepository.dropCourse(mine)
                    toast(activity, if (err == null) "已退课《${mine.name}》" else "退课失败：$err")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun confirmReplace(item: SlotItem) {
        val activity = fragment.activity ?: return
        val mine = items.filter { (it.fromTimetable || it.mine) && it.myCourse != null }
            .mapNotNull { it.myCourse }
            .distinctBy { it.code + "_" + it.seq }
        when (mine.size) {
            0 -> toast(activity, "该时段没有可替换的已选课程")
            1 -> confirmReplace(activity, mine[0], item.course)
            else -> MaterialAlertDialogBuilder(activity)
                .setTitle("替换哪门课？")
                .setItems(mine.map { it.name }.toTypedArray()) { _, which ->
                    confirmReplace(activity, mine[which], item.course)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun confirmReplace(activity: FragmentActivity, old: MyCourse, course: Course) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("确认换课")
            .setMessage("将先退《${old.name}》，再选《${course.name}》。\n若新课提交失败，可重试或恢复原课。")
            .setPositiveButton("换课") { _, _ ->
                activity.lifecycleScope.launch {
                    val outcome = CourseRepository.replaceCourse(old, course)
                    when (outcome.stage) {
                        ReplaceOutcome.Stage.SELECT_FAILED ->
                            // 新课已满员时原课未退，只提示；原课已退时给出补救选项
                            if (course.isKnownFull) {
                                toast(activity, outcome.message)
                            } else {
                                offerRecovery(activity, old, course, outcome.message)
                            }
                        else -> toast(activity, outcome.message)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 原课已退、新课未选上：重试选新课或恢复原课。 */
    private fun offerRecovery(activity: FragmentActivity, old: MyCourse, course: Course, message: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle("换课未完成")
            .setMessage(message)
            .setPositiveButton("重试选新课") { _, _ ->
                activity.lifecycleScope.launch {
                    val err = CourseRepository.retryReplaceSelect(course)
                    if (err == null) {
                        CourseRepository.loadMyTimetable()
                        toast(activity, "已选上《${course.name}》")
                    } else {
                        offerRecovery(activity, old, course, "新课《${course.name}》仍未选上：$err")
                    }
                }
            }
            .setNegativeButton("恢复原课") { _, _ ->
                activity.lifecycleScope.launch {
                    val err = CourseRepository.reselectOldCourse(old)
                    toast(activity, if (err == null) "已恢复原课《${old.name}》" else "恢复原课失败：$err")
                }
            }
            .setNeutralButton("稍后处理", null)
            .show()
    }

    private fun toast(activity: FragmentActivity, text: String) {
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show()
    }
}
