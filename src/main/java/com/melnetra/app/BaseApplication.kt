/*
 * Keeps one ViewModelStore for the whole application object and exposes that object statically;
 * reading instance before onCreate has run throws, because the lateinit property is still unset.
 */
package com.melnetra.app

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Owns the app-wide ViewModelStore that BaseBindingActivity.getApplicationViewModel uses.
 */
class BaseApplication : Application(), ViewModelStoreOwner {
    private val appViewModelStore = ViewModelStore()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun getViewModelStore(): ViewModelStore {
        return appViewModelStore
    }

    companion object {
        lateinit var instance: BaseApplication
            private set
    }
}
