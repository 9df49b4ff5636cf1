/*
 * Returns a new ViewModelFactory on every call; nothing is cached or shared.
 */
package com.jalvetec.video.vm

object Injection {
    fun provideViewModelFactory(): ViewModelFactory {
        return ViewModelFactory()
    }
}
