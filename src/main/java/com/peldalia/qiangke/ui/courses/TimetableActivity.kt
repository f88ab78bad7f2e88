/*
 * Shows the timetable screen on its own. It closes at once when the current student is not
 * unlocked; otherwise the toolbar's back button finishes the activity and a TimetableFragment
 * fills the container.
 */
package com.peldalia.qiangke.ui.courses

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.util.UnlockAccess
import com.google.android.material.appbar.MaterialToolbar

/** 承载独立的课表页，内容直接复用 [TimetableFragment]。 */
class TimetableActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UnlockAccess.isUnlocked(this, CourseRepository.currentStudentId)) {
            finish(); return
        }
        setContentView(R.layout.activity_timetable)

        findViewById<MaterialToolbar>(R.id.toolbar_timetable)
            .setNavigationOnClickListener { finish() }

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.timetable_container, TimetableFragment())
                .commit()
        }
    }
}
