/*
 * Shows a paged notice in which each page is a title and body pair, and the Prev and Next buttons
 * move through the pages. The step field indexes the page list, and renderStep redraws the texts,
 * buttons and checkbox from that index and the read-only flag. On the last page, onNext either
 * closes the screen or, in first-run mode, records agreement and returns RESULT_OK. In first-run
 * mode, Back is blocked until NoticePrefs reports agreement.
 */
package com.peldalia.qiangke.ui.notice

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.peldalia.qiangke.databinding.ActivityNoticeBinding
import com.peldalia.qiangke.util.NoticePrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 使用须知弹窗：分步阅读，末页勾选同意后才能进入。
 * 默认（extra_read_only=false）为首次引导，阅读完成写入同意状态；
 * 只读模式仅用于查阅，不改变同意状态，随时可关闭。
 */
class NoticeActivity : AppCompatActivity() {

    /**
     * EXTRA_READ_ONLY is the intent key that readOnly reads. STEPS is ordered: step indexes it
     * directly, and its lastIndex decides which page counts as the last.
     */
    companion object {
        const val EXTRA_READ_ONLY = "extra_read_only"

        /** 内容分七步 */
        private val STEPS = listOf(
            "写在前面 · 这是什么" to
                    "你好，欢迎使用智选抢课。这是一个由在校学生独立开发和维护的小工具：" +
                    "选课那天帮你省点力气，平时查成绩、看课表、交电费也能在一个 App 里顺手做完。\n\n" +
                    "开始前，有三件事想让你先知道：\n\n" +
                    "1. 你的教务密码、课程和成绩数据，始终只在你自己的手机上，我们拿不到。\n" +
                    "2. 选课相关请求是从你的手机直接发给学校系统的，不经过我们的服务器，我们也没有能力替你操作。\n" +
                    "3. 部分功能需要启用（扫码付款或授权码，详见第五节）；课表、成绩等基础功能无需启用即可使用。\n\n" +
                    "它不是学校官方产品或官方授权软件；它不代替你登录，用的是你自己的账号和密码，走学校正常的登录入口；" +
                    "它不提供代抢、名额交易之类的服务；学校系统升级或维护时，功能可能暂时不好用。",

            "你的数据在哪里" to
                    "我们特意把架构设计成：教务相关的一切都留在你手机上，服务器只管\u201c发钥匙\u201d。\n\n" +
                    "只存在你手机本地的：学号；教务密码（仅勾选\u201c记住密码\u201d时保存）；登录会话凭证；课程、成绩、课表数据；抢课计划与日志。\n\n" +
                    "关于密码保存，如实说明：勾选\u201c记住密码\u201d后，密码保存在手机应用私有目录中，做的是编码混淆处理，不是强加密" +
                    "——防\u201c随手翻到\u201d，防不住\u201c专门破解\u201d。另外，\u201c记住密码\u201d是定时开抢功能的前提：" +
                    "到点时 App 需要用它自动重新登录。如果你介意，请不要勾选\u201c记住密码\u201d。\n\n" +
                    "会发到服务器（server.example）的只有：学号、随机生成的设备标识（不是手机号/IMEI）、App 版本号、" +
                    "授权状态、公告已读状态、你主动提交的反馈内容。\n\n" +
                    "服务器上不会有：你的教务密码、课程成绩课表、登录会话凭证。我们没有接入任何第三方统计、广告或数据分析 SDK；" +
                    "卸载 App 即清空手机数据，也可联系作者删除服务器上与你学号关联的记录。",

            "它会替你做什么（请务必了解）" to
                    "这一点和\u201c手动点击\u201d是两回事，请务必了解：\n\n" +
                    "1. 定时开抢：你设置好时间与志愿后，App 会通过系统闹钟在到点时自动执行提交，此时不需要看着手机，" +
                    "进度通过通知栏显示，手机重启也会恢复计划。\n" +
                    "2. 自动恢复登录：执行前如登录过期，App 会用你保存的密码自动重新登录一次（前提是勾选了\u201c记住密码\u201d）。\n" +
                    "3. 提交节奏：单门课程依次提交，每门间隔约 0.7 秒；失败最多重试 4 次，间隔逐步拉长。\n" +
                    "4. 等待余量：如果课程名额已满且你开启了\u201c等余量\u201d，App 会在窗口期内每隔几秒回查一次，有位置再试。\n" +
                    "5. 它不会批量注册、不会多账号并发、不会对学校系统做压力测试——它是为一个账号、一次选课设计的。\n\n" +
                    "请不要把回查间隔调得极小来\u201c抢得更快\u201d，频率过高对学校系统不友好，也会给你自己带来不必要的风险。",

            "权限说明 · 请这样使用它" to
                    "权限用途逐条说明：网络（访问学校系统与授权服务器）；相机（仅扫码功能使用）；精确闹钟（定时开抢到点唤醒）；" +
                    "前台服务（执行时通知栏显示进度）；通知（进度、结果与公告）；开机自启（重启后恢复已有计划）。我们不申请通讯录、短信、通话记录、位置、麦克风等权限。\n\n" +
                    "我们希望它只为你一个人工作。请避免以下用法——这些会给你自己惹麻烦：\n\n" +
                    "✕ 用别人的学号密码登录，或把账号借给别人；\n" +
                    "✕ 帮别人代抢，或把这件事当成生意来做；\n" +
                    "✕ 把安装包转发给同学、发到群里、传到网盘或应用市场；\n" +
                    "✕ 把回查间隔、重试次数调到极端数值，高频冲击学校系统；\n" +
                    "✕ 试图查看不属于你本人的数据。",

            "关于授权 · 按学期开通" to
                    "抢课辅助功能需要启用后才能使用，有两种方式，任选其一：\n\n" +
                    "1. 扫码支付：在「我的 · 为爱发电」中扫码付款（按学期收费，价格以页面显示为准），付款后自动开通，无需激活码；学期结束后自动回锁，下学期需要时再开通。\n" +
                    "2. 授权码：向作者获取授权码（QQ 10000001），在「我的 · 为爱发电」中输入即可启用，效果与扫码购买相同。\n\n" +
                    "启用只是\u201c让功能可用\u201d的意思，不构成任何服务承诺。授权与你的学号绑定（部分情况下也绑定设备），换账号需要重新启用；到期后相关功能自动回锁，再次启用即恢复。启用的是功能使用权限，不是\u201c抢到某门课\u201d的结果，我们不保证你一定抢到课。课表、成绩、考试安排、生活服务等基础功能无需启用即可正常使用。未成年用户请在监护人知情同意后再进行任何付款行为。",

            "关于法律的几点说明" to
                    "这一节我们想讲得坦率一些，因为这类工具确实处在一个需要留意的位置。\n\n" +
                    "【先说学校这一层】学校对教务系统的使用有自己的管理规定，第三方辅助工具通常不在允许之列。" +
                    "请你以学校的最新规定为准；如果学校明确要求不要使用这类工具，请遵守学校的要求。" +
                    "使用它可能带来的校内后果，需要你自己判断和承担。\n\n" +
                    "【再说法律这一层】和这类工具关系最近的，主要是这两条：\n\n" +
                    "《中华人民共和国网络安全法》第二十七条：\n" +
                    "“任何个人和组织不得从事非法侵入他人网络、干扰他人网络正常功能、窃取网络数据等危害网络安全的活动；" +
                    "不得提供专门用于从事侵入网络、干扰网络正常功能及防护措施、窃取网络数据等危害网络安全活动的程序、工具；" +
                    "明知他人从事危害网络安全的活动的，不得为其提供技术支持、广告推广、支付结算等帮助。”\n\n" +
                    "《中华人民共和国刑法》第二百八十五条（第二款、第三款）：\n" +
                    "“违反国家规定，侵入前款规定以外的计算机信息系统或者采用其他技术手段，获取该计算机信息系统中存储、" +
                    "处理或者传输的数据，或者对该计算机信息系统实施非法控制，情节严重的……（第二款，非法获取计算机信息系统数据、非法控制计算机信息系统罪）\n\n" +
                    "提供专门用于侵入、非法控制计算机信息系统的程序、工具，或者明知他人实施侵入、非法控制计算机信息系统的违法犯罪行为而为其提供程序、工具，" +
                    "情节严重的……（第三款，提供侵入、非法控制计算机信息系统程序、工具罪）”\n\n" +
                    "用平常的话说，法律主要管三件事：1. 不打招呼就进别人的系统、把数据拿走；2. 把别人的系统搞得不正常；" +
                    "3. 制作或提供专门用来干前两件事的工具。\n\n" +
                    "这款软件在设计上是刻意避开前两点的：它只用你本人的账号、走学校正常的登录路径；请求是单账号串行、有间隔的；" +
                    "如果你不勾\u201c记住密码\u201d、不启用定时抢课，那它就更接近一个\u201c把网页操作搬进 App\u201d的助手。\n\n" +
                    "但第三点需要你配合。一旦你把安装包转发给别人、或者拿它去对外收费，你就不再只是\u201c使用者\u201d，" +
                    "而可能落入\u201c提供工具\u201d的评价范围——这也是我们反复请求你不要转发、不要拿它做生意的原因。这不是客套话，是真心为你好。\n\n" +
                    "一句话总结：请只把它用在你自己一个人身上。所有使用行为产生的后果，由使用者自行承担。",

            "确认" to
                    "请确认以下要点：\n\n" +
                    "· 我仅使用本人的账号，为本人选课与查询使用本软件；\n" +
                    "· 我了解定时开抢与自动重登的行为，并知道可以通过不勾选“记住密码”关闭它们；\n" +
                    "· 我不会将本软件转发、分发，或用于代抢等收费服务；\n" +
                    "· 我了解启用相关功能（扫码付款或授权码）只是功能使用权限，不构成抢课结果的承诺；\n" +
                    "· 我已了解使用本软件的相关风险，并自愿承担相应后果。\n\n" +
                    "免责声明：\n" +
                    "1. 本软件按“现状”提供，不对适用性、不中断、无错误作出担保。\n" +
                    "2. 你理解并同意：使用本软件的风险由你自行承担。因使用或无法使用本软件产生的后果（包括选课失败、账号受限、数据异常等），作者在法律允许的范围内不承担责任。\n" +
                    "3. 违反本须知第五节所列情形造成的后果，由使用者自行承担。\n" +
                    "4. 本软件不因本须知取得任何违法行为的豁免；作者亦不为用户的违法行为承担责任。\n\n" +
                    "如有疑问可先联系作者（QQ 10000001）咨询后再开始使用。",
        )
    }

    private lateinit var binding: ActivityNoticeBinding
    /**
     * Current page index, kept between 0 and STEPS.lastIndex by the guards in the Prev handler and
     * onNext.
     */
    private var step = 0
    /**
     * Read lazily on first use, which happens after the intent is available. An intent without the
     * extra gives false, which means first-run mode.
     */
    private val readOnly: Boolean by lazy { intent.getBooleanExtra(EXTRA_READ_ONLY, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, so the insets listener below must add the
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // edge-to-edge 适配：上下让出系统栏高度
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left and right padding are set to 0, so any horizontal padding from the layout on
            // the root is replaced.
            v.setPadding(0, bars.top, 0, bars.bottom)
            // Returns the insets unconsumed, so child views still receive them.
            insets
        }

        binding.tvNoticeVersion.text = "v4"

        // 勾选同意后才能点下一步
        binding.cbAgree.setOnCheckedChangeListener { _, isChecked ->
            binding.btnNoticeNext.isEnabled = isChecked
        }

        binding.btnNoticePrev.setOnClickListener {
            if (step > 0) { step--; renderStep() }
        }
        // All forward movement and finishing go through onNext.
        binding.btnNoticeNext.setOnClickListener { onNext() }

        // Draws page 0 once at startup. Later redraws happen only from the button handlers.
        renderStep()
    }

    private fun onNext() {
        // Any page before the last only advances. The return keeps a mid-sequence tap from
        // finishing the activity.
        if (step < STEPS.lastIndex) {
            step++
            renderStep()
            return
        }

        // Read-only mode finishes without setting a result, so the caller gets the default
        // RESULT_CANCELED.
        if (readOnly) {
            finish()
        } else {
            // Agreement is stored before finish, so the Back check in onBackPressed and any caller
            // that reads NoticePrefs see it afterwards.
            NoticePrefs.agree(this)
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun renderStep() {
        // Each STEPS entry is a Pair, destructured into title and body.
        val (title, body) = STEPS[step]
        binding.tvStepTitle.text = title
        binding.tvStepBody.text = body
        // Shown as one-based, for example step 0 of seven pages gives 1/7 and the last index 6
        // gives 7/7.
        binding.tvStepIndicator.text = "${step + 1}/${STEPS.size}"
        // 换页后滚动位置从顶部开始
        binding.scrollNotice.scrollTo(0, 0)

        val isLast = (step == STEPS.lastIndex)
        // Prev is hidden entirely on the first page, so step never goes below 0 from the UI.
        binding.btnNoticePrev.visibility = if (step > 0) View.VISIBLE else View.GONE

        // 只读模式末页不显示勾选框、不强制勾选，直接关闭即可
        binding.cbAgree.visibility = if (isLast && !readOnly) View.VISIBLE else View.GONE
        // The read-only case is tested first. Otherwise the plain isLast branch would label the
        // button for agreeing even in read-only mode.
        binding.btnNoticeNext.text = when {
            isLast && readOnly -> "关闭"
            isLast -> "同意并进入"
            else -> "下一步"
        }
        // 首次引导在末页需勾选同意；只读模式随时可关闭
        binding.btnNoticeNext.isEnabled = if (isLast && !readOnly) binding.cbAgree.isChecked else true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 首次引导未同意前不允许返回退出；只读模式随意
        if (readOnly || NoticePrefs.agreed(this)) {
            super.onBackPressed()
        } else {
            // A null positive listener just dismisses the dialog, and the activity stays on its
            // current page.
            MaterialAlertDialogBuilder(this)
                .setTitle("请先阅读完整须知")
                .setMessage("首次使用需要阅读全部内容并勾选同意后才能继续使用。")
                .setPositiveButton("继续阅读", null)
                .show()
        }
    }
}
