/*
 * Shows the dorm electricity balance for a bound room, and lets the user pick and bind a room
 * first if none is stored. loadData reads the stored room code and display name from
 * SharedPreferences. If both exist it queries electricity directly; otherwise it loads the
 * building list and shows a building, floor and room picker. Picking a level clears the levels
 * below it and fetches the next list asynchronously, with each reply applied on the UI thread.
 * confirmBind stores the chosen room and queries it, and the unbind action clears the stored room
 * and all picker state, then starts the picker again.
 */
package com.peldalia.qiangke.ui.services

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.ElectricityInfo
import com.peldalia.qiangke.data.model.RoomOption
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository.SvcCallback
import com.peldalia.qiangke.ui.AppToast

class PowerActivity : BaseSvcActivity() {

    companion object {
        /**
         * SharedPreferences file holding the keys room_code and room_display; the getters,
         * confirmBind and unbindButton all use it.
         */
        private const val PREFS = "electricity_room"
    }

    override val pageTitle = "宿舍电费"

    /**
     * Option lists for each picker level; a lower list is emptied whenever a level above is
     * re-picked, so its row cannot open a dialog with stale options.
     */
    private var buildings: List<RoomOption> = emptyList()
    private var floors: List<RoomOption> = emptyList()
    private var rooms: List<RoomOption> = emptyList()

    /**
     * Current picks, where null means not chosen yet; re-picking an upper level nulls every pick
     * below it.
     */
    private var selBuilding: RoomOption? = null
    private var selFloor: RoomOption? = null
    private var selRoom: RoomOption? = null
    /**
     * True while a floor or room request is in flight; pickerRow then shows a placeholder and
     * ignores taps on that row.
     */
    private var loadingFloors = false
    private var loadingRooms = false

    private fun getRoomCode(): String? =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString("room_code", null)

    private fun getRoomDisplay(): String? =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString("room_display", null)

    override fun loadData() {
        val code = getRoomCode()
        val display = getRoomDisplay()
        // Both stored values are required to skip the picker; if either is missing, the user must
        // choose a room again.
        if (code != null && display != null) {
            // Building list is requested but its result is ignored here
            LifeServiceRepository.loadBuildings(object : SvcCallback<List<RoomOption>> {
                override fun onLoaded(data: List<RoomOption>) {}
                override fun onError(message: String) {}
            })
            queryElectricity(code, display)
        } else {
            loadBuildingList()
        }
    }

    //  选房 

    private fun loadBuildingList() {
        showLoading("加载楼栋列表…")
        LifeServiceRepository.loadBuildings(object : SvcCallback<List<RoomOption>> {
            override fun onLoaded(data: List<RoomOption>) {
                runOnUiThread {
                    // An empty building list is shown as an error, because a picker with nothing
                    // to choose would leave the user stuck.
                    if (data.isEmpty()) {
                        showError("电费系统暂时无响应，请稍后重试")
                    } else {
                        buildings = data
                        renderPicker()
                    }
                }
            }
            override fun onError(message: String) {
                runOnUiThread { showError(message) }
            }
        })
    }

    private fun renderPicker() {
        // The whole card is rebuilt on every state change; all picks and flags live in fields, so
        // each rebuild reproduces the current state.
        layoutContent.removeAllViews()
        addCard(
            textView("选择宿舍房间", 14f, R.color.text_primary, true),
            pickerRow("楼栋", buildings, selBuilding) { b ->
                selBuilding = b; selFloor = null; selRoom = null
                // Lower lists are cleared before the new request, so options from the previous
                // building cannot be picked while floors reload.
                floors = emptyList(); rooms = emptyList()
                loadFloorList(b)
            },
            pickerRow("楼层", floors, selFloor, loading = loadingFloors) { f ->
                selFloor = f; selRoom = null
                rooms = emptyList()
                loadRoomList(f)
            },
            pickerRow("房间", rooms, selRoom, loading = loadingRooms) { r ->
                selRoom = r; renderPicker()
            },
            Button(this).apply {
                text = "绑定并查询"
                setOnClickListener { confirmBind() }
                // Full-width button with a 10dp gap above the last picker row.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
            }
        )
        showContent()
    }

    private fun pickerRow(
        label: String,
        options: List<RoomOption>,
        selected: RoomOption?,
        loading: Boolean = false,
        onPick: (RoomOption) -> Unit
    ): View {
        // Loading takes precedence over the picked name, then the name over the prompt text.
        val display = when {
            loading -> "加载中…"
            selected != null -> selected.name
            else -> "请选择"
        }
        return rowLabelValue(label, display).apply {
            isClickable = true
            setOnClickListener {
                if (loading) { AppToast.info(this@PowerActivity, "${label}加载中", "请稍候"); return@setOnClickListener }
                // An empty list means the level above has not been picked yet, or its request
                // returned nothing.
                if (options.isEmpty()) { AppToast.info(this@PowerActivity, "请先选择上级选项"); return@setOnClickListener }
                showOptionDialog(label, options, onPick)
            }
        }
    }

    private fun showOptionDialog(title: String, options: List<RoomOption>, onPick: (RoomOption) -> Unit) {
        // The dialog index maps straight back into options, because items is built from options in
        // the same order.
        val items = options.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("选择$title")
            .setItems(items) { _, which -> onPick(options[which]) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun loadFloorList(b: RoomOption) {
        // The flag is set and the picker re-rendered before the request, so the floor row shows
        // the loading text at once.
        loadingFloors = true
        renderPicker()
        LifeServiceRepository.loadFloors(b.code, object : SvcCallback<List<RoomOption>> {
            override fun onLoaded(data: List<RoomOption>) {
                runOnUiThread {
                    // Drops stale replies: if building A is picked and then B, A's reply is
                    // ignored, and loadingFloors stays true until B's reply arrives.
                    if (selBuilding?.code != b.code) return@runOnUiThread
                    floors = data
                    loadingFloors = false
                    renderPicker()
                }
            }
            override fun onError(message: String) {
                runOnUiThread {
                    if (selBuilding?.code != b.code) return@runOnUiThread
                    loadingFloors = false
                    renderPicker()
                    // The error toast comes after the re-render, so the floor row is usable again
                    // and the user can retry by re-picking the building.
                    AppToast.error(this@PowerActivity, "楼层加载失败", message)
                }
            }
        })
    }

    private fun loadRoomList(f: RoomOption) {
        loadingRooms = true
        renderPicker()
        LifeServiceRepository.loadRooms(f.code, object : SvcCallback<List<RoomOption>> {
            override fun onLoaded(data: List<RoomOption>) {
                runOnUiThread {
                    // Same stale-reply guard as for floors, keyed on the currently selected floor
                    // code.
                    if (selFloor?.code != f.code) return@runOnUiThread
                    rooms = data
                    loadingRooms = false
                    renderPicker()
                }
            }
            override fun onError(message: String) {
                runOnUiThread {
                    if (selFloor?.code != f.code) return@runOnUiThread
                    loadingRooms = false
                    renderPicker()
                    AppToast.error(this@PowerActivity, "房间加载失败", message)
                }
            }
        })
    }

    private fun confirmBind() {
        // Each missing level returns early, and the toast names the first level that is still
        // unpicked.
        val b = selBuilding ?: run { AppToast.info(this, "请选择楼栋"); return }
        val f = selFloor ?: run { AppToast.info(this, "请选择楼层"); return }
        val r = selRoom ?: run { AppToast.info(this, "请选择房间"); return }
        // Built from the three names separated by spaces and stored with the room code, so the
        // next launch can query without the picker.
        val display = "${b.name} ${f.name} ${r.name}"
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("room_code", r.code)
            .putString("room_display", display)
            .apply()
        queryElectricity(r.code, display)
    }

    //  查电费 

    private fun queryElectricity(code: String, display: String) {
        // Replaces any current content with the loading state, so the picker or the previous
        // result is hidden until the reply arrives.
        showLoading("查询 $display 电费…")
        LifeServiceRepository.loadElectricity(code, display, object : SvcCallback<ElectricityInfo> {
            override fun onLoaded(data: ElectricityInfo) {
                runOnUiThread { renderElectricity(display, data) }
            }
            override fun onError(message: String) { runOnUiThread { showError(message) } }
        })
    }

    private fun renderElectricity(display: String, info: ElectricityInfo) {
        layoutContent.removeAllViews()
        val total = info.balance.total
        // Thresholds on the combined balance: 5.0 is fail, 10.0 and 25.0 are warn, 30.0 is ok. The
        // purchased row reuses this colour.
        val totalColor = when {
            total < 10.0 -> R.color.status_fail
            total < 30.0 -> R.color.status_warn
            else         -> R.color.status_ok
        }

        //  余额 
        addCard(
            rowLabelValue("宿舍", display),
            rowLabelValue("购电余额", "%.2f 度".format(info.balance.purchased), totalColor),
            rowLabelValue("补助余额", "%.2f 度".format(info.balance.subsidy)),
            rowLabelValue("合计", "%.2f 度".format(total), totalColor),
            unbindButton()
        )

        //  近期用电 
        if (info.usageRecords.isNotEmpty()) {
            // The list starts with the section title, and rows are appended after it; the spread
            // passes them to addCard as varargs.
            val cards = mutableListOf<View>(sectionTitle("近期用电"))
            // Shows at most the first 20 usage records, in the order the repository returned them.
            info.usageRecords.take(20).forEach { r ->
                cards.add(rowLabelValue(r.time, "%.2f 度".format(r.usage)))
            }
            addCard(*cards.toTypedArray())
        }

        //  购电记录 
        if (info.paymentRecords.isNotEmpty()) {
            val cards = mutableListOf<View>(sectionTitle("购电记录"))
            // Shows at most 20 payment rows, each labelled with its time and type and valued in
            // yuan.
            info.paymentRecords.take(20).forEach { r ->
                cards.add(rowLabelValue("${r.time} · ${r.type}", "%.2f 元".format(r.amount)))
            }
            addCard(*cards.toTypedArray())
        }

        showContent()
    }

    private fun unbindButton(): TextView = textView("解除绑定，换房间", 12f, R.color.status_warn).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(10), 0, dp(2))
        setOnClickListener {
            // Clearing the whole prefs file removes both keys, so loadData will show the picker
            // next time.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply()
            buildings = emptyList(); floors = emptyList(); rooms = emptyList()
            // With selBuilding and selFloor null, any floor or room reply still in flight fails
            // its code check and is dropped.
            selBuilding = null; selFloor = null; selRoom = null
            loadingFloors = false; loadingRooms = false
            loadBuildingList()
        }
    }

    private fun sectionTitle(s: String): TextView = textView(s, 14f, R.color.text_primary, true).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(4) }
    }

    /**
     * Reports a refresh failure as an error toast with the given message.
     */
    override fun onRefreshError(msg: String) = AppToast.error(this, "查询失败", msg)

    /**
     * Resolves a colour resource to a colour int using this activity as the context.
     */
    private fun colorOf(res: Int) = ContextCompat.getColor(this, res)
}
