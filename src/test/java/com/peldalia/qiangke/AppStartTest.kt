/*
 * Under Robolectric with the real manifest, checks that the application object is QiangKeApp and
 * is stored in QiangKeApp.appContext, that the manifest theme is Theme.QiangKe, and that its
 * colorPrimary resolves to brand_primary.
 */
package com.peldalia.qiangke

import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The application starts with the real manifest and the packaged resources. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsWithItsThemeAndPinnedIds() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is QiangKeApp)
        assertSame(app, QiangKeApp.appContext)
        assertEquals(R.style.Theme_QiangKe, app.applicationInfo.theme)
        // Checks the resource entry name too, so renaming the style breaks this test.
        assertEquals("Theme.QiangKe", app.resources.getResourceEntryName(R.style.Theme_QiangKe))
        val primary = TypedValue()
        // A fresh theme built from the manifest theme id resolves attributes without any activity.
        val theme = app.resources.newTheme().apply { applyStyle(app.applicationInfo.theme, true) }
        assertTrue(theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true))
        // With resolveRefs true a color attribute ends as a color int in data, comparable with
        // getColor.
        assertEquals(app.getColor(R.color.brand_primary), primary.data)
    }
}
