/*
 * Shows an ordered list of scenes plus one "add" placeholder item, which the code keeps directly
 * after the selected scene, and applies select, add, move, copy and delete operations to that
 * list. Clicks and the long-press popup lead either to operationIllustrate or to the same
 * move-the-placeholder routine, and both change the shared data list. Afterwards
 * getAddIndexAndSelectedBean rescans the list to restore addIndex and currentIndex, and reports
 * the selection through onSelectListener. Adapter positions count the placeholder, but the
 * positions handed to IIllustrateOperateListener, trulyIndex and trulySize do not, so many
 * branches shift an index by one when it lies past addIndex. When maxSize is not -1 it caps the
 * scene count: reaching the cap removes the placeholder, and a later delete rebuilds it.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ScreenUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.LocalJudgeBean
import com.jalvetec.laihuabase.widget.RoundRectImageView
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.widget.IllustrateOperationPopupWindow
import com.jalvetec.xlog.JalvetecLogger
import java.util.Collections
import kotlin.math.roundToInt

/**
 * onSelectListener receives the selected scene, its adapter position, and whether the change came
 * from an operation other than SELECT. onLongClickSelectedSceneListener receives the scene being
 * deleted and its scene index, with false while the dialog opens and true for a replacement scene.
 * onIllustrateOperateListener receives every structural edit.
 */
class IllustrateAdapter(
    internal val context: Context,
    private val onSelectListener: (IllustrateScene, Int, Boolean) -> Unit,
    private val onLongClickSelectedSceneListener: (IllustrateScene, Int, Boolean) -> Unit,
    private val onIllustrateOperateListener: IIllustrateOperateListener
) : BaseVMAdapter<IllustrateScene, RecyclerView.ViewHolder>(context) {

    companion object {
        private const val TAG = "IllustrateAdapter"
        /**
         * Operation codes passed to operationIllustrate by the popup callback and by the
         * placeholder tap. SELECT also marks a plain selection change, so onSelectListener then
         * gets false as its third argument.
         */
        const val ADD = 0x01 //添加
        const val LEFT_MOVE = 0x02 //左移
        const val RIGHT_MOVE = 0x03 //右移
        const val COPY = 0x04 //复制
        const val DELETE = 0x05 //删除
        const val SELECT = 0x06 //选中场景

        private const val VIEW_TYPE_ILLUSTRATE = 0x00
        private const val VIEW_TYPE_ADD = 0x01
        private const val MIN_SIZE = 2
    }

    //长按时记录的场景缩略图
    internal var selectedThumbView: ImageView? = null

    //当前选中的场景下标
    private var currentIndex = 0

    //添加的场景下标
    internal var addIndex: Int = Int.MAX_VALUE

    //第一页场景的缩略图，用于首页封面截取
    private var firstThumbView: ImageView? = null

    //最大长度设置
    private var maxSize = -1

    /**
     * Only the placeholder gets VIEW_TYPE_ADD; every other scene uses the thumbnail layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (data[position].localJudgeBean.isAdd) VIEW_TYPE_ADD else VIEW_TYPE_ILLUSTRATE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Listeners are attached once per holder and read the position from itemView.tag, which
        // onBindViewHolder rewrites on each bind. That is why each change below ends with a notify
        // call: it refreshes the tags before the next tap.
        var mHolder = if (viewType == VIEW_TYPE_ADD) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_illustrate_add, parent, false)
            AddViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_illustrate, parent, false)
            IllustrateViewHolder(view)
        }
        mHolder.itemView.setOnClickListener {
            val position = it.tag as Int
            val scene = data[position]
            if (scene.localJudgeBean.isAdd) {
                // Tapping the placeholder inserts a new scene at the placeholder's own position,
                // so the new scene takes its slot and the placeholder shifts right.
                operationIllustrate(ADD, position)
            } else {
                //如果当前是选中状态，不执行任何操作
                if (scene.localJudgeBean.isSelected) {
                    return@setOnClickListener
                }
                //修改当前选中场景的位置，也就是移动新场景位置的时候，是通过校正下标实现的;
                var addPosition = 0
                // Clears every selection flag and sets it on the tapped item; addPosition becomes
                // the slot right after that item, where the placeholder should end up.
                data.forEachIndexed { index, illustrateScene ->
                    if (illustrateScene.localJudgeBean.isSelected) {
                        illustrateScene.localJudgeBean.isSelected = false
                    }
                    if (index == position) {
                        illustrateScene.localJudgeBean.isSelected = true
                        addPosition = position + 1
                    }
                }
                // The placeholder is moved by inserting the same object at addPosition and then
                // removing the old entry. Example: [A, B, +, C, D] with addIndex 2 and a tap on D
                // (4) inserts at 5, giving [A, B, +, C, D, +]. The old entry at 2 is then removed
                // and addPosition becomes 4, leaving [A, B, C, D, +].
                if (addIndex < Int.MAX_VALUE) {
                    data.add(addPosition, data[addIndex])
                    // Inserting before the old entry pushes it one slot right, hence addIndex + 1.
                    // For example, a tap on A in [A, B, C, +, D] inserts at 1 and removes index 4.
                    if (addPosition < addIndex) {
                        //从前面添加
                        data.removeAt(addIndex + 1)
                    } else {
                        //从后面添加
                        data.removeAt(addIndex)
                        addPosition = addPosition - 1
                    }
                    //重新记录添加场景的坐标
                    addIndex = addPosition
                }
                // Resyncs addIndex and currentIndex and reports the new selection with false as
                // the third argument.
                getAddIndexAndSelectedBean(SELECT)
                notifyDataSetChanged()
            }
        }
        mHolder.itemView.setOnLongClickListener {
            // Recorded before the isAdd check, so it is overwritten on every long press.
            selectedThumbView = it.findViewById(R.id.iv_thumb)
            val position = it.tag as Int
            val scene = data[position]
            //可以显示操作的条件,非添加时
            if (!scene.localJudgeBean.isAdd) {
                //获取当前item 的x,y坐标
                val location = IntArray(2)
                //获取在整个窗口的位置
                it.getLocationInWindow(location)
                val x = location[0]
                //距离右边的距离
                val y = ScreenUtils.getScreenWidth(context) - x - it.width
                JalvetecLogger.d(TAG, "x = $x ---- y = $y")

                //显示所有的操作
                val popupWindow = IllustrateOperationPopupWindow(
                    context, position,
                    if (addIndex < Int.MAX_VALUE) {
                        if (position < addIndex) {
                            data.lastIndex - 1
                        } else {
                            data.lastIndex
                        }
                    } else data.lastIndex
                    , maxSize == -1 || trulySize < maxSize
                ) { operationType ->
                    operationIllustrate(operationType, position) //操作
                }
                var offsetX: Int = 0
                // showAsDropDown places the popup below the anchor, so shifting up by the item
                // height plus 56 dp moves the popup's top to 56 dp above the item's top.
                var offsetY = -((56 * Utils.getApplication().resources.displayMetrics.density).roundToInt() + it.height)
                // Centres the popup when half its width fits on both sides. Example: popup 300,
                // item 100, x 200, y 400 gives 150 <= 250 and 150 <= 500, so offsetX is -(200) / 2
                // = -100.
                if (popupWindow.width / 2 <= x + it.width / 2 && popupWindow.width / 2 <= y + it.width) {
                    offsetX = -(popupWindow.width - it.width) / 2
                    /**
                     * 偏移类型
                     * 1 -> 居中显示，offset 为 -（popupWindow.width -viewWidth）/ 2
                     * 2 -> 居右显示，offset 为 0
                     * 3 -> 居左显示，offset 为 -（popupWindow.width -viewWidth）
                     */
                    popupWindow.setOffsetType(IllustrateOperationPopupWindow.OFFSET_TYPE_MIDDLE)
                } else if ((popupWindow.width / 2) > (x + it.width)) {
                    //表示至右向左依次滑动时
                    popupWindow.setOffsetType(IllustrateOperationPopupWindow.OFFSET_TYPE_LEFT)
                } else if (popupWindow.width / 2 > (y + it.width)) {
                    //表示至左向右依次滑动时
                    offsetX = -(popupWindow.width - it.width)
                    // Right-aligned: the popup's right edge meets the item's right edge.
                    popupWindow.setOffsetType(IllustrateOperationPopupWindow.OFFSET_TYPE_RIGHT)
                } else {
                    // When no case fits, the popup is shifted a full popup width left of the item
                    // and no offset type is set.
                    offsetX = -popupWindow.width
                }
                JalvetecLogger.d(TAG, "offsetX = $offsetX")
                // With OFFSET_TYPE_LEFT, offsetX stays 0, so the popup's left edge lines up with
                // the item's left edge.
                PopupWindowCompat.showAsDropDown(popupWindow, it, offsetX, offsetY, Gravity.START)
            }
            // Consumes the long press, the placeholder's too, so no click follows it.
            return@setOnLongClickListener true
        }

        return mHolder
    }

    /**
     * Applies one operation at adapter position position and reports scene indices to
     * onIllustrateOperateListener. onChange fires first for every code, including DELETE before
     * its dialog is confirmed or cancelled.
     */
    internal fun operationIllustrate(operationType: Int, position: Int) {
        //每次点击操作都会抛出 changeListener 提示已经产生数据变化
        onIllustrateOperateListener.onChange()
        when (operationType) {
            ADD -> {
                //首先抛出新增事件
                onIllustrateOperateListener.onAdd(position)

                //如果场景中有被选中场景，将被选中场景的状态设置为false
                data.forEachIndexed { index, illustrateScene ->
                    if (!illustrateScene.localJudgeBean.isAdd) {
                        //判断普通场景是否被选中
                        if (illustrateScene.localJudgeBean.isSelected) {
                            // Each deselected scene is rebound on its own, because the insertion
                            // notifications below only cover items from position onward.
                            illustrateScene.localJudgeBean.isSelected = false
                            //通知原始的场景更换状态
                            notifyItemChanged(index)
                        }
                    }
                }
                //自定义一个空场景，通过IllustrateModelMgr
                val newScene = IllustrateModelMgr.newScene() //创建一个空场景
                newScene?.let {
                    // The new scene is inserted already selected at the placeholder's slot, which
                    // pushes the placeholder one right so it again follows the selected scene.
                    data.add(position, newScene.apply {
                        localJudgeBean.isSelected = true
                    })
                }
                //如果存在添加场景，其下标后移一位
                if (addIndex < Int.MAX_VALUE) {
                    // Keeps addIndex on the placeholder after the insertion so the cap check below
                    // removes the right item.
                    addIndex += 1
                }
                notifyItemInserted(position)
                notifyItemRangeChanged(position, data.size)
                if (maxSize != -1) {
                    // At the cap the placeholder is dropped and addIndex is reset to the sentinel.
                    // The reset is needed because getAddIndexAndSelectedBean leaves addIndex
                    // untouched when it finds no placeholder.
                    if (trulySize == maxSize) {
                        if (addIndex < Int.MAX_VALUE) {
                            data.removeAt(addIndex)
                            notifyItemRemoved(addIndex)
                            notifyItemRangeChanged(addIndex, data.size)
                            addIndex = Int.MAX_VALUE
                        }
                    }
                }
                //因为改变了位置，所以要重新selected
                getAddIndexAndSelectedBean(operationType)
            }
            LEFT_MOVE -> {
                //左移
                /**
                 * 添加场景不算场景：
                 * position < addIndex 时，目标为 position - 1
                 * 否则目标为 position - 2
                 */
                val oldPosition = if ((position < addIndex)) position else position - 1
                // Scene indices for the listener, skipping the placeholder. For example, position
                // 3 with addIndex 2 is scene 2 moving to scene 1.
                val newPosition = if ((position < addIndex)) position - 1 else position - 2
                onIllustrateOperateListener.onLeftMove(oldPosition, newPosition)

                var index = position - 1
                // The selected item moves left. Flags are exchanged before the swap, so afterwards
                // the selection is still on slot position, now held by the left neighbour, and the
                // placeholder at position + 1 still follows it.
                if (position == currentIndex) {
                    //position与selectedIndex重合
                    //数据移位，新增移动，并给selectedIndex重新赋值
                    data[position].localJudgeBean.isSelected = false
                    data[index].localJudgeBean.isSelected = true
                    Collections.swap(data, position, index)
                } else if (position < currentIndex) {
                    //position比currentIndex小
                    Collections.swap(data, position, index)
                } else if (position > currentIndex) {
                    //数据移位，在新增移动后，如果 position -1 = addIndex, 则修改selectIndex指向
                    if (addIndex < Int.MAX_VALUE) {
                        // The item sits right after the placeholder (currentIndex + 2), so it
                        // swaps with the selected scene at position - 2. Flags are exchanged
                        // first, so the selection stays on that slot, which now holds the moved
                        // scene.
                        if (index == addIndex) {
                            //position 前面是添加场景，越过添加场景移动
                            index = position - 2
                            data[index].localJudgeBean.isSelected = false
                            data[position].localJudgeBean.isSelected = true
                        }
                        Collections.swap(data, position, index)
                    } else {
                        Collections.swap(data, position, index)
                    }
                }
                //后面的整体更新一次数据
                getAddIndexAndSelectedBean(operationType)
                // Rebinds from the left slot of the swap onward so tags and displayed numbers are
                // refreshed.
                notifyItemRangeChanged(index, data.size)
            }
            RIGHT_MOVE -> {
                //右移
                val oldPosition = if ((position < addIndex)) position else position - 1
                // Example: position 4, past the placeholder at 2, reports scene 3 moving to scene
                // 4.
                val newPosition = if ((position < addIndex)) position + 1 else position
                onIllustrateOperateListener.onRightMove(oldPosition, newPosition)

                if (position == currentIndex) {
                    // The selected scene moves right. The placeholder sits at position + 1, so the
                    // swap partner is position + 2. As in LEFT_MOVE, flags are exchanged first and
                    // the selection stays on slot position.
                    if (addIndex < Int.MAX_VALUE) {
                        //跨添加场景移动
                        val index = position + 2
                        data[position].localJudgeBean.isSelected = false
                        data[index].localJudgeBean.isSelected = true
                        Collections.swap(data, position, index)
                    } else {
                        //数据移位，新增移动，并给selectedIndex重新赋值
                        val index = position + 1
                        data[position].localJudgeBean.isSelected = false
                        data[index].localJudgeBean.isSelected = true
                        Collections.swap(data, position, index)
                    }
                } else if (position < currentIndex) {
                    if (addIndex < Int.MAX_VALUE) {
                        val index = position + 1
                        // The left neighbour of the selected scene moves onto it. Flags are
                        // exchanged before the swap, so the selection stays on slot currentIndex
                        // with the placeholder after it.
                        if (index == currentIndex) {
                            //position + 1 与 currentIndex 重合
                            data[position].localJudgeBean.isSelected = true
                            data[index].localJudgeBean.isSelected = false
                        }
                        Collections.swap(data, position, index)
                    } else {
                        val index = position + 1
                        Collections.swap(data, position, index)
                    }
                } else if (position > currentIndex) {
                    // With the placeholder right after the selected scene, items further right
                    // only swap with scenes.
                    val index = position + 1
                    Collections.swap(data, position, index)
                }
                //重设置坐标和选中bean
                getAddIndexAndSelectedBean(operationType)
                notifyItemRangeChanged(position, data.size)
            }
            COPY -> {
                //复制
                val oldPosition = if ((position < addIndex)) position else position - 1
                onIllustrateOperateListener.onCopy(oldPosition)
                var addPosition = position + 1
                // The copy goes right after its source, skipping the placeholder when it is next.
                // For example, selected at 1 with the placeholder at 2, copying position 1 inserts
                // at 3.
                if (addPosition == addIndex) {
                    addPosition++
                }
                // The copy is marked unselected, so the selection and the placeholder stay in
                // place.
                data.add(addPosition, data[position].deepCopy().apply { localJudgeBean.isSelected = false })
                getAddIndexAndSelectedBean(operationType)
                notifyItemInserted(addPosition)
                notifyItemRangeChanged(position, data.size)
                // Same cap handling as ADD: the placeholder is removed once trulySize reaches
                // maxSize.
                if (maxSize != -1) {
                    if (trulySize == maxSize) {
                        if (addIndex < Int.MAX_VALUE) {
                            data.removeAt(addIndex)
                            notifyItemRemoved(addIndex)
                            notifyItemRangeChanged(addIndex, data.size)
                            addIndex = Int.MAX_VALUE
                        }
                    }
                }
            }
            DELETE -> {
                //删除，确认后再删除
                val view = AlertDialog.Builder(context)
                    .setTitle(getS(R.string.tips))
                    .setMessage(getS(R.string.do_you_want_delete_this_page))
                    .setView(R.layout.dialog_illustrate_delete_scene)
                    .setNegativeButton(getS(R.string.cancel), null)
                    .setPositiveButton(getS(R.string.confirm)) { _, _ ->
                        if ((position < addIndex)) {
                            // The listener gets the scene index, one less when the item lies past
                            // the placeholder.
                            onIllustrateOperateListener.onRemove(position)
                        } else {
                            onIllustrateOperateListener.onRemove(position - 1)
                        }
                        // Two entries means one scene plus the placeholder, or two scenes without
                        // one. The scene at position is then replaced by a new empty selected
                        // scene rather than removed, and the host is told with true.
                        if (data.size == 2) {
                            //如果剩余场景只有两个，就是删除后会用空白场景填补
                            val newScene = IllustrateModelMgr.newScene()
                            newScene?.let {
                                data.set(position, newScene.apply {
                                    localJudgeBean.isSelected = true
                                })
                                onLongClickSelectedSceneListener((data[position]),
                                    if (position < addIndex) {
                                        //添加场景前面
                                        position
                                    } else {
                                        //添加场景后面
                                        position - 1
                                    }, true
                                )
                            }
                        } else {
                            if (addIndex < Int.MAX_VALUE) {
                                //存在添加场景，更换选中场景
                                if (data[position].localJudgeBean.isSelected) {
                                    //删除的是选中场景
                                    if (position >= data.lastIndex - 1) {
                                        //删除的是最后一个，选择前一个
                                        data[position - 1].localJudgeBean.isSelected = true
                                        data.removeAt(position)

                                    } else {
                                        //删除不是最后一个的情况
                                        val index = position + 2
                                        // The next scene sits past the placeholder at position +
                                        // 2. Swapping it into position keeps the placeholder after
                                        // the new selection: [A, S, +, C] becomes [A, C, +] with C
                                        // selected.
                                        data[index].localJudgeBean.isSelected = true
                                        Collections.swap(data, position, index)
                                        data.removeAt(index)
                                    }
                                } else {
                                    //删除的不是选中场景
                                    data.removeAt(position)
                                }
                            } else {
                                //如果不存在添加场景
                                if (data[position].localJudgeBean.isSelected) {
                                    //删除的是选中场景
                                    if (position >= data.lastIndex) {
                                        //删除的位于最后一个
                                        data[position - 1].localJudgeBean.isSelected = true
                                        // Without a placeholder, deleting the selected last scene
                                        // selects the one before it.
                                        data.removeAt(position)
                                    } else {
                                        //删除的不是最后一个，选中后一个
                                        data[position+1].localJudgeBean.isSelected = true
                                        // The following scene is flagged first; removeAt then
                                        // shifts it into position.
                                        data.removeAt(position)

                                    }
                                } else {
                                    //删除的不是选中场景，直接删除
                                    data.removeAt(position)
                                }

                            }
                        }
                        // The placeholder is missing when the cap removed it. Here it is rebuilt
                        // right after the selected scene, copying the first scene's fields with
                        // the same LocalJudgeBean(false, true) form that addData uses.
                        if (!hasAddBean()) {
                            data.forEachIndexed { index, illustrateScene ->
                                if (illustrateScene.localJudgeBean.isSelected) {
                                    currentIndex = index
                                }
                            }
                            if (data.size > 0 && data.size > currentIndex) {
                                addIndex = currentIndex + 1
                                data.add(
                                    addIndex, IllustrateScene(
                                        data[0].index,
                                        data[0].slots, data[0].elements, data[0].visuals,
                                        LocalJudgeBean(false, true)
                                    )
                                )
                            }

                        }
                        // onSelectListener gets true here, since DELETE is not SELECT.
                        getAddIndexAndSelectedBean(operationType)
                        notifyDataSetChanged()
                    }.show()
                // show() returns the dialog, so ivScene is looked up in its custom layout and kept
                // for setSelectedSceneCover.
                mIvScene = view.findViewById<RoundRectImageView>(R.id.ivScene)
                // Runs as soon as the dialog shows, passing false, the scene about to be deleted
                // and its scene index; setSelectedSceneCover can then fill the dialog's image.
                onLongClickSelectedSceneListener((data[position]),
                    if (position < addIndex) {
                        //添加场景前面
                        position
                    } else {
                        //添加场景后面
                        position - 1
                    }, false
                )
            }
        }
    }

    /**
     * set scene cover
     */
    private var mIvScene: RoundRectImageView? = null
    /**
     * Draws only when both the dialog image and the bitmap exist, so before any delete dialog it
     * does nothing.
     */
    fun setSelectedSceneCover(bitmap: Bitmap?) {
        if (mIvScene != null && bitmap != null) {
            mIvScene!!.setImageBitmap(bitmap)
        }

    }

    /**
     * 整体刷新当前添加场景及选中场景的位置
     */
    private fun getAddIndexAndSelectedBean(operationType: Int) {
        // Every selected non-placeholder item updates currentIndex and fires onSelectListener,
        // with true for any operation except SELECT. addIndex is only written when a placeholder
        // is found, so code that removes the placeholder resets addIndex itself.
        data.forEachIndexed { index, illustrateScene ->
            if (illustrateScene.localJudgeBean.isAdd) {
                addIndex = index
            }
            if (illustrateScene.localJudgeBean.isSelected && !illustrateScene.localJudgeBean.isAdd) {
                currentIndex = index
                onSelectListener(illustrateScene, currentIndex, operationType != SELECT)
            }
        }
    }

    private fun hasAddBean(): Boolean {
        var isAdd: Boolean = false
        data.forEachIndexed { index, illustrateScene ->
            if (illustrateScene.localJudgeBean.isAdd) {
                isAdd = true
                // return@forEachIndexed only ends the current lambda call, so the scan still
                // visits every item; the result is the same.
                return@forEachIndexed
            }
        }
        return isAdd
    }

    /**
     * 重写adapter添加数据的方法：替换全部数据，
     * 未达到最大长度且数据不为空时，在选中场景后面插入添加场景；
     * 没有选中场景时，插入到第一个场景后面
     */
    override fun addData(list: List<IllustrateScene>) {
        this.data.clear()
        this.data.addAll(list)
        addIndex = Int.MAX_VALUE
        // At or over maxSize no placeholder is added, and addIndex stays at the sentinel.
        if (!(maxSize != -1 && this.data.size >= maxSize)) {
            //未达到最大限制时才添加新增场景
            if (this.data.isNotEmpty()) {
                this.data.forEachIndexed { index, illustrateScene ->
                    if (illustrateScene.localJudgeBean.isSelected) {
                        // If several scenes are flagged, the last one decides where the
                        // placeholder goes.
                        addIndex = index + 1
                    }
                }
                // Example: three scenes with the second selected give addIndex 2 and [A, B, +, C];
                // with none selected the placeholder goes to index 1.
                if (addIndex == Int.MAX_VALUE) {
                    addIndex = 1
                }
                val scene = IllustrateScene(
                    this.data.first().index,
                    this.data.first().slots, this.data.first().elements, this.data.first().visuals, LocalJudgeBean(false, true)
                )
                this.data.add(addIndex, scene)
            }
        }
        // Reports the current selection with false; no notify call is made here.
        getAddIndexAndSelectedBean(SELECT)
    }

    //切换当前选中的position。
    fun setCurrentIndex(position: Int): Boolean {
        //检测下标是否有效以及是否已选中
        if ((position < 0 || position >= data.size) || trulyIndex == position) {
            return false
        }
        var truePosition = position
        // position is a scene index, checked against trulyIndex. Items at or past the placeholder
        // are one slot further on in data; for example, scene 2 with addIndex 2 is adapter
        // position 3.
        if (addIndex < Int.MAX_VALUE && truePosition >= addIndex) {
            truePosition++
        }
        var addPosition = 0
        data.forEachIndexed { index, illustrateScene ->
            if (illustrateScene.localJudgeBean.isSelected) {
                illustrateScene.localJudgeBean.isSelected = false
            }
            if (index == truePosition) {
                illustrateScene.localJudgeBean.isSelected = true
                addPosition = truePosition + 1
            }
        }
        // Same insert-then-remove placeholder move as in the click handler.
        if (addIndex < Int.MAX_VALUE) {
            data.add(addPosition, data[addIndex])
            if (addPosition < addIndex) {
                //从前面添加
                data.removeAt(addIndex + 1)
            } else {
                //从后面添加
                data.removeAt(addIndex)
                addPosition = addPosition - 1
            }
            //重新记录添加场景的坐标
            addIndex = addPosition
        }
        notifyDataSetChanged()
        getAddIndexAndSelectedBean(SELECT)
        return true
    }

    //返回真实的下标
    val trulyIndex: Int
        get() {
            // Converts currentIndex to a scene index: one less only when the placeholder lies at
            // or before it, and unchanged with the sentinel.
            return if (currentIndex >= addIndex) {
                currentIndex - 1
            } else {
                currentIndex
            }
        }

    /**
     * Set the maximum length
     */
    fun setMaxSize(maxSize: Int) {
        // -1 means no cap. The value is not applied to the current list; it is read only by
        // addData, ADD, COPY and the long-press popup.
        this.maxSize = maxSize
    }

    //获取真实的场景长度
    internal val trulySize: Int
        get() {
            // Counts scenes without the placeholder; for example, [A, +, B] gives 2.
            var hasAdd = false
            data.forEachIndexed { index, illustrateScene ->
                if (illustrateScene.localJudgeBean.isAdd) {
                    hasAdd = true
                }
            }
            return if (data.isNotEmpty()) {
                if (hasAdd) data.size - 1 else data.size
            } else 0
        }

    fun getFirstSceneCover(): View? {
        // Returns the thumbnail last bound at position 0, or null before any bind.
        return firstThumbView
    }

    /**
     * Data for binding
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        // Both click listeners read this adapter position.
        holder.itemView.tag = position
        when (holder) {
            is IllustrateAdapter.IllustrateViewHolder -> {
                holder.ivThumb.round(4f)
                //如果有缓存，赋值
                item.localJudgeBean.bitmap?.let {
                    holder.ivThumb.setImageBitmap(it)
                }
                holder.tvIndex.isSelected = item.localJudgeBean.isSelected
                holder.vSelected.setVisible(item.localJudgeBean.isSelected)
                var displayNumber = 0
                // Numbers scenes from 1, ignoring the placeholder. In [A, +, B] with addIndex 1, A
                // shows 1 and B at position 2 shows 2; with the sentinel every item shows position
                // + 1.
                displayNumber = if (addIndex >= position) position + 1 else position
                holder.tvIndex.text = displayNumber.toString()
                // Holders are recycled, so this keeps whichever view was last bound at position 0.
                if (position == 0) {
                    //截取第一页的封面展示
                    firstThumbView = holder.ivThumb
                }
            }
        }
    }

    /**
     * Holds the marker, number label and thumbnail views of a scene item; the placeholder uses
     * AddViewHolder instead.
     */
    inner class IllustrateViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val vSelected = itemView.findViewById<View>(R.id.vSelected)
        val tvIndex = itemView.findViewById<TextView>(R.id.tvIndex)
        val ivThumb: ImageView = itemView.findViewById(R.id.iv_thumb)
    }

    inner class AddViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * Positions given to these callbacks count scenes only: operationIllustrate subtracts one for
     * items past the placeholder. onAdd gets the placeholder's own position, which equals the
     * number of scenes before it.
     */
    interface IIllustrateOperateListener {
        fun onAdd(position: Int)

        fun onLeftMove(fromPosition: Int, toPosition: Int)

        fun onRightMove(fromPosition: Int, toPosition: Int)

        fun onCopy(position: Int)

        fun onRemove(position: Int)

        fun onChange()

    }

    //进行下一个场景
    fun next() {
        // The placeholder sits right after the selected scene, so the next scene is two slots on
        // when the placeholder exists.
        var nextPostion = if (addIndex >= Int.MAX_VALUE) {
            currentIndex + 1
        } else {
            currentIndex + 2
        }
        if ((nextPostion) < data.size) {
            moveSelectedIndex(nextPostion)
        } else {
            // Shows "already the last page" when no scene follows.
            ToastUtils.show("已经是最后一页")
        }
    }

    fun previous() {
        // No placeholder check is made going left, since the placeholder follows the selection.
        if ((currentIndex - 1) >= 0) {
            moveSelectedIndex(currentIndex - 1)
        } else {
            ToastUtils.show("已经是第一页")
        }
    }

    /**
     * Selects targetIndex and moves the placeholder right after it, using the same
     * insert-then-remove steps as the click handler. It then reports the selection with false and
     * rebinds every item.
     */
    private fun moveSelectedIndex(targetIndex: Int) {
        var addPosition = 0
        data.forEachIndexed { index, illustrateScene ->
            if (illustrateScene.localJudgeBean.isSelected) {
                illustrateScene.localJudgeBean.isSelected = false
            }
            if (index == targetIndex) {
                illustrateScene.localJudgeBean.isSelected = true
                addPosition = targetIndex + 1
            }
        }
        if (addIndex < Int.MAX_VALUE) {
            data.add(addPosition, data[addIndex])
            if (addPosition < addIndex) {
                //从前面添加
                data.removeAt(addIndex + 1)
            } else {
                //从后面添加
                data.removeAt(addIndex)
                addPosition = addPosition - 1
            }
            //重新记录添加场景的坐标
            addIndex = addPosition
        }
        getAddIndexAndSelectedBean(SELECT)
        notifyDataSetChanged()
    }
}
