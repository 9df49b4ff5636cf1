package com.jalvetec.laihuabase.mvp

/**
 * What every MVP screen offers its presenter.
 */
interface IBaseView {
    fun showLoadingDialog(msg: String? = null, cancelCancel: Boolean = false)

    fun hideLoadingDialog()
}
