package com.jalvetec.business.activities

/**
 * The sign-up screen of an activity (event) as ActivitiesPresenter drives it.
 */
interface ActivitiesContract {

    interface IActivitiesView {
        fun showLoadingDialog()

        fun hideLoadingDialog()

        /** What the user typed into the form. */
        fun getUserInfo(): ActData

        fun getVerifyCodeRes(isSuccess: Boolean)

        fun enableCodeBtn(enable: Boolean)

        /** Seconds left of the resend countdown, out of count. */
        fun updateCodeBtnTimer(count: Int, current: Int)

        fun publishInfoCallback(isSuccess: Boolean)
    }
}
