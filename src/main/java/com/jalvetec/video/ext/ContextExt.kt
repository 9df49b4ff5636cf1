/*
 * Gives activities, fragments, dialog fragments and any ViewModelStoreOwner the same way to get a
 * view model. Each helper builds a ViewModelProvider over the owner with the factory from
 * Injection and asks it for the reified VM class. The provider is tied to the owner's store, so
 * repeated calls on the same owner return the same cached instance.
 */
package com.jalvetec.video.ext

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.BaseVMDialogFragment
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.video.vm.Injection

inline fun <reified VM : BaseViewModel> BaseVMActivity<VM>.getViewModel(): VM {
    val factory = Injection.provideViewModelFactory()
    val viewModelProvider = ViewModelProvider(this, factory)
    return viewModelProvider[VM::class.java]
}

inline fun <reified VM : BaseViewModel> BaseVMFragment<VM>.getViewModel(): VM {
    val factory = Injection.provideViewModelFactory()
    val viewModelProvider = ViewModelProvider(this, factory)
    return viewModelProvider[VM::class.java]
}

inline fun <reified VM : BaseViewModel> BaseVMDialogFragment<VM>.getViewModel(): VM {
    val factory = Injection.provideViewModelFactory()
    val viewModelProvider = ViewModelProvider(this, factory)
    return viewModelProvider[VM::class.java]
}

/**
 * The owner is passed in explicitly, so the view model can be scoped to a store other than the
 * caller's own.
 */
inline fun <reified VM : BaseViewModel> getViewModel(owner: ViewModelStoreOwner): VM {
    val factory = Injection.provideViewModelFactory()
    val viewModelProvider = ViewModelProvider(owner, factory)
    return viewModelProvider[VM::class.java]
}
