/*
 * Shows FileItem rows for directories and PPT files and tracks which file is selected through the
 * isSelected flag stored on each item in data. Tapping a file toggles its selection, and selecting
 * one clears the others first. A selected row shows the translate button in place of deadLine. The
 * translate button checks the file size and the user's membership, then passes the absolute path
 * and size in MB to translateListener, or sends the user to login or the VIP center.
 */
package com.jalvetec.video.creation.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.getHowManyDaysAgo
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.laihuabase.utils.getFileSize
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.creation.adapter.vh.PPTFileViewHolder
import com.jalvetec.video.vip.VipCenterActivity

class PPTFileAdapter(
    private val context: Context,
    private val translateListener: (filePath: String, size: Float) -> Unit
) : BaseVMAdapter<FileItem, PPTFileViewHolder>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PPTFileViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_file_list, parent, false)
        return PPTFileViewHolder(view)
    }

    override fun onBindViewHolder(holder: PPTFileViewHolder, position: Int) {
        val item = data[position]
        holder.setText(R.id.tvName, item.file.name)
            .setText(R.id.tvFrom, item.from)
            .setText(R.id.tvTime, getHowManyDaysAgo(item.file.lastModified()))
            .setText(R.id.tvSize, getFileSize(item.file.length()))
        // Directory rows ignore selection: they always show deadLine and hide the translate button
        // and all file metadata.
        if (item.isDirectory) {
            holder.iv.setImageResource(R.drawable.ic_ppt_dir)
            holder.deadLine.visibility = View.VISIBLE
            holder.tvTranslate.visibility = View.GONE
            holder.vUseless.visibility = View.GONE
            holder.tvFrom.visibility = View.GONE
            holder.tvTime.visibility = View.GONE
            holder.tvSize.visibility = View.GONE
        } else {
            holder.iv.setImageResource(R.drawable.ic_ppt)
            holder.vUseless.visibility = View.VISIBLE
            // The source label appears only when the from text is non-empty.
            holder.tvFrom.setVisible(item.from.isNotEmpty())
            holder.tvTime.visibility = View.VISIBLE
            holder.tvSize.visibility = View.VISIBLE
            // On file rows, deadLine and tvTranslate are mutually exclusive and both follow
            // isSelected.
            holder.deadLine.visibility = if (item.isSelected) View.GONE else View.VISIBLE
            holder.tvTranslate.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }
        holder.itemView.click {
            if (position < 0) return@click
            // Tapping a directory row does nothing here.
            if (!item.isDirectory) {
                if (item.isSelected) {
                    item.isSelected = false
                    notifyItemChanged(position)
                } else {
                    // Every currently selected item is cleared and redrawn before this one is set,
                    // so after the tap this row is the only selected item in data.
                    data.forEachIndexed { index, any ->
                        if (any.isSelected) {
                            data[index].isSelected = false
                            notifyItemChanged(index)
                        }
                    }
                    data[position].isSelected = true
                    notifyItemChanged(position)
                }
            }
        }
        holder.tvTranslate.click {
            // The file length is read again at tap time, not taken from the bound text.
            val length = item.file.length()
            when {
                // The thresholds are checked from largest down. For example, a 120 MB file skips
                // this branch and hits the next one, where it is translated only for a video VIP.
                length > 200 * FkConstants.MB -> {
                    ToastUtils.show(R.string.file_so_large_no_translate)
                }
                length > 50 * FkConstants.MB -> {
                    if (VIPMgr.instance.isVideoVip(AccountUtils.getUserId())) {
                        translateListener.invoke(item.file.absolutePath, item.file.length().toFloat() / FkConstants.MB)
                    } else if (AccountUtils.hasLogined().not()) {
                        ToastUtils.show("普通用户支持50M以内的PPT，VIP提高至200M")
                        val intent = Intent(context, LoginActivity::class.java)
                        intent.putExtras(bundleOf("source" to "PPT转换"))
                        context.startActivity(intent)
                    } else {
                        ToastUtils.show("普通用户支持50M以内的PPT，VIP提高至200M")
                        val intent = Intent(context, VipCenterActivity::class.java)
                        intent.putExtras(bundleOf("source" to "PPT转换"))
                        context.startActivity(intent)
                    }
                }
                else -> {
                    // Files up to 50 MB are passed for every user. The size is a float in MB, so a
                    // file of 30×MB bytes gives 30.0.
                    translateListener.invoke(item.file.absolutePath, item.file.length().toFloat() / FkConstants.MB)
                }
            }
        }
    }
}
