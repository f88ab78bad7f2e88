package com.peldalia.qiangke.ui.services

import com.peldalia.qiangke.data.model.LaborGrabItemOutcome

/**
 * 一条抢课结果的 ✅/❌ 摘要行：标题：消息。
 */
internal val LaborGrabOutcomeDetail: (LaborGrabItemOutcome) -> CharSequence = {
  (if (it.success) "✅ " else "❌ ") + it.title + "：" + it.message
}
