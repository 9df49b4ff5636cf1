/*
 * Lets the user edit one profile field, picked by the int extra "KEY_EDIT_USER_INFO": the nickname
 * in a text field, or the work type or use in a three-column selector grid. initView reads that
 * type, shows the matching controls and asks the view model to load lists; initObserve passes each
 * loaded list to the adapter only when it matches the current type. On finish, the chosen value
 * goes back to the caller through setResult under "KEY_USER_VALUE" with the type echoed, and the
 * activity closes.
 */
package com.jalvetec.video.mine.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.showSoftKeyboard
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.mine.adapter.CommonSelectorAdapter
import com.jalvetec.video.mine.vm.UserInfoViewModel
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_edit_user_info.*

class EditUserInfoActivity : BaseVMActivity<UserInfoViewModel>() {
    // Overwritten from the intent in initView; any value other than the work or use constants
    // falls through to the nickname branch.
    private var mType = UserInfoActivity.EDIT_USER_INFO_NAME //修改类型
    private lateinit var mAdapter: CommonSelectorAdapter

    override fun getLayoutResId() = R.layout.activity_edit_user_info

    override fun initView() {
        ImmersionBar.with(this).apply {
            titleBar(R.id.toolBar)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
        mType = intent.getIntExtra("KEY_EDIT_USER_INFO", UserInfoActivity.EDIT_USER_INFO_NAME)
        etName.round(6f, Color.parseColor("#F6F7F9"))
        rcv.layoutManager = GridLayoutManager(this, 3)
        // The callback receives the current selection count, so the finish button is enabled only
        // while at least one item is selected.
        mAdapter = CommonSelectorAdapter(this) {
            tvFinish.isEnabled = it > 0
        }
        rcv.adapter = mAdapter
        when (mType) {
            //工作类型
            UserInfoActivity.EDIT_USER_INFO_WORK -> {
                tvTitle.text = getS(R.string.work_type)
                tvTips.visibility = View.VISIBLE
                tvTips.text = getS(R.string.single_select)
                rcv.visibility = View.VISIBLE
                // A limit of 1 gives single choice, which the tip text above states.
                mAdapter.setMaxSelected(1)
                // Both list cases call the same loader; the observers in initObserve then keep
                // only the list that matches mType.
                mViewModel.loadWordUseList()
                tvFinish.isEnabled = false
            }
            //用途
            UserInfoActivity.EDIT_USER_INFO_USE -> {
                tvTitle.text = getS(R.string.video_use_for)
                tvTips.visibility = View.VISIBLE
                tvTips.text = getS(R.string.max_selected_four)
                rcv.visibility = View.VISIBLE
                mAdapter.setMaxSelected(4)
                mViewModel.loadWordUseList()
                tvFinish.isEnabled = false
            }
            //昵称
            else -> {
                tvTitle.text = getS(R.string.my_nickname)
                tvTips.visibility = View.VISIBLE
                etName.visibility = View.VISIBLE
                tvFinish.isEnabled = true
                // Focus and the keyboard are deferred by 100 ms through the view's queue instead
                // of running inline during initView.
                etName.postDelayed({
                    etName.requestFocus()
                    etName.showSoftKeyboard()
                }, 100)
                // Pre-fills the current nickname with the cursor at its end; with no account info
                // or no nickname the field stays empty.
                AccountMgr.getAccountInfo()?.nickname?.let {
                    etName.setText(it)
                    etName.setSelection(it.length)
                }
            }
        }
        ivBack.setOnClickListener {
            finish()
        }
        // The keyboard Done action runs the same validation as the finish button.
        etName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkNickname()
            }
            // Returning false leaves the event unconsumed, so the editor's default handling of the
            // action still runs.
            return@setOnEditorActionListener false
        }
        tvFinish.setOnClickListener {
            when (mType) {
                UserInfoActivity.EDIT_USER_INFO_WORK, UserInfoActivity.EDIT_USER_INFO_USE -> {
                    val result = mAdapter.getSelectedList()
                    // A guard alongside the adapter callback that already disables the button when
                    // nothing is selected.
                    if (result.size == 0) {
                        toastS(R.string.at_least_1)
                    } else {
                        val intent = Intent().apply {
                            putExtra("KEY_EDIT_USER_INFO", mType)
                            putParcelableArrayListExtra("KEY_USER_VALUE", result)
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                else -> {
                    checkNickname()
                }
            }
        }
    }

    override fun initData() {

    }

    override fun initObserve() {
        with(mViewModel) {
            // Each observer ignores emissions meant for the other type, since both lists come from
            // one load call.
            mWorkListObserver.observe(this@EditUserInfoActivity, Observer {
                if (mType == UserInfoActivity.EDIT_USER_INFO_WORK) {
                    mAdapter.addData(it)
                    mAdapter.notifyDataSetChanged()
                }
            })
            mUseListObserver.observe(this@EditUserInfoActivity, Observer {
                if (mType == UserInfoActivity.EDIT_USER_INFO_USE) {
                    mAdapter.addData(it)
                    mAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * 检查昵称
     */
    private fun checkNickname() {
        val nickname = etName.text.toString()
        // Trimmed first, so leading and trailing spaces count neither toward the length nor in the
        // returned value.
        val realNickname = nickname.trim()
        // Length is measured in GBK bytes: a Latin letter takes 1 byte and a Chinese character 2.
        // So "ab" gives 2 and is rejected, "张三" gives 4 and passes, and at most 16 Chinese
        // characters or 32 letters fit.
        val gbkBytes = realNickname.toByteArray(charset("GBK"))
        val length = gbkBytes.size
        if (length < 4 || length > 32) {
            toastS(R.string.mine_edit_control_name_size)
            return
        }
        val containEmoji = FormatValidationTools.containsEmoji(realNickname)
        if (containEmoji) {
            toastS(R.string.not_allow_contains_Emoji)
            return
        }
        val intent = Intent()
        intent.putExtra("KEY_EDIT_USER_INFO", mType)
        // The nickname result is a plain string, unlike the parcelable list returned for the
        // selector types.
        intent.putExtra("KEY_USER_VALUE", realNickname)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun initVM(): UserInfoViewModel {
        // The view model comes from Injection's factory and is scoped to this activity through
        // ViewModelProvider.
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory)[UserInfoViewModel::class.java]
    }
}
