/*
 * Lets the user choose a background for the next-class home screen widget, previews it over the
 * same snapshot the widget draws, and on confirm saves the choice and pushes a widget update. A
 * picked image is copied into filesDir/widget_bg.jpg straight away, after the earlier image is
 * kept as widget_bg.jpg.bak. Confirming deletes that backup; finishing without confirming renames
 * it back in onDestroy. When the launcher opens this as the widget's configure activity, the
 * result stays CANCELED until confirm sets OK, both carrying the widget id.
 */
package com.peldalia.qiangke.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.peldalia.qiangke.R
import com.peldalia.qiangke.databinding.ActivityWidgetConfigBinding
import com.peldalia.qiangke.databinding.ItemWidgetStyleBinding
import com.peldalia.qiangke.ui.AppToast
import java.io.File

/**
 * 桌面小组件设置：背景样式（[WidgetPrefs.bgOptions]）+ 实时预览，确定后保存并刷新小组件。
 * 也是小组件的 configure activity：由桌面启动时带 EXTRA_APPWIDGET_ID，确定后回 RESULT_OK。
 */
class WidgetConfigActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWidgetConfigBinding
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no widget id extra.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * A key of WidgetPrefs.bgOptions; it becomes "custom" only after a picked image has been
     * copied in.
     */
    private var selected = "default"

    // 「相册自定义」：系统选图，复制为 filesDir/widget_bg.jpg（NextClassWidgetProvider.background 读取）
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Any failure, including a null stream turned into an exception by !!, ends in runCatching
        // and makes ok false.
        val ok = runCatching {
            // 先留一份已保存的图，未点确定就退出时还原
            val bgFile = File(filesDir, "widget_bg.jpg")
            val backup = File(filesDir, "widget_bg.jpg.bak")
            // The backup is made only if none exists, so several picks in one visit still restore
            // the image saved before the visit, not an earlier pick.
            if (bgFile.exists() && !backup.exists()) bgFile.copyTo(backup)
            contentResolver.openInputStream(uri)!!.use { input ->
                bgFile.outputStream().use { input.copyTo(it) }
            }
        }.isSuccess
        // On failure selected is left as it was and an error toast asks for another image.
        if (ok) { selected = "custom"; render() } else AppToast.error(this, "图片读取失败", "换一张图片再试")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWidgetConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // 桌面添加时按返回 = 取消放置
        setResult(RESULT_CANCELED, resultIntent())
        selected = WidgetPrefs.bg(this)

        for ((key, label) in WidgetPrefs.bgOptions) {
            val item = ItemWidgetStyleBinding.inflate(layoutInflater, binding.gridWidgetStyles, false)
            item.tvStyleName.text = label
            showBg(item.ivStyleThumb, key)
            item.root.tag = key
            item.root.setOnClickListener {
                // The custom tile opens the picker instead of selecting; the selection switches to
                // "custom" only once the copy succeeds.
                if (key == "custom") pickImage.launch("image/*") else { selected = key; render() }
            }
            binding.gridWidgetStyles.addView(item.root)
        }
        binding.btnWidgetOk.setOnClickListener {
            // The choice is saved, then the backup is deleted so onDestroy finds nothing to
            // restore, then the widget is updated and OK returned.
            WidgetPrefs.saveBg(this, selected)
            File(filesDir, "widget_bg.jpg.bak").delete()
            NextClassWidgetProvider.pushUpdate(this)
            setResult(RESULT_OK, resultIntent())
            finish()
        }
        render()
    }

    /**
     * The widget id goes back in both results, as the app widget configure contract expects.
     */
    private fun resultIntent() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

    override fun onDestroy() {
        // 未点确定就关闭：还原之前保存的自定义图片
        if (isFinishing) File(filesDir, "widget_bg.jpg.bak").renameTo(File(filesDir, "widget_bg.jpg"))
        super.onDestroy()
    }

    /** 预览 = 小组件同一份 snapshot + 当前选中的背景。 */
    private fun render() {
        // The preview uses the widget's own snapshot, so its text matches what the widget shows.
        val s = NextClassWidgetProvider.snapshot(this)
        binding.preview.tvWidgetGreeting.text = s.greeting
        binding.preview.tvWidgetCourseName.text = s.courseName
        binding.preview.tvWidgetCourseMeta.text = s.courseMeta
        binding.preview.tvWidgetCountdown.text = s.countdown
        showBg(binding.preview.ivWidgetBg, selected)
        // Tiles are matched to the selection by the key stored in their tag.
        for (i in 0 until binding.gridWidgetStyles.childCount) {
            val v = binding.gridWidgetStyles.getChildAt(i)
            v.isSelected = v.tag == selected
        }
    }

    private fun showBg(iv: ImageView, key: String) {
        // A Custom background without a bitmap falls back to bg_hero_sky.
        when (val bg = NextClassWidgetProvider.background(this, key)) {
            is WidgetBg.Res -> iv.setImageResource(bg.resId)
            is WidgetBg.Custom ->
                if (bg.bitmap != null) iv.setImageBitmap(bg.bitmap) else iv.setImageResource(R.drawable.bg_hero_sky)
        }
    }
}
