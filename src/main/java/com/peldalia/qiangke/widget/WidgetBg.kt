/*
 * Names a widget background: a drawable resource or an optional decoded bitmap.
 */
package com.peldalia.qiangke.widget

import android.graphics.Bitmap

sealed class WidgetBg {
    class Res(val resId: Int) : WidgetBg()
    class Custom(val bitmap: Bitmap?) : WidgetBg()
}
