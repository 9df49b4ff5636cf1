/*
 * Shows the signed-in user's profile and lets the user edit each field. Every change goes to the
 * view model's loadEditUserInfo as a Pair of a field code and a string value. The screen is filled
 * first from the account stored in AccountMgr, then from mUserEntityObserver, which also writes
 * the fresh entity back to AccountMgr. Name, profession and usage are edited in
 * EditUserInfoActivity and come back through onActivityResult; gender and birthday are picked in
 * dialogs here; the avatar is picked, uploaded, and its returned filename is sent as the edit.
 * Each finished edit fires mEditPairObserver, which reloads the profile.
 */
package com.jalvetec.video.mine.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.widget.DatePicker
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.common.SelectorBean
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.file.uploadFileMain
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.tools.PictureFileUtils
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.utils.loadCommonImg
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountLogoutActivity
import com.jalvetec.video.mine.dialog.GenderDialog
import com.jalvetec.video.mine.vm.UserInfoViewModel
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File
import java.util.Calendar

class UserInfoActivity : BaseVMActivity<UserInfoViewModel>(), View.OnClickListener {

    companion object {
        /**
         * Request code for EditUserInfoActivity, matched again in onActivityResult.
         */
        const val REQUEST_CODE_EDIT_USER_INFO = 18
        /**
         * Field codes used in two places: as the first element of the Pair given to
         * loadEditUserInfo, and as the KEY_EDIT_USER_INFO extra that tells EditUserInfoActivity
         * which field to edit and that comes back in its result.
         */
        const val EDIT_USER_INFO_AVATAR = 1
        const val EDIT_USER_INFO_NAME = 2
        const val EDIT_USER_INFO_GENDER = 3
        const val EDIT_USER_INFO_BIRTH = 4
        const val EDIT_USER_INFO_WORK = 5
        const val EDIT_USER_INFO_USE = 6
        /**
         * Extra key holding one of the field codes above, both in the launch intent and in the
         * result.
         */
        const val KEY_EDIT_USER_INFO = "KEY_EDIT_USER_INFO"
        /**
         * Result extra key for the edited value: a String for the name, and a list of SelectorBean
         * for profession and usage.
         */
        const val KEY_USER_VALUE = "KEY_USER_VALUE"
    }

    override fun getLayoutResId(): Int = R.layout.activity_user_info

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isPermissions = true
    }

    override fun initData() {

    }

    override fun initView() {
        ImmersionBar.with(this).run {
            titleBar(R.id.commonToolbar)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
        ivBack.setOnClickListener(this)
        ivAvatar.setOnClickListener(this)
        tvNameKey.setOnClickListener(this)
        tvGenderKey.setOnClickListener(this)
        tvBirthdayKey.setOnClickListener(this)
        tvWorkKey.setOnClickListener(this)
        tvUseKey.setOnClickListener(this)
        tvAccountLogout.setOnClickListener(this)
        // Starts a server load, then calls updateUserInfo() with no argument so the cached account
        // fills the fields while the request runs.
        mViewModel.loadUserInfo()
        updateUserInfo()
    }

    /**
     * A non-null bean is shown directly. With null it falls back to AccountMgr's stored account,
     * and leaves the views untouched if there is none.
     */
    private fun updateUserInfo(bean: UserEntity? = null) {
        if (bean != null) {
            showUserInfo(bean)
        } else {
            AccountMgr.getAccountInfo()?.let {
                showUserInfo(it)
            }
        }
    }

    private fun showUserInfo(entity: UserEntity) {
        loadCommonImg(this,
                entity.headImgUrl,
                ivAvatar,
                R.drawable.def_user_icon,
                R.drawable.def_user_icon)
        tvName.text = entity.nickname
        tvGender.text = getGenderValue(entity.sex)
        tvBirthday.text = entity.birth
        tvWork.text = entity.professionName
        // Usage names are joined with a space after each one, so names A and B give "A B " with a
        // trailing space. A null list gives empty text.
        val builder = StringBuilder()
        entity.videoUsageName?.let { list ->
            list.forEach {
                builder.append("${it.name} ")
            }
        }
        tvUse.text = builder.toString()
    }

    override fun initObserve() {
        mViewModel.run {
            // A loading state shows the loading dialog. Any other state hides both the loading and
            // the progress dialogs. An error message is toasted whatever the loading flag is.
            mUiState.observe(this@UserInfoActivity, Observer<BaseViewModel.UiState> { state ->
                if (state.showLoading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                    dismissProgressDialog()
                }
                state.showError?.let { errMessage ->
                    ToastUtils.show(errMessage)
                }
            })
            mUserEntityObserver.observe(this@UserInfoActivity, Observer<UserEntity> { entity ->
                updateUserInfo(entity)
                // Caching the entity means a later updateUserInfo() with no argument shows this
                // newest data.
                AccountMgr.saveAccountInfo(entity)
            })
            // Any finished edit, whatever its value, triggers a full reload, and the reloaded
            // entity then arrives through mUserEntityObserver.
            mEditPairObserver.observe(this@UserInfoActivity, Observer {
                loadUserInfo()
            })
        }
    }

    /**
     * Codes 1 and 2 get their own labels; every other value, including 0, gets the third label.
     */
    private fun getGenderValue(@UserEntity.GENDER gender: Int):String{
        return when (gender){
            1 -> "男"
            2 -> "女"
            else -> "保密"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.ivAvatar -> {
                // Opens the image picker with a square aspect and compression to edit_icon_h on
                // both sides and at most 256 KB. The result comes back under the literal request
                // code 188, which onActivityResult must match.
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).freeStyleCropEnabled(false)
                        .isShowOverlay(true)
                        .isShowCrop(false)
                        .withAspectRatio(1, 1)
                        .compress(true)
                        .compressGrade(4)
                        .compressWH(ViewUtils.getDimenPx(R.dimen.edit_icon_h), ViewUtils.getDimenPx(R.dimen.edit_icon_h))
                        .compressMaxKB(256)
                        .forResult(188)
            }
            R.id.tvNameKey -> {
                val intent = Intent(this, EditUserInfoActivity::class.java)
                val bundle = bundleOf(
                        KEY_EDIT_USER_INFO to EDIT_USER_INFO_NAME
                )
                intent.putExtras(bundle)
                startActivityForResult(intent, REQUEST_CODE_EDIT_USER_INFO)
            }
            R.id.tvGenderKey -> {
                GenderDialog(this) {
                    // The chosen item's id is sent as a string gender value.
                    mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_GENDER, it.id.toString()))
                }.show()
            }
            R.id.tvBirthdayKey -> {
                // The picker opens on today's date.
                val dialog = DatePickerDialog(this,
                        DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, month: Int, day: Int ->
                            var currentDate = year.toString() + "-"
                            // DatePickerDialog gives a zero-based month, so 1 is added. Month and
                            // day are padded to two digits; year 1990, month 2, day 5 gives
                            // "1990-03-05".
                            currentDate += if (month + 1 > 9) (month + 1).toString() else "0" + (month + 1)
                            currentDate += "-"
                            currentDate += if (day > 9) day.toString() else "0$day"
                            mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_BIRTH, currentDate))
                        }, Calendar.getInstance()[Calendar.YEAR], Calendar.getInstance()[Calendar.MONTH], Calendar.getInstance()[Calendar.DAY_OF_MONTH])
                // The earliest selectable date is a fixed epoch-millisecond value. The latest is
                // now, so no future birthday can be chosen.
                dialog.datePicker.minDate = -2209017943000
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }
            R.id.tvWorkKey -> {
                val intent = Intent(this, EditUserInfoActivity::class.java)
                val bundle = bundleOf(
                        KEY_EDIT_USER_INFO to EDIT_USER_INFO_WORK
                )
                intent.putExtras(bundle)
                startActivityForResult(intent, REQUEST_CODE_EDIT_USER_INFO)
            }
            R.id.tvUseKey -> {
                val intent = Intent(this, EditUserInfoActivity::class.java)
                val bundle = bundleOf(
                        KEY_EDIT_USER_INFO to EDIT_USER_INFO_USE
                )
                intent.putExtras(bundle)
                startActivityForResult(intent, REQUEST_CODE_EDIT_USER_INFO)
            }

            R.id.tvAccountLogout -> {//账号注销
                startActivity(Intent(this@UserInfoActivity, AccountLogoutActivity::class.java))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as the user backing out, is ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                188 -> {
                    // Only the first selected image is used as the avatar
                    val media = PictureSelector.obtainMultipleResult(data)[0]
                    // Shows the picked image at once, before the upload finishes.
                    Glide.with(this)
                            .load(media.compressPath)
                            .apply(RequestOptions().centerCrop())
                            .into(ivAvatar)
                    // On upload failure the second callback dismisses this dialog. On success
                    // nothing here dismisses it, which leaves that to the mUiState observer.
                    showLoadingDialog()
                    uploadFileMain(File(media.compressPath), {
                        // The server's filename from the upload result, not the local path,
                        // becomes the avatar value. The picker's cache directory is cleared only
                        // after that hand-off.
                        mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_AVATAR, it.data.filename))
                        PictureFileUtils.deleteCacheDirFile(this)
                    },
                            {
                                dismissLoadingDialog()
                                toastS(R.string.mine_edit_failure)
                            })
                }
                REQUEST_CODE_EDIT_USER_INFO -> {
                    if (data != null) {
                        // The result names which field was edited. A missing extra reads as -1,
                        // matches no branch and is ignored.
                        when (data.getIntExtra(KEY_EDIT_USER_INFO, -1)) {
                            EDIT_USER_INFO_NAME -> {
                                // A null name is ignored, and no edit is sent.
                                data.getStringExtra(KEY_USER_VALUE)?.let {
                                    mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_NAME, it))
                                }
                            }
                            EDIT_USER_INFO_WORK -> {
                                val selectorBeanList = data.getParcelableArrayListExtra<SelectorBean>(KEY_USER_VALUE)
                                // Only the first selected item's id is used as the profession.
                                val selectorId = selectorBeanList.first().id.toString()
                                mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_WORK, selectorId))
                            }
                            EDIT_USER_INFO_USE -> {
                                var ids = ""
                                val selectorBeanList = data.getParcelableArrayListExtra<SelectorBean>(KEY_USER_VALUE)
                                // Ids are joined with commas and no trailing comma, so ids 3, 7
                                // and 9 give "3,7,9".
                                selectorBeanList.forEachIndexed { index, selectorBean ->
                                    ids += if (index != selectorBeanList.size - 1) {
                                        "${selectorBean.id},"
                                    } else {
                                        selectorBean.id
                                    }
                                }
                                mViewModel.loadEditUserInfo(Pair(EDIT_USER_INFO_USE, ids))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The view model is built through Injection's factory and scoped to this activity.
     */
    override fun initVM(): UserInfoViewModel = ViewModelProvider(
            this,
            Injection.provideViewModelFactory())[UserInfoViewModel::class.java]
}
