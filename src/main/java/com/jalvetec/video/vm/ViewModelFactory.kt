/*
 * Builds the app's ViewModels from a requested class. Each one that needs a business object gets a
 * newly made one. ViewModelProvider calls create with the class. The when takes the first branch
 * whose class the request is assignable from, builds that model and casts it to the requested
 * type. A class with no branch throws IllegalArgumentException, so each new ViewModel needs a
 * branch here.
 */
package com.jalvetec.video.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jalvetec.business.common.CommonBusiness
import com.jalvetec.business.creation.CreationBusiness
import com.jalvetec.business.creative.music.MusicBusiness
import com.jalvetec.business.creative.recorder.RecordViewModel
import com.jalvetec.business.draft.DraftBusiness
import com.jalvetec.business.find.FindBusiness
import com.jalvetec.business.illusrate.IllustrateDraftBusiness
import com.jalvetec.business.illusrate.IllustrateSettingBusiness
import com.jalvetec.business.illusrate.IllustrateTemplateBusiness
import com.jalvetec.business.material.CloudMaterialBusiness
import com.jalvetec.business.material.LocalMediaBusiness
import com.jalvetec.business.mine.UserInfoBusiness
import com.jalvetec.business.mine.account.AccountBusiness
import com.jalvetec.business.notify.NotifyBusiness
import com.jalvetec.business.pay.PayBusiness
import com.jalvetec.business.vip.VipBusiness
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.creation.CreationViewModel
import com.jalvetec.video.creation.music.AudioViewModel
import com.jalvetec.video.creation.ppt.PPTViewModel
import com.jalvetec.video.creation.vm.DraftResourceViewModel
import com.jalvetec.video.draft.DraftViewModel
import com.jalvetec.video.find.vm.FindViewModel
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.illustrate.vm.IllustrateSettingViewModel
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.mine.vm.CloudMaterialOperationViewModel
import com.jalvetec.video.mine.vm.CloudMaterialViewModel
import com.jalvetec.video.mine.vm.LocalMediaViewModel
import com.jalvetec.video.mine.vm.NotifyViewModel
import com.jalvetec.video.mine.vm.SettingViewModel
import com.jalvetec.video.mine.vm.UserInfoViewModel
import com.jalvetec.video.pay.vm.PayViewModel
import com.jalvetec.video.splash.vm.SplashViewModel
import com.jalvetec.video.vc.vm.VideoEditViewModel
import com.jalvetec.video.vip.vm.VipViewModel

/**
 * The suppression covers the unchecked cast of the built model to VM at the end of create.
 */
@Suppress("UNCHECKED_CAST")
class ViewModelFactory: ViewModelProvider.Factory {

    /**
     * Each call builds a fresh instance. Keeping a model across configuration changes is done by
     * the ViewModelStore that calls this factory, not here.
     */
    override fun <VM : ViewModel?> create(c: Class<VM>): VM {
        // The test is c.isAssignableFrom(X), so order matters when c is a supertype. For example,
        // create(ViewModel::class.java) passes the first check, because ViewModel is assignable
        // from EmptyViewModel, and returns an EmptyViewModel.
        val viewModel = when {
            c.isAssignableFrom(EmptyViewModel::class.java) -> EmptyViewModel()
            // The constructor argument is made per call, so two models built here never share a
            // business object.
            c.isAssignableFrom(CreationViewModel::class.java) -> CreationViewModel(CreationBusiness())
            c.isAssignableFrom(DraftViewModel::class.java) -> DraftViewModel(DraftBusiness())
            c.isAssignableFrom(PPTViewModel::class.java) -> PPTViewModel()
            c.isAssignableFrom(VideoEditViewModel::class.java) -> VideoEditViewModel()
            c.isAssignableFrom(RecordViewModel::class.java) -> RecordViewModel()
            c.isAssignableFrom(AudioViewModel::class.java) -> AudioViewModel(MusicBusiness())
            c.isAssignableFrom(UserInfoViewModel::class.java) -> UserInfoViewModel(UserInfoBusiness())
            c.isAssignableFrom(LocalMediaViewModel::class.java) -> LocalMediaViewModel(LocalMediaBusiness())
            c.isAssignableFrom(CloudMaterialViewModel::class.java) -> CloudMaterialViewModel(CloudMaterialBusiness())
            c.isAssignableFrom(CloudMaterialOperationViewModel::class.java) -> CloudMaterialOperationViewModel()
            c.isAssignableFrom(IllustrateSettingViewModel::class.java) -> IllustrateSettingViewModel(IllustrateSettingBusiness())
            c.isAssignableFrom(IllustrateOperateViewModel::class.java) -> IllustrateOperateViewModel()
            c.isAssignableFrom(IllustrateDraftViewModel::class.java) -> IllustrateDraftViewModel(IllustrateDraftBusiness())
            c.isAssignableFrom(IllustrateTemplateViewModel::class.java) -> IllustrateTemplateViewModel(IllustrateTemplateBusiness())
            c.isAssignableFrom(DraftResourceViewModel::class.java) -> DraftResourceViewModel()
            c.isAssignableFrom(AccountViewModel::class.java) -> AccountViewModel(AccountBusiness())
            c.isAssignableFrom(CommonViewModel::class.java) -> CommonViewModel(CommonBusiness())
            c.isAssignableFrom(FindViewModel::class.java) -> FindViewModel(FindBusiness())
            c.isAssignableFrom(VipViewModel::class.java) -> VipViewModel(
                VipBusiness()
            )
            c.isAssignableFrom(SettingViewModel::class.java) -> SettingViewModel()
            c.isAssignableFrom(PayViewModel::class.java) -> PayViewModel(PayBusiness())
            c.isAssignableFrom(NotifyViewModel::class.java) -> NotifyViewModel(NotifyBusiness())
            // SplashViewModel, like SettingViewModel and PPTViewModel, takes no constructor
            // argument and is built directly.
            c.isAssignableFrom(SplashViewModel::class.java) -> SplashViewModel()
            else -> throw IllegalArgumentException("Unknown ViewModel class")

        }
        // Erasure means this cast is not checked at runtime. The matching branch still guarantees
        // the instance is the requested class or a subtype of it.
        return viewModel as VM
    }
}
